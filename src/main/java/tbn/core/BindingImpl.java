/*
 * Holds the component, output event class and channel passed to the constructor and returns them
 * unchanged; no method reassigns them afterwards.
 */
package tbn.core;

import tbn.api.Event;

public class BindingImpl implements Binding {

	private InternalComponent component;
	private Class<? extends Event> eventClass;
	private InternalChannel channel;

	public BindingImpl(InternalComponent component,
			Class<? extends Event> eventClass, InternalChannel channel) {
		this.component = component;
		this.eventClass = eventClass;
		this.channel = channel;
	}

	public InternalChannel getBoundChannel() {
		return channel;
	}

	public InternalComponent getComponent() {
		return component;
	}

	public Class<? extends Event> getOutputEventClass() {
		return eventClass;
	}
}
