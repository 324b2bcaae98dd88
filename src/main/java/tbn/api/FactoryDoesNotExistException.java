/*
 * Checked exception whose message wraps the factory name in a "does not exist" sentence.
 */
package tbn.api;

public class FactoryDoesNotExistException extends Exception {

	private static final long serialVersionUID = -7566341861414146020L;

	public FactoryDoesNotExistException(String message) {
		super("Factory " + message + " does not exist");

	}

}
