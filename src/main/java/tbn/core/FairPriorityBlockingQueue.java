package tbn.core;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This queue keeps separate queues for high, normal and low priority elements
 * and hands elements out according to their priority.
 * 
 * @param <T>
 *            the element type; elements must implement Prioritizable
 */
public class FairPriorityBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {

	private static final Logger log = Logger.getLogger(FairPriorityBlockingQueue.class);

	private static final int FAIRNESS_RATE = 3;

	/**
	 * LinkedList is not thread-safe; put, take, size, drainTo and remove guard these queues with
	 * this object's monitor.
	 */
	private Queue<T> highPriorityQueue = new LinkedList<T>();
	private Queue<T> normalPriorityQueue = new LinkedList<T>();
	private Queue<T> lowPriorityQueue = new LinkedList<T>();
	private int highPriorityCounter;
	private int normalPriorityCounter;

	public FairPriorityBlockingQueue() {

	}

	@Override
	public Iterator<T> iterator() {
		// NOT SUPPORTED
		return null;
	}

	@Override
	public synchronized int size() {
		return highPriorityQueue.size() + normalPriorityQueue.size() + lowPriorityQueue.size();
	}

	@Override
	public synchronized int drainTo(Collection<? super T> collection) {
		// Counted before draining; elements go out high first, then normal, then low, each in
		// arrival order.
		int size = size();
		collection.addAll(highPriorityQueue);
		highPriorityQueue.clear();

		collection.addAll(normalPriorityQueue);
		normalPriorityQueue.clear();

		collection.addAll(lowPriorityQueue);
		lowPriorityQueue.clear();

		return size;
	}

	@Override
	public int drainTo(Collection<? super T> collection, int maxElements) {
		// NOT SUPPORTED
		return 0;
	}

	@Override
	public boolean offer(T element) {
		// put never waits, so this always returns true.
		try {
			put(element);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean offer(T element, long timeout, TimeUnit unit) throws InterruptedException {
		try {
			// The timeout is not used; put returns at once.
			put(element);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public T poll(long timeout, TimeUnit unit) throws InterruptedException {
		T taken = null;
		try {
			// Does not wait for the timeout; returns null at once when all queues are empty.
			taken = take(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return taken;
	}

	/**
	 * Inserts the given element into the queue matching its priority and
	 * wakes up a waiting taker. The queue is unbounded, so this never waits.
	 * 
	 * @param element
	 *            the element to add
	 */
	@Override
	public synchronized void put(T element) throws InterruptedException {
		// Every element must implement Prioritizable, else ClassCastException; a null element
		// throws NullPointerException.
		switch (((Prioritizable) element).getPriority()) {
		case HIGH:
			highPriorityQueue.add(element);
			log.debug("Events in the high priority queue=" + highPriorityQueue.size());
			break;
		case NORMAL:
			normalPriorityQueue.add(element);
			log.debug("Events in the normal priority queue=" + normalPriorityQueue.size());
			break;
		case LOW:
			lowPriorityQueue.add(element);
			log.debug("Events in the low priority queue=" + lowPriorityQueue.size());
			break;
		// An element with any other priority is logged and not stored.
		default:
			log.debug("Unknown type of priority");
			break;
		}
		// notify wakes one waiting taker, matching the single element added.
		notify();
	}

	@Override
	public int remainingCapacity() {
		// The queue has no limit to the number of elements; hence never full
		return Integer.MAX_VALUE;
	}

	/**
	 * Retrieves and removes the head of this queue, or returns null if this
	 * queue is empty.
	 * 
	 * @return the head of this queue, or null if this queue is empty.
	 */
	@Override
	public T poll() {
		T taken = null;
		try {
			// take(false) never waits, so this catch is not reached.
			taken = take(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return taken;
	}

	@Override
	public T take() throws InterruptedException {
		return take(true);
	}

	/**
	 * Retrieves and removes the next element. If block is true, waits until
	 * an element becomes available; otherwise returns null when all queues are
	 * empty.
	 * 
	 * @return the element taken
	 * @throws InterruptedException
	 */
	private synchronized T take(boolean block) throws InterruptedException {

		if (block) {
			// Block until there is something in some of the queues
			while (isAllEmpty()) {
				// Checked in a loop so a wakeup that finds nothing queued waits again.
				wait();
			}
		} else {
			if (isAllEmpty()) {
				return null;
			}
		}

		T taken = null;
		// Look for events in the following order:
		// 1. High priority events unless FAIRNESS_RATE high events were given
		// in a row while normal/low events are waiting
		// 2. Go to the normal priority queue
		// 3. Finally go to the low priority queue

		if (highPriorityCounter >= FAIRNESS_RATE && (!normalPriorityQueue.isEmpty() || !lowPriorityQueue.isEmpty())
				|| highPriorityQueue.isEmpty()) {

			// We have been given enough high priority events in the row or
			// there are none, so let some other event retrieve its value

			if (normalPriorityCounter >= FAIRNESS_RATE && !lowPriorityQueue.isEmpty()
					|| normalPriorityQueue.isEmpty()) {

				// We have been given enough normal priority events in the row
				// or there are none, so let a low priority event retrieve its value
				taken = lowPriorityQueue.poll();
				// Reached only when high and normal are empty and isAllEmpty was false, so poll
				// returns an element.
				log.debug("Taking one event from the LOW priority queue");
				// reset counters for next rounds
				normalPriorityCounter = 0;
				highPriorityCounter = 0;
			} else {
				// pick a normal priority event
				taken = normalPriorityQueue.remove();

				// Reset the counter of high priority events when there are no
				// low events waiting, the 'fair' number of high events was
				// reached or there are no high events at all
				if (lowPriorityQueue.isEmpty() || highPriorityCounter == FAIRNESS_RATE || highPriorityQueue.isEmpty()) {
					highPriorityCounter = 0;
				}

				// Now we need to reset the counter of normal responses and
				// if we haven't got the fair number of normal events
				// then increment the counter to reflect that
				if (normalPriorityCounter == FAIRNESS_RATE) {
					// reset the counter of the things we have gotten
					normalPriorityCounter = 0;

				} else {
					normalPriorityCounter++;
				}
				log.debug("Taking event " + taken.getClass().getSimpleName() + "from the NORMAL priority queue");
			}

		} else {

			// get an event from the high priority queue
			taken = highPriorityQueue.remove();

			if (normalPriorityQueue.isEmpty() && lowPriorityQueue.isEmpty()) {
				// we don't have any normal or low events to return next
				highPriorityCounter = 0;
			} else {
				// Now we increase the number of high priority events that we
				// have received
				highPriorityCounter++;
				log.debug("Taking one event from the HIGH priority queue");
			}
		}
		return taken;
	}

	@Override
	public synchronized boolean remove(Object o) {
		// Searches high, then normal, then low, and removes only the first element equal to o.
		boolean found = false;
		// Look at the high priority queue
		found = highPriorityQueue.remove(o);

		if (found) {
			return true;
		}

		// Look at the normal priority queue
		found = normalPriorityQueue.remove(o);

		if (found) {
			return true;
		}

		// Look at the low priority queue
		found = lowPriorityQueue.remove(o);

		if (found) {
			return true;
		}

		return false;
	}

	@Override
	public T peek() {
		// Do not support this one
		return null;
	}

	private boolean isAllEmpty() {
		// Called only from take(boolean), which holds the monitor.
		return highPriorityQueue.isEmpty() && normalPriorityQueue.isEmpty() && lowPriorityQueue.isEmpty();
	}
}
