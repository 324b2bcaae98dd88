/*
 * Contract for a named channel carrying a set of event types; start declares failures for missing
 * subscriptions and unstarted components.
 */
package tbn.api;

import java.util.Set;

public interface Channel {
	
	public String getName();
	public Set<Class<? extends Event>> getEventTypes();
	public void addEventType(Class<? extends Event> eventType);
	public void start() throws ChannelHasNoSubscriptionsException, ComponentNotStartedException;
	public boolean stop();
	public boolean isRunning();
	public void blockingStop();

}
