/*
 * Checked exception whose message appends the given name after a bad-format label.
 */
package tbn.api;

public class MalformedComponentNameException extends Exception {

	private static final long serialVersionUID = 8776654951705340319L;

	public MalformedComponentNameException(String message) {
		super("Bad format for component name: " + message);

	}

}
