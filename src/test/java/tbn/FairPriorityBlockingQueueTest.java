/*
 * Checks that the queue hands items out by priority through both take and drainTo, and that after
 * a run of HIGH takes a waiting NORMAL item gets one turn before HIGH resumes.
 */
package tbn;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tbn.api.Priority;
import tbn.core.FairPriorityBlockingQueue;
import tbn.core.Prioritizable;

public class FairPriorityBlockingQueueTest {

	/**
	 * Minimal Prioritizable carrying only a fixed priority.
	 */
	private static class Item implements Prioritizable {
		private Priority priority;

		Item(Priority priority) {
			this.priority = priority;
		}

		public Priority getPriority() {
			return priority;
		}
	}

	private static FairPriorityBlockingQueue<Item> filled() throws InterruptedException {
		FairPriorityBlockingQueue<Item> queue = new FairPriorityBlockingQueue<Item>();
		// Put order LOW, NORMAL, HIGH, NORMAL, HIGH must come out as HIGH, HIGH, NORMAL, NORMAL,
		// LOW.
		for (Priority priority : new Priority[] { Priority.LOW, Priority.NORMAL, Priority.HIGH,
				Priority.NORMAL, Priority.HIGH })
			queue.put(new Item(priority));
		return queue;
	}

	private static final List<Priority> ORDER = Arrays.asList(Priority.HIGH, Priority.HIGH,
			Priority.NORMAL, Priority.NORMAL, Priority.LOW);

	@Test
	public void takeAndDrainHandOutByPriority() throws Exception {
		FairPriorityBlockingQueue<Item> queue = filled();
		List<Priority> taken = new ArrayList<Priority>();
		while (queue.size() > 0)
			taken.add(queue.take().getPriority());
		assertEquals(ORDER, taken);

		List<Item> drained = new ArrayList<Item>();
		// drainTo on a fresh copy returns the count moved, all five here, in the same priority
		// order.
		assertEquals(5, filled().drainTo(drained));
		taken.clear();
		for (Item item : drained)
			taken.add(item.getPriority());
		assertEquals(ORDER, taken);
	}

	@Test
	public void waitingNormalAndLowGetTheirTurnAfterFairnessRateHighs() throws Exception {
		FairPriorityBlockingQueue<Item> queue = new FairPriorityBlockingQueue<Item>();
		for (Priority priority : new Priority[] { Priority.HIGH, Priority.HIGH, Priority.HIGH,
				Priority.HIGH, Priority.HIGH, Priority.NORMAL, Priority.LOW })
			queue.put(new Item(priority));
		List<Priority> taken = new ArrayList<Priority>();
		while (queue.size() > 0)
			taken.add(queue.take().getPriority());
		// Five HIGH, one NORMAL, one LOW: three HIGH are taken, then the NORMAL, then the
		// remaining two HIGH, and the LOW only once no HIGH is left.
		assertEquals(Arrays.asList(Priority.HIGH, Priority.HIGH, Priority.HIGH, Priority.NORMAL,
				Priority.HIGH, Priority.HIGH, Priority.LOW), taken);
	}
}
