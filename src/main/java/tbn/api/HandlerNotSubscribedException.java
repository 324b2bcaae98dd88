/*
 * Checked exception whose message says the handler is not subscribed at all or not to the channel
 * that was named.
 */
package tbn.api;

public class HandlerNotSubscribedException extends Exception {

	private static final long serialVersionUID = -1940360343084207479L;

	public HandlerNotSubscribedException(String message) {
		super("Handler " + message
				+ " is not subscribed at all or to the specified channel");

	}

}
