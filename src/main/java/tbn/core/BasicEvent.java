/*
 * Wraps an Event with the routing data the core attaches to it: channel, sequence number,
 * priority, an attachment and the source component.
 */
package tbn.core;

import tbn.api.Event;
import tbn.api.Priority;

public class BasicEvent {

	/**
	 * Stays null until setChannel is called; toString reads the channel's name, so a channel must
	 * be set before an event is printed.
	 */
	private InternalChannel channel = null;
	/**
	 * Stays 0 until setSequenceNumber assigns a value.
	 */
	private long seqNum = 0;
	/**
	 * Events never given a priority through setPriority carry NORMAL.
	 */
	private Priority priority = Priority.NORMAL;
	private Object attachment;
	private InternalComponent component;
	private Event event;

	public BasicEvent(Event event) {
		this.event = event;
	}

	public InternalChannel getChannel() {
		return channel;
	}

	public void setChannel(InternalChannel channel) {
		this.channel = channel;
	}

	public long getSequenceNumber() {
		return seqNum;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.seqNum = sequenceNumber;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		return "EVENT TYPE=" + this.getClass().getSimpleName() + ", SEQNUM="
				+ seqNum + ", PRIORITY=" + getPriority().name()
				+ ", FROM CHANNEL=" + getChannel().getName();
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public InternalComponent getSourceComponent() {
		return component;
	}

	public void setSourceComponent(InternalComponent component) {
		this.component = component;
	}

	public Event getEvent() {
		return event;
	}

}
