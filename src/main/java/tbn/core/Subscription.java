package tbn.core;

/**
 * The pair a channel keeps for each subscribed handler: the subscribing component and its handler.
 */
public class Subscription {

	private InternalComponent component;
	private EventHandler eventHandler;

	/**
	 * Both references are stored as given and never change; nothing here checks them for null.
	 */
	public Subscription(InternalComponent component, EventHandler eventHandler) {
		this.component = component;
		this.eventHandler = eventHandler;
	}

	public InternalComponent getComponent() {
		return component;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}
}
