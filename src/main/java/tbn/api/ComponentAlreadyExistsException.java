/*
 * Checked exception whose message wraps the component name in an "already exists" sentence.
 */
package tbn.api;

public class ComponentAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 2899456175570141640L;

	public ComponentAlreadyExistsException(String message) {
		super("Component " + message + " already exists");

	}

}
