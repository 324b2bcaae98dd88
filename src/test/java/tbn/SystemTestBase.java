/*
 * Before each test, builds a new system with factories R (Receiver) and S (Sender) and a started
 * component S:src, then empties RECEIVED so setup records do not count. Helpers create channels
 * with their event types and receivers, optionally started.
 */
package tbn;

import org.junit.Before;

import tbn.api.Channel;
import tbn.api.Component;
import tbn.api.Event;
import tbn.api.TBNSystem;

/**
 * A fresh system with factory R (Receiver) and a started component S:src (Sender).
 */
public abstract class SystemTestBase {

	protected TBNSystem system;
	protected Component src;

	@Before
	public void setUp() throws Exception {
		system = TBN.newTestInstance();
		system.createComponentFactory("R", "tbn.Receiver");
		system.createComponentFactory("S", "tbn.Sender");
		src = system.findFactory("S").create("src");
		src.start();
		// Starting src may record; clearing keeps each test's take counts to its own events.
		Receiver.RECEIVED.clear();
	}

	protected Channel channel(String name, Class<?>... eventTypes) throws Exception {
		Channel channel = system.createChannel(name);
		for (Class<?> eventType : eventTypes)
			channel.addEventType(eventType.asSubclass(Event.class));
		return channel;
	}

	protected Component receiver(String name, boolean started) throws Exception {
		Component receiver = system.findFactory("R").create(name);
		if (started) {
			receiver.start();
			// Removing the start record means take sees only what the test itself triggers.
			Receiver.RECEIVED.remove("R:" + name + " start");
		}
		return receiver;
	}
}
