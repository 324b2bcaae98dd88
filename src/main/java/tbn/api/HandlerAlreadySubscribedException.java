/*
 * Checked exception whose message wraps the handler name in an "already subscribed" sentence.
 */
package tbn.api;

public class HandlerAlreadySubscribedException extends Exception {

	private static final long serialVersionUID = 4104812460331244442L;

	public HandlerAlreadySubscribedException(String message) {
		super("Handler " + message + " has been already subscribed");

	}

}
