/*
 * Follows events from raising to handling: events raised while their channel is stopped are
 * delivered when it starts; an event raised inside a handler is sent only after that handler
 * returns; an event for a guarded handler waits until the guard turns true; and guards are kept
 * per component, so one component opening or removing its guard leaves another's in place.
 * Receivers created here never run init, so every guard starts closed.
 */
package tbn;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tbn.api.Channel;
import tbn.api.Component;
import tbn.core.InternalComponent;

public class EventFlowTest extends SystemTestBase {

	@Test
	public void eventRaisedOnStoppedChannelIsDeliveredOnStart() throws Exception {
		Channel c = channel("c", Ping.class);
		receiver("r", true).subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		// Channel c is still stopped, so both events must wait.
		src.raiseEvent(new Ping());
		// a subtype of the bound Ping goes to c as well
		src.raiseEvent(new Ping() {
		});
		// take(0) only waits 200 ms for a stray record, proving nothing was delivered yet.
		assertEquals(Collections.emptyList(), Receiver.take(0));
		c.start();
		assertEquals(Arrays.asList("R:r handlePing", "R:r handlePing"), Receiver.take(2));
	}

	@Test
	public void eventRaisedInHandlerIsSentAfterItReturns() throws Exception {
		Channel c = channel("c", Ping.class);
		Channel d = channel("d", Pong.class);
		Component relay = receiver("relay", true);
		relay.subscribe("c", "handleRelay");
		relay.bindOutputEvent(Pong.class, "d");
		receiver("r", true).subscribe("d", "handlePong");
		c.start();
		d.start();
		src.raiseEventInChannel(new Ping(), c);
		// The relay's record must come first: it is added after raiseEvent, so the Pong is handled
		// only after handleRelay returns.
		assertEquals("R:relay handleRelay", Receiver.RECEIVED.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("R:r handlePong"), Receiver.take(1));
	}

	@Test
	public void guardedEventWaitsForItsGuard() throws Exception {
		Channel c = channel("c", Ping.class, Pong.class);
		Channel d = channel("d", Ping.class);
		// Channel e is never started; it only receives the later guarded subscription.
		channel("e", Ping.class);
		Component r = receiver("r", true);
		r.subscribe("c", "handleGuarded", "isOpen");
		r.subscribe("c", "handleOpen");
		r.subscribe("d", "handlePing");
		c.start();
		d.start();
		src.raiseEventInChannel(new Ping(), c);
		assertEquals(Collections.emptyList(), Receiver.take(0));
		// another handler of r runs while the guard is still shut: the Ping stays parked
		src.raiseEventInChannel(new Ping(), d);
		assertEquals(Arrays.asList("R:r handlePing"), Receiver.take(1));
		// a later guarded subscribe on the stopped e keeps the parked Ping
		r.subscribe("e", "handleRelay", "isOpen");
		// handleOpen sets r's guard true, which releases the parked Ping to handleGuarded.
		src.raiseEventInChannel(new Pong(), c);
		assertEquals("R:r handleOpen", Receiver.RECEIVED.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("R:r handleGuarded"), Receiver.take(1));
	}

	@Test
	public void guardOfOneComponentLeavesAnotherComponentsEventParked() throws Exception {
		Channel c = channel("c", Ping.class, Pong.class);
		Component x = receiver("x", true);
		Component y = receiver("y", true);
		x.subscribe("c", "handleGuarded", "isOpen");
		y.subscribe("c", "handleGuarded", "isOpen");
		x.subscribe("c", "handleOpen");
		c.start();
		src.raiseEventInChannel(new Ping(), c);
		src.raiseEventInChannel(new Pong(), c);
		// Only x opened its guard, so y's copy of the Ping stays parked and the extra poll in take
		// finds nothing.
		assertEquals(Arrays.asList("R:x handleGuarded", "R:x handleOpen"), Receiver.take(2));
	}

	@Test
	public void removedGuardLeavesOtherComponentsGuards() throws Exception {
		Channel c = channel("c", Ping.class);
		Component x = receiver("x", true);
		Component y = receiver("y", true);
		x.subscribe("c", "handleGuarded", "isOpen");
		y.subscribe("c", "handleGuarded", "isOpen");
		((InternalComponent) x).removeGuard("handleGuarded");
		c.start();
		src.raiseEventInChannel(new Ping(), c);
		assertEquals(Arrays.asList("R:x handleGuarded"), Receiver.take(1));
	}
}
