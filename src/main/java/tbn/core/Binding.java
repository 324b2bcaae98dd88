/*
 * Read-only link from a component's output event class to the channel it is bound to.
 */
package tbn.core;

import tbn.api.Event;

public interface Binding {

	public InternalComponent getComponent();
	
	public Class<? extends Event> getOutputEventClass();
	
	public InternalChannel getBoundChannel();

}
