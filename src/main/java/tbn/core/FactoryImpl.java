package tbn.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import tbn.api.Component;
import tbn.api.ComponentAlreadyExistsException;
import tbn.api.ComponentCannotBeCreatedException;
import tbn.api.Event;
import tbn.api.IllegalArgumentsForHandlerException;
import tbn.api.MalformedComponentNameException;
import tbn.api.NoSuchComponentException;

/**
 * Purpose:
 *	 Factories are generators of components. Each factory keeps the handlers and
 *  reconfiguration methods of its component class and the components it created.
 */
public class FactoryImpl implements InternalFactory {
	/**
	 * Keyed by handler method name; each set gathers the event types declared through
	 * declareHandlersToOutputEvents.
	 */
	protected HashMap<String, Set<Class<? extends Event>>> handlersToOutEvents;
	protected HashMap<String, EventHandler> eventHandlers;
	/**
	 * Only the keys "start", "stop" and "init" are ever stored.
	 */
	protected HashMap<String, Method> reconfigurationMethods;
	/**
	 * Keyed by the bare component name, not the "factory:name" form that checkFormat checks.
	 */
	protected HashMap<String, ComponentImplInfo> components;
	
	/**
	 * Starts at 1, so a class named Counter yields Counter1, then Counter2.
	 */
	protected int primaryKeycounter = 1;
	protected Class<?> componentImplClass;
	private String factoryName;

	public FactoryImpl(String name, Class<?> componentImplClass) {
		this.factoryName = name;
		this.componentImplClass = componentImplClass;
		handlersToOutEvents = new HashMap<String, Set<Class<? extends Event>>>();
		components = new HashMap<String, ComponentImplInfo>();
		eventHandlers = new HashMap<String, EventHandler>();
		reconfigurationMethods = new HashMap<String, Method>();
	}

	/**
	 * Calling this method declares that the given handler of the component may raise events of this type.
	 * 
	 * @param handlerName
	 *            the name of the handler
	 * @param out
	 *            the class of event that the handler may raise
	 */
	protected void declareHandlersToOutputEvents(String handlerName, Class<? extends Event> out) {
		Set<Class<? extends Event>> outEventTypes = handlersToOutEvents.get(handlerName);
		if (outEventTypes == null) {
			outEventTypes = new HashSet<Class<? extends Event>>();
		}
		outEventTypes.add(out);
		// Storing again is needed for a newly made set; for an existing set it replaces the entry
		// with itself. Adding the same type twice leaves one entry.
		handlersToOutEvents.put(handlerName, outEventTypes);
	}

	/***
	 * Creates a component with a generated name made of the simple name of the
	 * component class and a counter.
	 * 
	 * @return An interface to the created component.
	 * @throws ComponentCannotBeCreatedException
	 */
	@Override
	public InternalComponent create() throws ComponentCannotBeCreatedException {

		// Generated names skip checkFormat and pass over names already taken.
		String componentName;
		do {
			componentName = componentImplClass.getSimpleName() + primaryKeycounter++;
		} while (components.containsKey(componentName));
		return createInternal(componentName);
	}

	/***
	 * Creates a component with the given name.
	 * 
	 * @return An interface to the created component.
	 * @throws ComponentAlreadyExistsException
	 * @throws ComponentCannotBeCreatedException
	 * @throws MalformedComponentNameException 
	 */
	@Override
	public InternalComponent create(String name) throws ComponentAlreadyExistsException,
			ComponentCannotBeCreatedException, MalformedComponentNameException {
		// The duplicate check runs on the bare name, before the format check.
		if (components.containsKey(name)) {
			throw new ComponentAlreadyExistsException(name);
		}
		String fullComponentName = factoryName + ":" + name;
		// With factory "net": "a b" fails on whitespace, "x:y" gives three tokens and fails, and
		// an empty name gives only "net" and fails.
		checkFormat(fullComponentName);
		return createInternal(name);
	}

	public InternalComponent createInternal(String componentName) throws ComponentCannotBeCreatedException {

		// The wrapper is built first because the implementation's constructor receives it.
		ComponentImpl component = new ComponentImpl(componentName, this);
		Object componentImpl = null;

		Class<?>[] paramsClasses = new Class[1];
		Object[] params = new Object[1];
		paramsClasses[0] = Component.class;
		params[0] = component;

		try {
			// getConstructor finds only a public constructor whose single parameter is declared
			// exactly as Component.
			Constructor<?> constructor = componentImplClass.getConstructor(paramsClasses);
			componentImpl = constructor.newInstance(params);
			component.setComponentImpl(componentImpl);
		} catch (InstantiationException e) {
			// Each reflection failure is reported only by the exception's simple class name; an
			// error thrown inside the constructor shows as InvocationTargetException. Nothing is
			// registered on failure.
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());

		} catch (IllegalAccessException e) {
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());

		} catch (SecurityException e) {
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());
		} catch (NoSuchMethodException e) {
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());
		} catch (IllegalArgumentException e) {
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());
		} catch (InvocationTargetException e) {
			throw new ComponentCannotBeCreatedException(e.getClass().getSimpleName());
		}

		// The current thread's name is kept as the creator's name.
		String nameOfCreatingComponent = Thread.currentThread().getName();
		ComponentImplInfo info = new ComponentImplInfo(component, nameOfCreatingComponent);
		// put replaces any existing entry of the same name without notice.
		components.put(componentName, info);

		return component;
	}

	@Override
	public void remove(String name) throws NoSuchComponentException, MalformedComponentNameException {
		
		// Any whitespace character anywhere makes the name malformed, checked before lookup; a
		// null name throws NullPointerException.
		if (name.matches("^.*\\s.*$")) {
			throw new MalformedComponentNameException(name);
		}

		if (components.containsKey(name)) {
			components.remove(name);
		} else {
			throw new NoSuchComponentException(name);
		}
	}

	@Override
	public InternalComponent findByName(String name) throws NoSuchComponentException, MalformedComponentNameException {
		// Same whitespace rule and order as remove.
		if (name.matches("^.*\\s.*$")) {
			throw new MalformedComponentNameException(name);
		}

		if (components.containsKey(name)) {
			return components.get(name).componentInstance;
		} else {
			throw new NoSuchComponentException(name);
		}
	}

	/**
	 * Returns the event types that the given handler may raise, or null if
	 * none were declared.
	 * 
	 * @throws tbn.api.NoSuchMethodException
	 *             if there is no handler with this name
	 */
	@Override
	public Set<Class<? extends Event>> getOutputEvents(String handlerName) throws tbn.api.NoSuchMethodException {
		// The handler must have been loaded by loadHandlers; output events declared for any other
		// name are never returned.
		if (!eventHandlers.containsKey(handlerName)) {
			throw new tbn.api.NoSuchMethodException(handlerName);
		}

		if (handlersToOutEvents.containsKey(handlerName)) {
			// Returns the stored set itself, so a caller's changes alter the factory's
			// declarations.
			return handlersToOutEvents.get(handlerName);
		}
		// Default return value
		return null;
	}

	@Override
	public EventHandler getComponentEventHandler(String name) throws tbn.api.NoSuchMethodException {
		if (eventHandlers.containsKey(name)) {
			return eventHandlers.get(name);
		} else {
			throw new tbn.api.NoSuchMethodException(name);
		}
	}

	@Override
	public Method getComponentReconfigurationMethod(String name) throws tbn.api.NoSuchMethodException {
		if (reconfigurationMethods.containsKey(name)) {
			return reconfigurationMethods.get(name);
		} else {
			throw new tbn.api.NoSuchMethodException(name);
		}
	}

	@Override
	public Set<EventHandler> getAllComponentEventHandlers() {
		// A copy, so changing the returned set leaves the registered handlers untouched.
		return new HashSet<EventHandler>(this.eventHandlers.values());
	}

	@Override
	public String getName() {
		return factoryName;
	}

	public class ComponentImplInfo {
		public InternalComponent componentInstance;
		public String nameOfGeneratingComponent;

		public ComponentImplInfo(InternalComponent reference, String nameOfGeneratingComponent) {
			this.componentInstance = reference;
			this.nameOfGeneratingComponent = nameOfGeneratingComponent;
		}
	}

	public void loadHandlers() throws IllegalArgumentsForHandlerException {
		// getMethods lists public methods only, inherited ones included, in no fixed order.
		Method[] methods = this.componentImplClass.getMethods();
		Method method = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];

			// Every public method whose name begins with "handle" must qualify, or the whole load
			// fails; entries stored before the failure stay.
			if (method.getName().matches("^handle.*")) {
				// The name of the method matches the rule so now check the
				// parameters
				// all handlers must receive exactly one parameter
				Class<?>[] params = method.getParameterTypes();
				if (params.length != 1) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				Class<? extends Event> eventType = null;
				try {
					// asSubclass throws ClassCastException unless the parameter type is Event or a
					// subtype.
					eventType = params[0].asSubclass(Event.class);
				} catch (ClassCastException e) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				EventHandler eventHandler = new EventHandlerImpl(method, eventType);
				// Keyed by method name, so among overloaded handle methods the one listed last
				// replaces the others.
				this.eventHandlers.put(method.getName(), eventHandler);

			} else if (method.getName().matches("start")) {
				// start must receive no parameters
				Class<?>[] params = method.getParameterTypes();
				// matches("start") needs the whole name to equal start; any public start overload
				// with parameters fails the load.
				if (params.length != 0) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				this.reconfigurationMethods.put("start", method);
			} else if (method.getName().matches("stop")) {
				// stop must receive no parameters
				Class<?>[] params = method.getParameterTypes();
				if (params.length != 0) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				this.reconfigurationMethods.put("stop", method);
			} else if (method.getName().matches("init")) {
				// init must receive exactly one Object[] parameter
				Class<?>[] params = method.getParameterTypes();
				if (params.length != 1) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				try {
					// Accepts Object[] and any array of a reference type such as String[];
					// primitive arrays like int[] fail.
					params[0].asSubclass(Object[].class);
				} catch (ClassCastException e) {
					throw new IllegalArgumentsForHandlerException(method.getName());
				}
				this.reconfigurationMethods.put("init", method);
			}
		}
	}

	private String checkFormat(String name) throws MalformedComponentNameException {

		// StringTokenizer drops empty tokens, so "net::a" still counts two tokens and passes.
		StringTokenizer st = new StringTokenizer(name, ":");

		// A factory name containing ':' adds tokens, so every create(String) on such a factory
		// fails here.
		if (st.countTokens() != 2) {
			throw new MalformedComponentNameException(name);
		}

		String factoryName = st.nextToken();
		if (!factoryName.equals(this.factoryName)) {
			throw new MalformedComponentNameException(name);
		}

		String componentName = st.nextToken();
		if (componentName.matches("^.*\\s.*$")) {
			throw new MalformedComponentNameException(name);
		}

		return componentName;

	}

	public Collection<ComponentImplInfo> getAllComponents() {
		// A live view backed by the map; later creations and removals show through it.
		return this.components.values();
	}

	@Override
	public Class<?> getComponentClass() {
		return this.componentImplClass;
	}

}
