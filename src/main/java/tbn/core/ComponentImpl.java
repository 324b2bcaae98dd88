/*
 * Wraps a user component object with runtime bookkeeping: handler subscriptions to channels,
 * output event bindings to channels, and a stopped/running lifecycle driven by reflective start,
 * stop and init methods looked up through the factory. subscribe clones the factory's handler,
 * links the clone to the channel and records it by method name; if the channel refuses, both steps
 * are undone. Raised events are wrapped as BasicEvent with a priority. When the calling thread's
 * context flag is false they are routed to a channel and handed to the shared Executor; otherwise
 * they wait in raisedEvents. stop requires every subscribed channel to be stopped first, and
 * destroy requires the component to be stopped.
 */
package tbn.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import tbn.api.BadInitiliazationParameterException;
import tbn.api.Channel;
import tbn.api.ChannelDoesNotExistException;
import tbn.api.ChannelNotStoppedException;
import tbn.api.ComponentCannotBeStoppedException;
import tbn.api.ComponentNotStoppedException;
import tbn.api.Event;
import tbn.api.HandlerAlreadySubscribedException;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalReconfigurationOperationException;
import tbn.api.MalformedComponentNameException;
import tbn.api.NoSuchComponentException;
import tbn.api.NoSuchMethodException;
import tbn.api.OutputEventAlreadyBoundToChannelException;
import tbn.api.OutputEventNotBoundToChannelException;
import tbn.api.Priority;

public class ComponentImpl implements InternalComponent{
	//********************************
	//			Fields
	//********************************
	/**
	 * Logger.
	 */
	private static Logger log = Logger.getLogger(ComponentImpl.class);
	
	/**
	 * States whether the component is running or not.
	 */
	protected boolean running = false;
	
	/**
	 * List of raised events. When a component raises events in its handler, these events are stored here
	 * instead of being scheduled immediately.
	 */
	protected List<BasicEvent> raisedEvents = null;
	
	/**
	 * Channels used for publishing events.
	 */
	protected HashMap<Class<? extends Event>, InternalChannel> outEventsToChannels;

	/**
	 * Channel registry.
	 */
	private ChannelRegistry channelRegistry;
	
	/**
	 * Set of event handlers the component has subscribed to.
	 */
	private Map<String, EventHandler> subscribedHandlers;
	
	/**
	 * Name of the component.
	 * Pattern is formatted like factoryName:componentInstanceName 
	 */
	protected String name;

	/**
	 * The user object that reflective start, stop, init and guard lookups act on; it is null until
	 * setComponentImpl is called, so those calls must come after it.
	 */
	private Object componentImpl;

	/**
	 * Per-thread flag read by every public raiseEvent: false, the initial value, schedules the
	 * event at once; true buffers it in raisedEvents.
	 */
	private ThreadLocal<Boolean> context;

	protected InternalFactory factory;
	
	/**
	 * Stays null until the first guarded subscribe creates it; later guarded subscribes keep it.
	 */
	private Set<EventHandler> waitingHandlers;

	/**
	 * ExecutorImpl.doExecute appends a Work here for each subscription an event reaches, just
	 * before submitting that Work to the pool.
	 */
	private Queue<Work> worksQueue;
	
	/**
	 * Handler names that passed the factory lookup in required; it is a list, so duplicates are
	 * kept.
	 */
	private Collection<String> requiredHandlers;

	/**
	 * Taken from the SystemImpl singleton when the instance is created, so that singleton must
	 * already hold its executor before any component is built.
	 */
	private Executor executor = SystemImpl.getInstance().getExecutor();
	//********************************
	//			Constructor
	//********************************
	public ComponentImpl(String componentName, InternalFactory factory) {
		outEventsToChannels = new HashMap<Class<? extends Event>, InternalChannel>();
		channelRegistry = SystemImpl.getInstance().getChannelregistry();
		raisedEvents = new LinkedList<BasicEvent>();
		subscribedHandlers = new HashMap<String, EventHandler>();
		this.requiredHandlers = new LinkedList<String>();
		// For factory name Net and componentName a this gives Net:a; getSimpleName splits at the
		// first colon to get back a.
		this.name = factory.getName() + ":" + componentName;
		this.factory = factory;
		worksQueue = new LinkedBlockingQueue<Work>();
		// Each thread starts with false, so a thread that never sets the flag schedules its events
		// immediately.
		context = new ThreadLocal<Boolean>(){
			@Override
			protected synchronized Boolean initialValue() {
				return false;
			}
		};
	}
	
	//********************************
	//			Interface Methods
	//********************************
	public void subscribe(String channelName, String method)
			throws ChannelDoesNotExistException, NoSuchMethodException,
			IllegalReconfigurationOperationException, HandlerAlreadySubscribedException {
		InternalChannel channel = channelRegistry.getByName(channelName);
		// getting cloned instance of eventhandler
		EventHandler eventHandler = factory.getComponentEventHandler(method).clone();
		// The channel is accepted only if at least one event type it carries is assignable to the
		// handler's parameter type.
		if(!eventHandler.canBeSubscribedTo(channel))
			throw new NoSuchMethodException("Handler="+method+" for channel="+channel.getName()+"");

		// The map is keyed by method name, so per component a handler method can be subscribed on
		// only one channel at a time.
		if(subscribedHandlers.containsKey(method)){
			throw new HandlerAlreadySubscribedException(method);
		}
		// Set before channel.subscribe so the handler already knows its channel; the catch below
		// undoes this and the map entry.
		eventHandler.setSubscribedChannel(channel);
		subscribedHandlers.put(method, eventHandler);
		try {
			channel.subscribe(this, eventHandler);
		} catch (IllegalReconfigurationOperationException e) {
			subscribedHandlers.remove(method);
			eventHandler.setSubscribedChannel(null);
			throw e;
		}
	}

	public void unsubscribe(String channelName, String method)
			throws ChannelDoesNotExistException, NoSuchMethodException,
			IllegalReconfigurationOperationException, HandlerNotSubscribedException {
		// Only the handler name is checked here; the channel is then looked up by name and may
		// throw ChannelDoesNotExistException before anything changes.
		if(!subscribedHandlers.containsKey(method))
			throw new HandlerNotSubscribedException(method);
		InternalChannel channel = channelRegistry.getByName(channelName);
		EventHandler eventHandler = subscribedHandlers.get(method);
		// The channel is updated first: if it throws, the link and the map entry remain, and the
		// handler is still recorded as subscribed.
		channel.unsubscribe(this, eventHandler);
		eventHandler.setSubscribedChannel(null);
		subscribedHandlers.remove(method);
	}

	/**
	 * Used for removing a guard method from eventHandler.
	 * @param handlerMethod
	 * @throws NoSuchMethodException
	 * @throws IllegalReconfigurationOperationException
	 * @throws HandlerNotSubscribedException
	 */
	public void removeGuard(String handlerMethod) throws NoSuchMethodException, IllegalReconfigurationOperationException,
														 HandlerNotSubscribedException {
		if(!subscribedHandlers.containsKey(handlerMethod))
			throw new HandlerNotSubscribedException(handlerMethod);
		EventHandler eventHandler = subscribedHandlers.get(handlerMethod);
		InternalChannel channel = eventHandler.getSubscribedChannel();
		// Clears the guard on every subscription whose component is this same instance and whose
		// handler has this name.
		for(Subscription subscription : channel.getSubscriptions()){
			if(subscription.getComponent()==this && subscription.getEventHandler().getName().equals(handlerMethod)){
				subscription.getEventHandler().removeGuardMethod();
			}
		}
	}
	
	public void subscribe(String channelName, String handlerMethod,
			String guardMethod) throws ChannelDoesNotExistException,
			NoSuchMethodException, IllegalReconfigurationOperationException,
			HandlerAlreadySubscribedException {
		InternalChannel channel = channelRegistry.getByName(channelName);
		// getting cloned instance of eventhandler
		EventHandler eventHandler = factory.getComponentEventHandler(handlerMethod).clone();
		if(eventHandler.canBeSubscribedTo(channel)){
			if(subscribedHandlers.containsKey(handlerMethod)){
				throw new HandlerAlreadySubscribedException(handlerMethod);
			}
			// the guard must be a public no-argument method returning boolean
			Method reflectedGuardmethod = null;
			try{
				Class<?>[] par = new Class[0];
				// getMethod with no parameter types finds only a public no-argument method,
				// inherited ones included; componentImpl must already be set.
				reflectedGuardmethod = componentImpl.getClass().getMethod(guardMethod,par);
				// Compares with the primitive boolean class, so a guard returning Boolean is
				// rejected.
				if(!reflectedGuardmethod.getReturnType().equals(boolean.class)){
					throw new NoSuchMethodException(guardMethod);
				}
			}catch (SecurityException e) {
				// A security refusal is reported as a missing handler for this channel rather than
				// as a missing guard.
				throw new NoSuchMethodException("Handler="+handlerMethod+" for channel="+channel.getName()+"");
			} catch (java.lang.NoSuchMethodException e) {
				throw new NoSuchMethodException(guardMethod);
			}
			
			eventHandler.setSubscribedChannel(channel);
			// In EventHandlerImpl, setGuard also creates the waiting-events queue, which stays
			// null for unguarded handlers.
			eventHandler.setGuard(reflectedGuardmethod);
			if(waitingHandlers==null)
				waitingHandlers = new HashSet<EventHandler>();
			subscribedHandlers.put(handlerMethod, eventHandler);
			// As in the unguarded subscribe, a refusal from the channel rolls back the map entry
			// and channel link.
			try {
				channel.subscribe(this, eventHandler);
			} catch (IllegalReconfigurationOperationException e) {
				subscribedHandlers.remove(handlerMethod);
				eventHandler.setSubscribedChannel(null);
				throw e;
			}
		}else{
			throw new NoSuchMethodException("Handler="+handlerMethod+" for channel="+channel.getName()+" does not exist");
		}
	}

	public Collection<EventHandler> getSubscribedHandlers() {
		return subscribedHandlers.values();
	}
	
	public void raiseEvent(Event event) {
		Boolean handler = context.get();
		// Default priority is NORMAL and no channel is preset, so the binding for the event's
		// class decides where it goes.
		BasicEvent basicEvent = new BasicEvent(event);
		basicEvent.setPriority(Priority.NORMAL);
		// The context flag is negated: outside a handler (false) the event is scheduled now;
		// inside one (true) it is buffered.
		raiseEvent(basicEvent,!handler);
	}

	public void raiseEvent(Event event, Priority priority) {
		Boolean handler = context.get();
		BasicEvent basicEvent = new BasicEvent(event);
		basicEvent.setPriority(priority);
		raiseEvent(basicEvent,!handler);
	}

	public void raiseEventInChannel(Event event, Channel channel) {
		Boolean handler = context.get();
		BasicEvent basicEvent = new BasicEvent(event);
		basicEvent.setPriority(Priority.NORMAL);
		// The cast requires the given Channel to be an InternalChannel; a preset channel skips the
		// binding lookup later.
		basicEvent.setChannel((InternalChannel) channel);
		raiseEvent(basicEvent,!handler);
	}

	public void raiseEventInChannel(Event event, Channel channel, Priority priority) {
		Boolean handler  = context.get();
		BasicEvent basicEvent = new BasicEvent(event);
		basicEvent.setChannel((InternalChannel) channel);
		basicEvent.setPriority(priority);
		raiseEvent(basicEvent, !handler);
	}
		
	//********************************
	//			Methods
	//********************************
	
	/**
	 * If not inside a handler, schedules the event.
	 * Else registers the event in the list of raised events.
	 * @param basicEvent
	 * @param scheduleImmediately
	 */
	private void raiseEvent(BasicEvent basicEvent, boolean scheduleImmediately){
		Event event = basicEvent.getEvent();
		log.debug("Event "+event.getClass().getSimpleName()+" raised");
		if (scheduleImmediately){
			InternalChannel channel = basicEvent.getChannel();
			if (channel==null){
				// Falls back to the output binding; an event with neither a preset channel nor a
				// binding is logged and dropped.
				if((channel = getBoundChannel(event.getClass()))==null){
					log.warn("Event "+event.getClass().getSimpleName()+" has no subscriptions");
					return;
				}
				// Stored on the event so the executor reads the same channel that was resolved
				// here.
				basicEvent.setChannel(channel);
			}
			executor.execute(basicEvent);
		}
		else raisedEvents.add(basicEvent);
	}

	/**
	 * Returns the live list, not a copy, so callers see and change the same buffer that
	 * handler-time raises fill.
	 */
	public List<BasicEvent> getRaisedEvents() {
		return raisedEvents;
	}

	public String getName() {
		return name;
	}

	public void bindOutputEvent(Class<? extends Event> event, String channelName) throws ChannelDoesNotExistException, OutputEventAlreadyBoundToChannelException {
		InternalChannel channel = channelRegistry.getByName(channelName);
		// One channel per event class; a second bind for the same class throws and leaves the
		// first binding in place.
		if(!outEventsToChannels.containsKey(event)){
			outEventsToChannels.put(event, channel);
			((ChannelImpl)channel).addBinding(this);
		}else{
			throw new OutputEventAlreadyBoundToChannelException(event.getCanonicalName());
		}
	}

	public void unbindOutputEvent(Class<? extends Event> event)throws OutputEventNotBoundToChannelException {
		if(outEventsToChannels.containsKey(event)){
			// remove returns the bound channel, which is cast to ChannelImpl so this component's
			// binding can be dropped there.
			ChannelImpl channel = (ChannelImpl) outEventsToChannels.remove(event);
			channel.removeBinding(this);
		}else{
			throw new OutputEventNotBoundToChannelException(event.getSimpleName());
		}
	}
	
	public void destroy() throws ComponentNotStoppedException {
		// Only a stopped component can be destroyed. The factory removes it by the part of the
		// name after the factory name, and lookup failures are only printed.
		if(!running){
			// removing from factory
			try {
				factory.remove(getSimpleName());
			} catch (NoSuchComponentException e) {
				e.printStackTrace();
			} catch (MalformedComponentNameException e) {
				e.printStackTrace();
			}
		}
		else throw new ComponentNotStoppedException(getName());
	}
	
	public boolean isRunning(){
		return running;
	}
	
	/**
	 * Invokes <code>start</code> method
	 */
	public void start(){
		Method start;
		try {
			start = factory.getComponentReconfigurationMethod("start");
			// A missing start method is tolerated silently; a start method that throws leaves the
			// component stopped.
			start.invoke(componentImpl);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
			// Argument or access failures are printed and fall through, so running still becomes
			// true.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return;
		}

		running = true;
	}
	
	public void stop() throws ChannelNotStoppedException {
		InternalChannel channel;
		
		// Every subscribed channel must be stopped before the component; the first running one
		// aborts the call with nothing changed.
		for (String handlerName : subscribedHandlers.keySet()) {
			channel = subscribedHandlers.get(handlerName).getSubscribedChannel();
			if (channel.isRunning())
				throw new ChannelNotStoppedException(channel.getName());
		}
		
		Method stop;
		try {
			stop = factory.getComponentReconfigurationMethod("stop");
			// A missing stop method is skipped, and the component is still marked stopped.
			stop.invoke(componentImpl);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// A stop method that throws leaves running true and is reported as
			// ComponentCannotBeStoppedException carrying the cause.
			throw new ComponentCannotBeStoppedException(getName()+": "+e.getCause());
		}
		
		running = false;
	}

	public Set<EventHandler> getWaitingHandlers() {
		return waitingHandlers;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public void init(Object[] params) {
		Method init;
		try {
			init = factory.getComponentReconfigurationMethod("init");
			// params is wrapped in a one-element array so invoke passes the whole array as the
			// single argument instead of spreading it; init must therefore accept one Object[]
			// parameter.
			init.invoke(componentImpl,new Object[]{params});
		} catch (NoSuchMethodException e) {
			//if method not implemented, skip current reconfiguration and continue
		} catch (IllegalArgumentException e) {
			// Raised when the argument does not fit the init method, for example an init declared
			// with no parameters.
			throw new BadInitiliazationParameterException(getName()+": "+e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			throw new BadInitiliazationParameterException(getName()+": "+e.getCause());
		}
	}

	public Collection<InternalChannel> getOutputChannels() {
		return outEventsToChannels.values();
	}

	public EventHandler getSubscribedHandler(String name) throws HandlerNotSubscribedException {
		if(subscribedHandlers.containsKey(name)){
			return subscribedHandlers.get(name);
		}else{
			throw new HandlerNotSubscribedException(name);
		}
	}

	/*
	 * Returns the part of the name after the factory name.
	 */
	public String getSimpleName(){
		// With no colon, indexOf gives -1 and the whole name is returned; for Net:a, pos is 3 and
		// the result is a.
		int pos = name.indexOf(':');
		return name.substring(pos+1);
	}

	public String getFactoryName() {
		return factory.getName();
	}

	public InternalChannel getBoundChannel(Class<? extends Event> eventClass) {
		InternalChannel channel = null;
		// Tries the exact class, then only its direct superclass: with Ping bound, a subclass
		// FastPing finds it, but a subclass of FastPing does not.
		if((channel = outEventsToChannels.get(eventClass))==null){
			channel = outEventsToChannels.get(eventClass.getSuperclass());
		}
		return channel;
	}

	public Set<Binding> getBindings() {
		Set<Binding> bindings = new HashSet<Binding>();
		for(Class<? extends Event> eventClass : outEventsToChannels.keySet()){
			// Builds fresh BindingImpl objects from the current map on each call.
			bindings.add(new BindingImpl(this, eventClass, outEventsToChannels.get(eventClass)));
		}
		return bindings;
	}

	public Set<Subscription> getSubscriptions() {
		Set<Subscription> subscriptions = new HashSet<Subscription>();
		for(EventHandler handler : subscribedHandlers.values()){
			// Collects, from each handler's channel, the subscriptions recorded under this
			// component's full name; a channel shared by several handlers is queried once per
			// handler.
			subscriptions.addAll(handler.getSubscribedChannel().getSubscriptions(getName()));
		}
		return subscriptions;
	}

	public void required(String eventHandlerName) throws NoSuchMethodException {
		// Called only to throw NoSuchMethodException for an unknown handler before the name is
		// recorded.
		factory.getComponentEventHandler(eventHandlerName);
		requiredHandlers.add(eventHandlerName);
	}

	public void setComponentImpl(Object componentImpl) {
		this.componentImpl = componentImpl;
	}

	public Object getComponentImpl() {
		return componentImpl;
	}

	public ThreadLocal<Boolean> getContext() {
		return context;
	}

	public Queue<Work> getWorksQueue() {
		return worksQueue;
	}

	/**
	 * Return the channel the handler is subscribed to
	 * @param name name of the subscribed handler
	 * @return the channel subscribed to
	 * @throws HandlerNotSubscribedException if no channel corresponds to the handler name.
	 */
	public InternalChannel getChannelForSubscribedHandler(String name)
			throws HandlerNotSubscribedException {
		return getSubscribedHandler(name).getSubscribedChannel();
	}
	
}
