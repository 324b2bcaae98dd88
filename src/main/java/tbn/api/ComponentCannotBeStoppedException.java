/*
 * Unchecked exception whose message is exactly the text passed in, with no prefix.
 */
package tbn.api;

public class ComponentCannotBeStoppedException extends RuntimeException {

	private static final long serialVersionUID = 4290676611628476202L;

	public ComponentCannotBeStoppedException(String message) {
		super(message);

	}

}
