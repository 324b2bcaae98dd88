package tbn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tbn.api.Component;

/**
 * Test component: every call is recorded in RECEIVED as "componentName method".
 */
public class Receiver {

	/**
	 * Static, so shared by every Receiver and every test; each setUp clears it.
	 */
	public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

	private Component self;
	private boolean open;

	public Receiver(Component self) {
		this.self = self;
	}

	/**
	 * The guard opens when the first line of the init file is "open".
	 */
	public void init(Object[] args) throws IOException {
		// args[0] must be an InputStream, and only its first line is read. Without init, open
		// stays false.
		open = "open".equals(new BufferedReader(new InputStreamReader((InputStream) args[0])).readLine());
		record("init");
	}

	public void start() {
		record("start");
	}

	public void stop() {
		record("stop");
	}

	/**
	 * The guard that subscriptions name as "isOpen".
	 */
	public boolean isOpen() {
		return open;
	}

	public void handlePing(Ping ping) {
		record("handlePing");
	}

	public void handleGuarded(Ping ping) {
		record("handleGuarded");
	}

	public void handlePong(Pong pong) {
		record("handlePong");
	}

	public void handleOpen(Pong pong) {
		// Opens this instance's guard, which releases any Ping parked for its handleGuarded.
		open = true;
		record("handleOpen");
	}

	/**
	 * Raises a Pong, then records; the Pong must not be delivered before this returns.
	 */
	public void handleRelay(Ping ping) {
		self.raiseEvent(new Pong());
		record("handleRelay");
	}

	private void record(String what) {
		RECEIVED.add(self.getName() + " " + what);
	}

	/**
	 * Waits for the next n records and returns them sorted, then checks that nothing else arrives.
	 */
	public static List<String> take(int n) throws InterruptedException {
		List<String> taken = new ArrayList<String>();
		// Gives up after 5 s without a record, so a missing record shows as a shorter list.
		for (int i = 0; i < n; i++) {
			String next = RECEIVED.poll(5, TimeUnit.SECONDS);
			if (next == null)
				break;
			taken.add(next);
		}
		// One more wait of 200 ms; any surplus record lengthens the list and fails the comparison.
		String extra = RECEIVED.poll(200, TimeUnit.MILLISECONDS);
		if (extra != null)
			taken.add(extra);
		// Sorted, so callers cannot check delivery order with take.
		Collections.sort(taken);
		return taken;
	}
}
