/*
 * Checked exception whose message appends the given reason to a fixed sentence saying the factory
 * could not be created.
 */
package tbn.api;

public class FactoryCannotBeInstantiatedException extends Exception {

	private static final long serialVersionUID = 27517731676131531L;

	public FactoryCannotBeInstantiatedException(String message) {
		super("The component factory cannot be istanciated because:" + message);
	}

}
