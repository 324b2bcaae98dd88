/*
 * Checked exception whose message reports the given output event as not bound to any channel.
 */
package tbn.api;

public class OutputEventNotBoundToChannelException extends Exception {


	private static final long serialVersionUID = 4982450529953820822L;

	public OutputEventNotBoundToChannelException(String message) {
		super("Output event " + message + " not bound to any channel");

	}

}
