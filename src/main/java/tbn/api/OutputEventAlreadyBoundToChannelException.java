/*
 * Checked exception whose message reports the given output event as already bound to a channel.
 */
package tbn.api;

public class OutputEventAlreadyBoundToChannelException extends Exception {

	private static final long serialVersionUID = 5975652228564227251L;

	public OutputEventAlreadyBoundToChannelException(String message) {
		super("Output event " + message + " is already bound to a channel");

	}

}
