package tbn.core;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import tbn.api.Event;

public class EventHandlerImpl implements EventHandler {
	//********************************
	//			Attributes
	//********************************
	/**
	 * Reflected method representing the handler eventMethod.
	 */
	private Method handlerMethod;
	
	/**
	 * Reflected method corresponding to the guard associated to the eventHandler. 
	 */
	private Method guardMethod;
	
	/**
	 * Parameter class of the reflected eventhandler.
	 */
	private Class<? extends Event> eventType;
	
	/**
	 * Channel on which the event handler is subscribed.
	 */
	private InternalChannel channel;

	private Queue<BasicEvent> eventQueue;
	//********************************
	//			Constructors
	//********************************
	public EventHandlerImpl(Method handlerMethod, Class<? extends Event> eventType){
		this.handlerMethod = handlerMethod;
		this.eventType = eventType;
	}
	
	/* (non-Javadoc)
	 * @see tbn.core.EventHandler#getName()
	 */
	public String getName(){
		return handlerMethod.getName();   
	}
	
	/* (non-Javadoc)
	 * @see tbn.core.EventHandler#getParameterEventType()
	 */
	public Class<? extends Event> getParameterEventType(){
		return eventType;
	}
	
	/* (non-Javadoc)
	 * @see tbn.core.EventHandler#getReflectedHandler()
	 */
	public Method getReflectedHandler(){
		return handlerMethod;
	}

	public Method getGuardMethod() {
		return guardMethod;
	}

	public boolean hasGuard() {
		if(guardMethod == null)
			return false;
		
		return true;	
	}

	public void removeGuardMethod() {
		guardMethod = null;
	}

	public void setGuard(Method reflectedGuardmethod) {
		guardMethod = reflectedGuardmethod;
		// Setting a guard always starts a fresh empty waiting queue, dropping any events queued
		// earlier; removing the guard leaves the queue in place.
		eventQueue = new LinkedList<BasicEvent>();
	}
	
	public InternalChannel getSubscribedChannel(){
		return channel;
	}

	public void setSubscribedChannel(InternalChannel channel) {
		this.channel = channel;
	}

	public Queue<BasicEvent> getWaitingEventsQueue() {
		return eventQueue;
	}

	@Override
	public EventHandler clone() {
		return new EventHandlerImpl(handlerMethod, eventType);
	}

	public boolean canBeSubscribedTo(InternalChannel channel) {
		// check if current eventhandler can be subscribed to the channel:
		// at least one event type carried by the channel must be assignable to the handler's event type
		Set<Class<? extends Event>> carriedEventTypes = channel.getEventTypes();
		for(Class<? extends Event> eventType : carriedEventTypes)
			if(this.getParameterEventType().isAssignableFrom(eventType))
				return true;
		return false;
	}
}
