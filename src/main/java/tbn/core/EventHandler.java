/*
 * Contract for a reflected handler method together with per-subscription state: its channel, an
 * optional boolean guard and a queue of waiting events. ComponentImpl clones the factory's handler
 * and sets the channel and guard only on the clone.
 */
package tbn.core;

import java.lang.reflect.Method;
import java.util.Queue;

import tbn.api.Event;

public interface EventHandler {

	public abstract String getName();

	public abstract Class<? extends Event> getParameterEventType();

	/**
	 * Returns the reflected handler method.
	 */
	public abstract Method getReflectedHandler();

	public abstract Method getGuardMethod();

	public abstract void removeGuardMethod();

	public abstract boolean hasGuard();

	public abstract void setGuard(Method guardMethod);

	public abstract InternalChannel getSubscribedChannel();

	public abstract void setSubscribedChannel(InternalChannel channel);

	public abstract boolean canBeSubscribedTo(InternalChannel channel);

	public abstract Queue<BasicEvent> getWaitingEventsQueue();

	public abstract EventHandler clone();

}
