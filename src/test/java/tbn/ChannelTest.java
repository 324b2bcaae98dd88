/*
 * Exercises how a channel delivers and stops: blockingStop must return once delivered work is
 * done, even with an event still parked behind a closed guard; events go only to handlers of their
 * type, and a subtype reaches its supertype's handlers, also after subscriptions change; an event
 * on a channel with no handler for it reaches nobody.
 */
package tbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import tbn.api.Channel;
import tbn.api.Component;
import tbn.core.InternalChannel;
import tbn.core.Subscription;

public class ChannelTest extends SystemTestBase {

	/**
	 * The timeout turns a blockingStop that never returns into a failure instead of a hung build.
	 */
	@Test(timeout = 10000)
	public void stopsOnceDeliveredAndParkedWorkIsOver() throws Exception {
		Channel c = channel("c", Ping.class);
		receiver("one", true).subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		c.start();
		src.raiseEvent(new Ping());
		src.raiseEvent(new Ping());
		assertEquals(Arrays.asList("R:one handlePing", "R:one handlePing"), Receiver.take(2));
		c.blockingStop();
		// After blockingStop the channel is expected to report a successful stop.
		assertTrue(c.stop());

		// the guard of handleGuarded is false, so its Ping is parked; the Pong is handled after it
		Channel g = channel("g", Ping.class, Pong.class);
		// No init runs for this receiver, so its guard field keeps its default false and
		// handleGuarded cannot fire.
		Component two = receiver("two", true);
		two.subscribe("g", "handleGuarded", "isOpen");
		two.subscribe("g", "handlePong");
		g.start();
		src.raiseEventInChannel(new Ping(), g);
		src.raiseEventInChannel(new Pong(), g);
		// take(1) also polls 200 ms for an extra record, so a wrongly delivered guarded Ping would
		// appear and fail this check.
		assertEquals(Arrays.asList("R:two handlePong"), Receiver.take(1));
		g.blockingStop();
		assertTrue(g.stop());
	}

	@Test
	public void eventReachesOnlyHandlersOfItsType() throws Exception {
		Channel c = channel("c", Ping.class, Pong.class);
		receiver("one", true).subscribe("c", "handlePing");
		receiver("two", true).subscribe("c", "handlePong");
		receiver("three", true).subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		src.bindOutputEvent(Pong.class, "c");
		c.start();
		src.raiseEvent(new Ping());
		src.raiseEvent(new Pong());
		assertEquals(Arrays.asList("R:one handlePing", "R:three handlePing", "R:two handlePong"),
				Receiver.take(3));
		Set<String> pingHandlers = new TreeSet<String>();
		// Subscriptions are read per event type through the internal channel view; a TreeSet makes
		// the text independent of their order.
		for (Subscription subscription : ((InternalChannel) c).getSubscriptions(Ping.class))
			pingHandlers.add(subscription.getComponent().getName() + " "
					+ subscription.getEventHandler().getName());
		assertEquals("[R:one handlePing, R:three handlePing]", pingHandlers.toString());

		// a subtype's lookup is cached; later subscription changes must reach it
		class SubPing extends Ping {
		}
		// SubPing is sent through the binding of its supertype Ping.
		src.raiseEvent(new SubPing());
		assertEquals(Arrays.asList("R:one handlePing", "R:three handlePing"), Receiver.take(2));
		// The channel is stopped before changing subscriptions, since subscribing on a started
		// channel is refused.
		c.blockingStop();
		system.findComponent("R:one").unsubscribe("c", "handlePing");
		receiver("four", true).subscribe("c", "handlePing");
		c.start();
		src.raiseEvent(new SubPing());
		// R:one is gone and R:four is new, so the subtype's lookup must reflect both changes.
		assertEquals(Arrays.asList("R:four handlePing", "R:three handlePing"), Receiver.take(2));
	}

	/**
	 * The timeout makes a hanging blockingStop fail the test.
	 */
	@Test(timeout = 10000)
	public void eventWithNoHandlerOnItsChannelReachesNobody() throws Exception {
		Channel c = channel("c", Ping.class);
		Channel d = channel("d", Pong.class);
		Component relay = receiver("relay", true);
		relay.subscribe("c", "handleRelay");
		relay.bindOutputEvent(Pong.class, "d");
		src.bindOutputEvent(Pong.class, "d");
		c.start();
		d.start();
		// Channel d carries Pong but has no subscriber, so this Pong and the one handleRelay
		// raises into d are both dropped.
		src.raiseEvent(new Pong());
		src.raiseEventInChannel(new Ping(), c);
		assertEquals(Arrays.asList("R:relay handleRelay"), Receiver.take(1));
		c.blockingStop();
		assertTrue(c.stop());
	}
}
