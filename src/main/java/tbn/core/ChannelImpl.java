/*
 * Routes events to subscribed handlers by event class and holds events while the channel is
 * stopped. Subscriptions live in a map from event class to a set. Each key's set is filled with
 * every subscription whose handler parameter type is that class or a supertype, so a lookup by an
 * event's exact class also finds handlers for its supertypes; classes not yet in the map are
 * resolved and cached on first lookup. Subscribing and unsubscribing require the channel to be
 * stopped. start replays queued events through the executor, and both stop methods use
 * workRunningCounter to tell whether handler work is still in progress.
 */
package tbn.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import tbn.api.ChannelHasNoSubscriptionsException;
import tbn.api.ComponentNotStartedException;
import tbn.api.Event;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalReconfigurationOperationException;

public class ChannelImpl implements InternalChannel {

	private static Logger log = Logger.getLogger(ChannelImpl.class);

	private String name;
	/**
	 * A single subscription object can sit under several keys at once: its handler's own type and
	 * each subtype cached later.
	 */
	private Map<Class<? extends Event>, Set<Subscription>> subscriptions;
	private Map<InternalComponent, Integer> bindings;
	private Set<Class<? extends Event>> eventTypes;
	private boolean running = false;

	/**
	 * This class only reads it; a nonzero value means handler work is still running, which both
	 * stop methods and workFinished check.
	 */
	private AtomicInteger workRunningCounter;
	/**
	 * Holds events in arrival order until start replays them; enqueue and start guard it with this
	 * object's monitor.
	 */
	private Queue<BasicEvent> eventQueue;
	private Executor executor;

	public ChannelImpl(String name) {
		// The executor is fetched once at construction and used by start for every replayed event.
		this.executor = SystemImpl.getInstance().getExecutor();
		this.name = name;
		subscriptions = new ConcurrentHashMap<Class<? extends Event>, Set<Subscription>>();
		workRunningCounter = new AtomicInteger();
		eventQueue = new LinkedList<BasicEvent>();
		bindings = new HashMap<InternalComponent, Integer>();
		this.eventTypes = new HashSet<Class<? extends Event>>();
	}

	public Set<Class<? extends Event>> getEventTypes() {
		return eventTypes;
	}

	public void addEventType(Class<? extends Event> eventType) {
		this.eventTypes.add(eventType);
	}

	public String getName() {
		return name;
	}

	public Set<Subscription> getSubscriptions() {
		// Builds a fresh union over all keys, so a subscription stored under several keys appears
		// once and changes to the result leave the map untouched.
		Set<Subscription> allSubscriptions = new HashSet<Subscription>();
		for (Set<Subscription> subscriptionsTemp : subscriptions.values()) {
			allSubscriptions.addAll(subscriptionsTemp);
		}
		return allSubscriptions;
	}

	/**
	 * On a miss, collects subscriptions under every supertype key and caches them under the exact
	 * class. Returns an empty set if nothing matches.
	 */
	public Set<Subscription> getSubscriptions(
			Class<? extends Event> eventTypeClass) {
		Set<Subscription> subs = null;
		// On a hit this returns the stored set itself, so callers see later subscribe and
		// unsubscribe changes; on a miss it returns a new set.
		if ((subs = subscriptions.get(eventTypeClass)) == null) {
			subs = new HashSet<Subscription>();
			// Iterating the ConcurrentHashMap key view while addToSubscriptions inserts a new key
			// does not throw ConcurrentModificationException. Example: with a handler for A and an
			// event of subclass B that has no key yet, key A matches, key B is created holding A's
			// subscriptions, and subs receives them.
			for (Class<? extends Event> keyEventClass : subscriptions.keySet()) {
				if (keyEventClass.isAssignableFrom(eventTypeClass)) {
					Set<Subscription> subsTemp = subscriptions
							.get(keyEventClass);
					for (Subscription subscriptionToAdd : subsTemp) {
						addToSubscriptions(eventTypeClass, subscriptionToAdd);
					}
					subs.addAll(subsTemp);
				}
			}
		}

		return subs;
	}

	public void subscribe(InternalComponent component, EventHandler handler)
			throws tbn.api.NoSuchMethodException,
			IllegalReconfigurationOperationException {

		// Throws IllegalReconfigurationOperationException while the channel is running, before
		// anything is changed.
		checkStopped();
		Subscription subscription = new Subscription(component, handler);
		addToSubscriptions(handler.getParameterEventType(), subscription);
		// The new subscription also joins every subtype key already cached by a lookup.
		for (Class<? extends Event> keyEventClass : subscriptions.keySet()) {
			// The handler type's own key also matches here; adding the same subscription again is
			// a no-op in the set.
			if (handler.getParameterEventType().isAssignableFrom(keyEventClass))
				subscriptions.get(keyEventClass).add(subscription);
		}
	}

	/**
	 * Shares its monitor with start, so no event can be added while start replays and clears the
	 * queue.
	 */
	public synchronized void enqueue(BasicEvent event) {
		eventQueue.add(event);
	}

	public AtomicInteger getWorkRunningCounter() {
		return workRunningCounter;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void start() throws ChannelHasNoSubscriptionsException,
			ComponentNotStartedException {

		log.info("Channel " + getName() + " started");

		// Every subscribed component must be running; if one is not, the exception leaves both the
		// queue and running unchanged.
		for (Subscription subscription : getSubscriptions()) {
			InternalComponent subscribedComponent = subscription.getComponent();
			if (!subscribedComponent.isRunning())
				throw new ComponentNotStartedException(
						subscribedComponent.getName());
		}
		// Execute all queued events
		if (!eventQueue.isEmpty()) {
			log.debug("Executing events queued in channel=" + getName());

			// Replays in arrival order, handing each event to the executor together with the
			// channel stored on that event.
			for (BasicEvent event : eventQueue) {
				/* can be optimized by retrieving the right channel */
				executor.doExecute(event, event.getChannel());
			}
			// flush queue once started is effective
			eventQueue.clear();
		}

		// Set only after the replay, so the channel reports running only once queued events have
		// gone to the executor.
		running = true;

	}

	/**
	 * Non-blocking stop
	 */
	public synchronized boolean stop() {
		// running is cleared even when false is returned; false only means work was still in
		// progress at this moment.
		running = false;
		if (workRunningCounter.get() != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Blocking stop
	 */
	public synchronized void blockingStop() {
		running = false;
		log.debug(name + "BLOCKING STOP: cnt=" + workRunningCounter.get());
		// The counter check and the wait both happen while this monitor is held, and workFinished
		// needs the same monitor to notify, so its notify cannot land between them; wait releases
		// the monitor so that it can.
		if (workRunningCounter.get() == 0)
			return;
		synchronized (this) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status so callers can still see it; the method then
				// returns while the counter may still be nonzero.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void workFinished() {
		// Only a zero counter wakes anyone, and notify wakes at most one thread waiting in
		// blockingStop.
		if (workRunningCounter.get() == 0) {
			synchronized (this) {
				notify();
			}
		}

	}

	public void addBinding(InternalComponent component) {
		// The first binding stores 1 and each later one adds 1; for example, three bindings from
		// one component leave 3.
		if (bindings.containsKey(component)) {
			Integer counter = bindings.get(component);
			counter++;
			bindings.put(component, counter);
		} else {
			bindings.put(component, new Integer(1));
		}
	}

	public void removeBinding(InternalComponent component) {
		// Unknown components are ignored, and the entry stays in the map even when its count
		// reaches 0, so getBoundComponents still lists it.
		if (bindings.containsKey(component)) {
			Integer counter = bindings.get(component);
			counter--;
			bindings.put(component, counter);
		}
	}

	public void unsubscribe(InternalComponent component,
			EventHandler eventHandler)
			throws IllegalReconfigurationOperationException,
			HandlerNotSubscribedException {

		checkStopped();

		boolean found = false;
		Class<? extends Event> paramEventType = eventHandler
				.getParameterEventType();
		// Removes the pair from the handler's event type key and from every subtype key, cached
		// copies included.
		for (Class<? extends Event> eventType : subscriptions.keySet()) {
			// isAssignableFrom picks the handler's own type key and every subtype key cached by
			// lookups or by subscribe.
			if (paramEventType.isAssignableFrom(eventType)) {
				Iterator<Subscription> iterator = subscriptions.get(eventType).iterator();
				while (iterator.hasNext()) {
					Subscription subscription = iterator.next();
					if (subscription.getComponent().equals(component)
							&& subscription.getEventHandler().equals(
									eventHandler)) {
						// Removing through the iterator is what lets entries leave the HashSet
						// during the loop without ConcurrentModificationException.
						iterator.remove();
						found = true;
					}
				}
			}

		}
		// found is set only when at least one entry was removed, so a pair that is absent under
		// every matching key fails here.
		if (!found)
			throw new HandlerNotSubscribedException(eventHandler.getName());

	}

	private void checkStopped() throws IllegalReconfigurationOperationException {
		// Only subscribe and unsubscribe call this, so they work only while the channel is
		// stopped.
		if (running)
			throw new IllegalReconfigurationOperationException("Channel "
					+ name + " not stopped");

	}

	public Set<InternalComponent> getBoundComponents() {
		return bindings.keySet();
	}

	public Set<Subscription> getSubscriptions(String componentName) {
		Set<Subscription> componentSubscriptions = new HashSet<Subscription>();

		for (Subscription subscription : getSubscriptions()) {
			// Matches on the component's name string, so an unknown name gives an empty set.
			if (subscription.getComponent().getName().equals(componentName)) {
				componentSubscriptions.add(subscription);
			}
		}
		return componentSubscriptions;
	}

	private void addToSubscriptions(Class<? extends Event> eventType,
			Subscription subscription) {
		Set<Subscription> subSet = null;
		// Both branches produce the same contents: the new subscription plus every existing one
		// whose handler type is eventType or a supertype. Example: with a handler for A stored and
		// B extending A, adding s under the new key B gives s and A's subscription.
		if (!subscriptions.containsKey(eventType)) {
			subSet = new HashSet<Subscription>();
			subSet.add(subscription);
			for (Subscription tempSubscription : getSubscriptions()) {
				Class<? extends Event> tempEventType = tempSubscription
						.getEventHandler().getParameterEventType();
				if (tempEventType.isAssignableFrom(eventType)) {
					subSet.add(tempSubscription);
				}
			}
			subscriptions.put(eventType, subSet);
		} else {
			subSet = subscriptions.get(eventType);
			subSet.add(subscription);
			// This union already includes the subscription added just above, so adding it again
			// changes nothing.
			for (Subscription tempSubscription : getSubscriptions()) {
				Class<? extends Event> tempEventType = tempSubscription
						.getEventHandler().getParameterEventType();
				if (tempEventType.isAssignableFrom(eventType)) {
					subSet.add(tempSubscription);
				}
			}
		}
	}

}
