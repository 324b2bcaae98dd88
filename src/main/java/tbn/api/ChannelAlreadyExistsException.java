/*
 * Checked exception whose message wraps the channel name in an "already exists" sentence.
 */
package tbn.api;

public class ChannelAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 7906202504948588L;

	public ChannelAlreadyExistsException(String message) {
		super("Channel " + message + " already exists");

	}

}
