/*
 * Registry contract that maps names to internal factories; lookup and removal declare
 * FactoryDoesNotExistException for unknown names, and register declares no failure.
 */
package tbn.core;

import java.util.Collection;

import tbn.api.FactoryDoesNotExistException;

public interface ComponentFactoryRegistry {
	public void register(String name, InternalFactory factory);
	
	public InternalFactory findByName(String name) throws FactoryDoesNotExistException;
	
	public void remove(String name) throws FactoryDoesNotExistException;
	
	public Collection<InternalFactory> getAllFactories();
}
