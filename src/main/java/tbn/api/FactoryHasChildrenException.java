/*
 * Checked exception whose message reports the given child components as still alive.
 */
package tbn.api;

public class FactoryHasChildrenException extends Exception {

	private static final long serialVersionUID = -8532019690693222404L;

	public FactoryHasChildrenException(String message) {
		super("Children components " + message + " are still alive");

	}

}
