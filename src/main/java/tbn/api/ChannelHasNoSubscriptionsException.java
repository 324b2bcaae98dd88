/*
 * Checked exception whose message wraps the channel name in a "has no subscriptions" sentence.
 */
package tbn.api;

public class ChannelHasNoSubscriptionsException extends Exception {

	private static final long serialVersionUID = 4362379712454374305L;

	public ChannelHasNoSubscriptionsException(String message) {
		super("Channel " + message + " has no subscriptions");

	}

}
