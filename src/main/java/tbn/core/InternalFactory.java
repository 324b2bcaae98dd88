/*
 * Gives core code the reflection data a factory keeps for its component class, and records of the
 * components it created.
 */
package tbn.core;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

import tbn.api.Event;
import tbn.api.Factory;

public interface InternalFactory extends Factory {

	/**
	 * FactoryImpl returns null, not an empty set, for a known handler that declared no output
	 * events.
	 */
	public Set<Class<? extends Event>> getOutputEvents(String handlerName) throws tbn.api.NoSuchMethodException;

	public EventHandler getComponentEventHandler(String name) throws tbn.api.NoSuchMethodException;

	public Method getComponentReconfigurationMethod(String name) throws tbn.api.NoSuchMethodException;

	public Set<EventHandler> getAllComponentEventHandlers();

	public Class<?> getComponentClass();
	
	public Collection<FactoryImpl.ComponentImplInfo> getAllComponents();

}
