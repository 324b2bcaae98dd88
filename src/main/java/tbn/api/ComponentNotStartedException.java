/*
 * Checked exception whose message wraps the component name in a "not started" sentence.
 */
package tbn.api;

public class ComponentNotStartedException extends Exception {

	private static final long serialVersionUID = 1220081558756615302L;

	public ComponentNotStartedException(String message) {
		super("Component " + message + " has not been started");

	}

}
