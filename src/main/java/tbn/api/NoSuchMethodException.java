/*
 * Checked exception in tbn.api, separate from java.lang.NoSuchMethodException, that names a
 * missing handler.
 */
package tbn.api;

public class NoSuchMethodException extends Exception {

	private static final long serialVersionUID = -319127765534578114L;

	public NoSuchMethodException(String message) {
		super("Handler " + message + " does not exists");

	}

}
