/*
 * Wraps another exception by copying only its text, formatted as simple class name, colon and
 * original message.
 */
package tbn.api;

public class SystemBuildFailedException extends Exception {

	private static final long serialVersionUID = 5459382622388379965L;

	public SystemBuildFailedException(Exception e) {
		super(e.getClass().getSimpleName() + " : " + e.getMessage());
	}

}
