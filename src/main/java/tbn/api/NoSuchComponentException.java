/*
 * Checked exception whose message wraps the component name in a "doesn't exist" sentence.
 */
package tbn.api;

public class NoSuchComponentException extends Exception {

	private static final long serialVersionUID = -3115343146561730675L;

	public NoSuchComponentException(String message) {
		super("Component=" + message + " doesn't exist");

	}

}
