/*
 * Checked exception whose message is exactly the text passed in, such as a channel-not-stopped
 * note.
 */
package tbn.api;

public class IllegalReconfigurationOperationException extends Exception {

	private static final long serialVersionUID = -1968738458604048271L;

	public IllegalReconfigurationOperationException(String message) {
		super(message);

	}

}
