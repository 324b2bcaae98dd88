/*
 * Checked exception whose message wraps the channel name in a "not stopped" sentence.
 */
package tbn.api;

public class ChannelNotStoppedException extends Exception {

	private static final long serialVersionUID = 3661039841114522613L;

	public ChannelNotStoppedException(String message) {
		super("Channel " + message + " has not been stopped");

	}

}
