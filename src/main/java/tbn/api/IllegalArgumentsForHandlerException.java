/*
 * Checked exception whose message appends the given handler detail after a wrong-parameters label.
 */
package tbn.api;

public class IllegalArgumentsForHandlerException extends Exception {

	private static final long serialVersionUID = 6124348855323880970L;

	public IllegalArgumentsForHandlerException(String message) {
		super("Wrong parameters for handler=" + message);

	}

}
