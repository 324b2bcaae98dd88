/*
 * Each nested class has one ill-formed method: a handler with two events, a handler whose
 * parameter is not an Event, start or stop with a parameter, and init taking something other than
 * an array. Each must make createComponentFactory throw IllegalArgumentsForHandlerException.
 */
package tbn;

import static org.junit.Assert.fail;

import org.junit.Test;

import tbn.api.Component;
import tbn.api.FactoryDoesNotExistException;
import tbn.api.IllegalArgumentsForHandlerException;
import tbn.api.TBNSystem;

public class HandlerLoadingTest {

	public static class TwoEvents {
		public TwoEvents(Component self) {
		}

		public void handleBoth(Ping ping, Pong pong) {
		}
	}

	public static class NotAnEvent {
		public NotAnEvent(Component self) {
		}

		public void handleText(String text) {
		}
	}

	public static class StartWithParameter {
		public StartWithParameter(Component self) {
		}

		public void start(int delay) {
		}
	}

	public static class StopWithParameter {
		public StopWithParameter(Component self) {
		}

		public void stop(int delay) {
		}
	}

	public static class InitWithoutArray {
		public InitWithoutArray(Component self) {
		}

		public void init(String arg) {
		}
	}

	@Test
	public void badHandlerOrLifecycleSignatureRefusesTheFactory() throws Exception {
		TBNSystem system = TBN.newTestInstance();
		for (Class<?> badClass : new Class<?>[] { TwoEvents.class, NotAnEvent.class,
				StartWithParameter.class, StopWithParameter.class, InitWithoutArray.class }) {
			try {
				system.createComponentFactory("F", badClass.getName());
				fail(badClass.getName());
			} catch (IllegalArgumentsForHandlerException e) {
			}
		}
		// Every attempt used the name F, so a factory left behind by a failed creation would be
		// found here.
		try {
			system.findFactory("F");
			fail();
		} catch (FactoryDoesNotExistException e) {
		}
	}
}
