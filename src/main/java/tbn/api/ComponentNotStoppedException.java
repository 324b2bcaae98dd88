/*
 * Checked exception whose message wraps the component name in a "not stopped yet" sentence.
 */
package tbn.api;

public class ComponentNotStoppedException extends Exception {

	private static final long serialVersionUID = 6690061557472903225L;

	public ComponentNotStoppedException(String message) {
		super("Component " + message + " has not been stopped yet");

	}

}
