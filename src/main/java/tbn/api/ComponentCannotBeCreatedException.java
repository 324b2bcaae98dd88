/*
 * Checked exception whose message is exactly the text passed in, with no prefix.
 */
package tbn.api;

public class ComponentCannotBeCreatedException extends Exception {

	private static final long serialVersionUID = -5687382335578523624L;

	public ComponentCannotBeCreatedException(String message) {
		super(message);

	}

}
