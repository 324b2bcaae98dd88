/*
 * Delivers one event to one handler of one component, run on the shared executor. run waits on the
 * component's monitor until this work heads the component's works queue, so a component handles
 * its events one at a time in queue order. executeWork checks the handler's guard, parks the event
 * if the guard fails, and otherwise invokes the handler and then retries parked events whose
 * guards now pass. It then routes each event the component raised, queuing it on a stopped channel
 * or creating and queuing a new Work for each subscriber.
 */
package tbn.core;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import tbn.api.Priority;

public class Work implements Runnable, Prioritizable {

	private static Logger log = Logger.getLogger(Work.class);
	

	private BasicEvent basicEvent;
	private EventHandler eventHandler;

	private ComponentImpl component;
	private Executor executor;

	public Work(BasicEvent basicEvent, InternalComponent component,
			EventHandler eventHandler) {
		// The executor is taken from the singleton when the work is created.
		this.executor = SystemImpl.getInstance().getExecutor();
		this.basicEvent = basicEvent;
		this.component = (ComponentImpl) component;
		this.eventHandler = eventHandler;
	}

	public void run() {
		// Names the pool thread after the component.
		Thread.currentThread().setName(component.getName());
		// executes an handler if is the top of the components queue
		synchronized (this.component) {
				// A Work must be in its component's works queue before it runs, as done when works
				// are created below; otherwise this loop never finds itself at the head and keeps
				// waiting.
				Work topWork = component.getWorksQueue().peek();
				while (this !=  topWork) {
					try {
						// wait releases the component lock so the running work can finish, and its
						// notifyAll wakes every waiter to re-check the head.
						component.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// After an interrupt the thread goes back to waiting without re-reading
						// the head.
						continue;
					}
					topWork = component.getWorksQueue().peek();
				}
				// Removed before executing, so the next queued work is already the head when
				// notifyAll wakes the waiters.
				component.getWorksQueue().remove(this);
			//Increments the counter of work running on the channel
			basicEvent.getChannel().getWorkRunningCounter().incrementAndGet();
			executeWork();
			// The counter and workFinished refer to the channel of the delivered event and cover
			// the handler plus the routing of raised events.
			basicEvent.getChannel().getWorkRunningCounter().decrementAndGet();
			basicEvent.getChannel().workFinished();
			component.notifyAll();
		}
	}

	private void executeWork() {
		
		try {
			// sets that the component is executing an event handler
			component.getContext().set(true);
			
			if (eventHandler.hasGuard()) {
				Object[] par = {};
				// checks if the guard allows the event handler to be executed
				log.debug("Invoking guard method " + basicEvent.getEvent());
				Boolean allowed = (Boolean) eventHandler.getGuardMethod()
						.invoke(component.getComponentImpl(), par);

				// On a false guard the event is parked and the handler marked waiting; the early
				// return still runs the finally block but skips routing raised events.
				if (!allowed) {
					// guard doesn't allow the event
					log.debug("Queueing event " + basicEvent
							+ " guard condtion not met");
					eventHandler.getWaitingEventsQueue().add(basicEvent);
					component.getWaitingHandlers().add(eventHandler);
					return;
				}
			}
			log.debug("Executing event handler " + eventHandler.getName());
			// executes the handler		
			try {
				// A mismatched event type is only logged, and processing goes on to the
				// waiting-handler retry.
				eventHandler.getReflectedHandler().invoke(
						component.getComponentImpl(), basicEvent.getEvent());
			} catch (IllegalArgumentException e) {
				log.error("Illegal Argument "+basicEvent.getEvent().getClass() + " for handler: "
						+ eventHandler.getName() + "("+eventHandler.getParameterEventType()+")");
			}
		
			log.debug("Executed event handler " + eventHandler.getName());
			
			// executes the queued events related to handlers that had the guard
			// condition not true
			boolean repeat = true;
			// Sweeps repeat while the previous sweep ran some parked event, since one handler may
			// change state another guard checks; e.g. parked A and B: sweep one runs B, making A's
			// guard true, sweep two runs A and empties the set.
			Set<EventHandler> currentWaitingEventHandlers = component
					.getWaitingHandlers();
			if (currentWaitingEventHandlers != null) {
				
				log.debug("Waiting handlers");
				boolean executed = false;
				Set<EventHandler> executedHandlers = new HashSet<EventHandler>();
				Object[] par = {};
				while (!currentWaitingEventHandlers.isEmpty() && repeat) {
					executed = false;
					executedHandlers.clear();
					
					// iterating all the eventHandlers that are waiting
					for (EventHandler eventHandler : currentWaitingEventHandlers) {
						log.debug("Iterating over waiting handlers");
						// iterating all the events waiting related to each
						// eventHandler
						
						Iterator<BasicEvent> iterator = eventHandler
								.getWaitingEventsQueue().iterator();
						while (iterator.hasNext()) {
							BasicEvent event = iterator.next();
							
							// The guard is evaluated again before each parked event, because the
							// previous event may have changed it.
							Boolean allowedEvent = (Boolean) eventHandler
									.getGuardMethod().invoke(
											component.getComponentImpl(), par);
							if (allowedEvent) {
								// guard condition is verified the event can be
								// dequeued
								eventHandler.getReflectedHandler().invoke(
										component.getComponentImpl(),
										event.getEvent());
								executed = true;
								iterator.remove();
							}
						}
						
						if (eventHandler.getWaitingEventsQueue().isEmpty())
							executedHandlers.add(eventHandler);
					}
					// Handlers with empty queues are removed after the loop, not while iterating
					// the set.
					currentWaitingEventHandlers.removeAll(executedHandlers);
					// try to execute all again only if one of the handlers was
					// executed
					if (!executed)
						repeat = false;
				}
			}
		} catch (IllegalArgumentException e) {
			// Reflection failures are printed; the flag is still reset and raised events are still
			// routed.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			// sets that the component is idle
			component.getContext().set(false);
		}
		InternalChannel channel;
		
		// The list is cleared only after every event has been routed or dropped.
		List<BasicEvent> raisedEvents =  component.getRaisedEvents();

		for (BasicEvent raisedEvent : raisedEvents) {

			channel = null;
			
			// An event with no channel takes the channel the component bound for its class; with
			// no binding it is logged and dropped.
			if (raisedEvent.getChannel() == null) {
				
				if ((channel = component.getBoundChannel(raisedEvent.getEvent()
								.getClass())) != null) {
					log.debug("SET CHANNEL " + channel.getName() + " FOR EVENT="
							+ raisedEvent.getClass().getSimpleName());
					raisedEvent.setChannel(channel);
				} else {
					log.warn("No channels associated with event="
							+ raisedEvent.getClass() + " risen from component="
							+ component.getName());
				}
			} else {
				channel = raisedEvent.getChannel();
				log.debug("Event has already channel: "
						+ raisedEvent.getChannel().getName());
			}

			raisedEvent.setSourceComponent(this.component);

			// events without a channel cannot be delivered
			if (channel == null)
				continue;

			// Locking the channel keeps the running check and the delivery together; a stopped
			// channel holds the event in its own queue.
			synchronized (channel) {
				if (!channel.isRunning()) {
					log.debug("Channel " + channel.getName()
							+ " stopped, queuing event="
							+ raisedEvent.getClass().getSimpleName());
					channel.enqueue(raisedEvent);
				} else
				for (Subscription subscription : channel
						.getSubscriptions(raisedEvent.getEvent().getClass())) {
					InternalComponent componentLocal = subscription.getComponent();
					Work work = new Work(raisedEvent, componentLocal,
							subscription.getEventHandler());
					// Queued before submission so the new work's run loop finds itself in the
					// queue.
					componentLocal.getWorksQueue().add(work);
					executor.execute(work);
				}
			}
		
		}
		//Raised events dests sent-> clear
		raisedEvents.clear();
 	}

	@Override
	public String toString() {
		return "Component=" + component + ", Handler=" + eventHandler.getName()
				+ ", Event=" + basicEvent.getEvent();
	}

	/**
	 * A work has the priority of the event it delivers.
	 */
	public Priority getPriority() {
		return basicEvent.getPriority();
	}
}
