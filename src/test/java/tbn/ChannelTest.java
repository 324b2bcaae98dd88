package tbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import tbn.api.Channel;
import tbn.api.Component;
import tbn.api.TBNSystem;
import tbn.core.InternalChannel;
import tbn.core.Subscription;

public class ChannelTest {

	private TBNSystem system;
	private Component src;

	@Before
	public void setUp() throws Exception {
		system = TBN.newTestInstance();
		system.createComponentFactory("R", "tbn.Receiver");
		system.createComponentFactory("S", "tbn.Sender");
		src = system.findFactory("S").create("src");
		src.start();
		Receiver.RECEIVED.clear();
	}

	private Channel channel(String name, Class<?>... eventTypes) throws Exception {
		Channel channel = system.createChannel(name);
		for (Class<?> eventType : eventTypes)
			channel.addEventType(eventType.asSubclass(tbn.api.Event.class));
		return channel;
	}

	private Component receiver(String name) throws Exception {
		Component receiver = system.findFactory("R").create(name);
		receiver.start();
		Receiver.RECEIVED.remove("R:" + name + " start");
		return receiver;
	}

	@Test(timeout = 10000)
	public void stopsOnceDeliveredAndParkedWorkIsOver() throws Exception {
		Channel c = channel("c", Ping.class);
		receiver("one").subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		c.start();
		src.raiseEvent(new Ping());
		src.raiseEvent(new Ping());
		assertEquals(Arrays.asList("R:one handlePing", "R:one handlePing"), Receiver.take(2));
		c.blockingStop();
		assertTrue(c.stop());

		// the guard of handleGuarded is false, so its Ping is parked; the Pong is handled after it
		Channel g = channel("g", Ping.class, Pong.class);
		Component two = receiver("two");
		two.subscribe("g", "handleGuarded", "isOpen");
		two.subscribe("g", "handlePong");
		g.start();
		src.raiseEventInChannel(new Ping(), g);
		src.raiseEventInChannel(new Pong(), g);
		assertEquals(Arrays.asList("R:two handlePong"), Receiver.take(1));
		g.blockingStop();
		assertTrue(g.stop());
	}

	@Test
	public void eventReachesOnlyHandlersOfItsType() throws Exception {
		Channel c = channel("c", Ping.class, Pong.class);
		receiver("one").subscribe("c", "handlePing");
		receiver("two").subscribe("c", "handlePong");
		receiver("three").subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		src.bindOutputEvent(Pong.class, "c");
		c.start();
		src.raiseEvent(new Ping());
		src.raiseEvent(new Pong());
		assertEquals(Arrays.asList("R:one handlePing", "R:three handlePing", "R:two handlePong"),
				Receiver.take(3));
		Set<String> pingHandlers = new TreeSet<String>();
		for (Subscription subscription : ((InternalChannel) c).getSubscriptions(Ping.class))
			pingHandlers.add(subscription.getComponent().getName() + " "
					+ subscription.getEventHandler().getName());
		assertEquals("[R:one handlePing, R:three handlePing]", pingHandlers.toString());
	}
}
