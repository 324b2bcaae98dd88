/*
 * Unchecked exception whose message puts a fixed wrong-initialization-parameters prefix before the
 * given detail, so callers need not declare it.
 */
package tbn.api;

public class BadInitiliazationParameterException extends RuntimeException {

	private static final long serialVersionUID = 165856642577330617L;

	public BadInitiliazationParameterException(String message) {
		super("Wrong initialization parameters: " + message);
	}

}
