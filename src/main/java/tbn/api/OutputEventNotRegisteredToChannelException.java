/*
 * Checked exception whose message reports the given output event as not registered to a channel.
 */
package tbn.api;

public class OutputEventNotRegisteredToChannelException extends Exception {

	private static final long serialVersionUID = -6991694363680601296L;

	public OutputEventNotRegisteredToChannelException(String message) {
		super("Output event " + message + " not registered to a channel");

	}

}
