/*
 * Extends the public component interface with the core's view of a component: its wrapped
 * implementation object, subscribed and waiting handlers, subscriptions, channel bindings, pending
 * work queue and raised events. FactoryImpl creates these objects and returns them from
 * findByName.
 */
package tbn.core;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import tbn.api.Component;
import tbn.api.ComponentNotStoppedException;
import tbn.api.Event;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalReconfigurationOperationException;

public interface InternalComponent extends Component {

	public void removeGuard(String handlerName) throws tbn.api.NoSuchMethodException, IllegalReconfigurationOperationException, HandlerNotSubscribedException;

	/**
	 * A Queue, so pending work is handed out in the order the queue defines.
	 */
	public Queue<Work> getWorksQueue();

	public Collection<EventHandler> getSubscribedHandlers();
	
	public Set<Subscription> getSubscriptions();
	
	public EventHandler getSubscribedHandler(String name) throws HandlerNotSubscribedException;
	
	/**
	 * Callers must handle ComponentNotStoppedException, since destruction can be refused.
	 */
	public void destroy() throws ComponentNotStoppedException;
	
	public Set<EventHandler> getWaitingHandlers();
	
	/**
	 * Looks up a channel by event type, not by handler.
	 */
	public InternalChannel getBoundChannel(Class<? extends Event> eventType);
	
	public Set<Binding> getBindings();

	/**
	 * Any execution of the methods of this handler depends upon events produced by other components.
	 * @param handlerName
	 * @throws tbn.api.NoSuchMethodException handler does not exist
	 */
	public void required(String handlerName) throws tbn.api.NoSuchMethodException;

	public Object getComponentImpl();

	public List<BasicEvent> getRaisedEvents();

	
}
