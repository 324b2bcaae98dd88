/*
 * Keeps a name-to-factory map: register stores or replaces a factory by name, findByName and
 * remove throw FactoryDoesNotExistException for unknown names, and getAllFactories exposes the
 * stored factories.
 */
package tbn.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tbn.api.FactoryDoesNotExistException;

public class ComponentFactoryRegistryImpl implements ComponentFactoryRegistry {

	/**
	 * Static, so all instances share one map, and each constructor call replaces it with an empty
	 * one.
	 */
	private static Map<String,InternalFactory> factories = new HashMap<String, InternalFactory>();
	
	public ComponentFactoryRegistryImpl() {
		factories = new HashMap<String, InternalFactory>();
	}

	public void register(String name, InternalFactory factory) {
		factories.put(name, factory);
	}

	public InternalFactory findByName(String name) throws FactoryDoesNotExistException {
		if (factories.containsKey(name))
			return factories.get(name);
		else
			throw new FactoryDoesNotExistException(name);
	}

	public void remove(String name) throws FactoryDoesNotExistException {
		if (factories.containsKey(name))
			factories.remove(name);
		else
			throw new FactoryDoesNotExistException(name);
	}

	/**
	 * Get all factories held by the registry.
	 */
	public Collection<InternalFactory> getAllFactories() {
		// Returns the live values view, so later registrations show up in it.
		return factories.values();
	}
}
