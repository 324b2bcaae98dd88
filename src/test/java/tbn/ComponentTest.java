/*
 * Checks that init, start and stop reach the Receiver instance, and the rules for subscribing and
 * binding: duplicate subscriptions and bindings, an unknown handler on the channel, unsubscribing
 * what was never subscribed, subscribing while the channel runs, and stopping a component whose
 * channel still runs.
 */
package tbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

import tbn.api.Channel;
import tbn.api.ChannelNotStoppedException;
import tbn.api.Component;
import tbn.api.HandlerAlreadySubscribedException;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalReconfigurationOperationException;
import tbn.api.NoSuchMethodException;
import tbn.api.OutputEventAlreadyBoundToChannelException;
import tbn.api.OutputEventNotBoundToChannelException;

public class ComponentTest extends SystemTestBase {

	@Test
	public void lifecycleReachesTheComponentClass() throws Exception {
		Component r = receiver("r", false);
		// init receives an array whose first element is the stream Receiver reads its guard line
		// from.
		r.init(new Object[] { new ByteArrayInputStream("open".getBytes()) });
		r.start();
		r.stop();
		assertEquals(Arrays.asList("R:r init", "R:r start", "R:r stop"), Receiver.take(3));
	}

	@Test
	public void subscriptionRules() throws Exception {
		Channel c = channel("c", Ping.class);
		Component r = receiver("r", true);
		r.subscribe("c", "handlePing");
		try {
			r.subscribe("c", "handlePing");
			fail();
		} catch (HandlerAlreadySubscribedException e) {
		}
		try {
			// Receiver does have handlePong, yet subscribing it to c, which carries only Ping, is
			// refused with NoSuchMethodException.
			r.subscribe("c", "handlePong");
			fail();
		} catch (NoSuchMethodException e) {
		}
		try {
			r.unsubscribe("c", "handleGuarded");
			fail();
		} catch (HandlerNotSubscribedException e) {
		}
		c.start();
		try {
			r.subscribe("c", "handleGuarded");
			fail();
		} catch (IllegalReconfigurationOperationException e) {
		}
		try {
			r.subscribe("c", "handleGuarded", "isOpen");
			fail();
		} catch (IllegalReconfigurationOperationException e) {
		}
		try {
			// A component cannot stop while a channel it is subscribed to is started.
			r.stop();
			fail();
		} catch (ChannelNotStoppedException e) {
		}
		c.stop();
		// Once c is stopped the same guarded subscription succeeds, and so does stopping r.
		r.subscribe("c", "handleGuarded", "isOpen");
		r.stop();
		// Only the stop record is expected, because the receiver helper already removed the start
		// record.
		assertEquals(Arrays.asList("R:r stop"), Receiver.take(1));
	}

	@Test
	public void bindingRules() throws Exception {
		channel("c", Ping.class);
		src.bindOutputEvent(Ping.class, "c");
		try {
			src.bindOutputEvent(Ping.class, "c");
			fail();
		} catch (OutputEventAlreadyBoundToChannelException e) {
		}
		try {
			// Pong was never bound for src, so unbinding it is refused.
			src.unbindOutputEvent(Pong.class);
			fail();
		} catch (OutputEventNotBoundToChannelException e) {
		}
	}
}
