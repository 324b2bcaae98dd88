/*
 * Checked exception whose message wraps the channel name in a "does not exist" sentence.
 */
package tbn.api;

public class ChannelDoesNotExistException extends Exception {

	private static final long serialVersionUID = -4221976106990488439L;

	public ChannelDoesNotExistException(String message) {
		super("Channel " + message + " does not exist");

	}

}
