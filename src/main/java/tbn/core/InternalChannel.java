package tbn.core;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import tbn.api.Channel;
import tbn.api.Event;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalReconfigurationOperationException;

/***
 * Each component that wants to receive events needs to register its
 * subscription set with an internal channel; internal channels are brokers of
 * subscription sets
 */
public interface InternalChannel extends Channel {

	public Set<Subscription> getSubscriptions();
	
	public Set<Subscription> getSubscriptions(Class<? extends Event> eventType);
	
	public Set<Subscription> getSubscriptions(String handlerName);

	/**
	 * The thrown NoSuchMethodException is tbn.api's, written in full so it is not confused with
	 * java.lang.NoSuchMethodException.
	 */
	public void subscribe(InternalComponent subscriberComponent, EventHandler eventHandler) throws tbn.api.NoSuchMethodException, IllegalReconfigurationOperationException;

	/**
	 * Removes the subscription if found
	 */
	public void unsubscribe(InternalComponent component, EventHandler handler) throws IllegalReconfigurationOperationException, HandlerNotSubscribedException;

	/**
	 * A shared mutable counter; callers change it in place.
	 */
	public AtomicInteger getWorkRunningCounter();

	public void enqueue(BasicEvent event);
	
	public Set<InternalComponent> getBoundComponents();
	
	public void workFinished();
}
