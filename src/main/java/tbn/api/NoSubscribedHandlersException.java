/*
 * Checked exception whose message reports that the given component has not subscribed for any
 * event.
 */
package tbn.api;

public class NoSubscribedHandlersException extends Exception {

	private static final long serialVersionUID = 8708007438280027019L;

	public NoSubscribedHandlersException(String message) {
		super("Component=" + message + " has not subscribed for any event");

	}

}
