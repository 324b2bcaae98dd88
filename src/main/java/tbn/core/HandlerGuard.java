/*
 * Pairs a condition check with a queue of held events.
 */
package tbn.core;

import java.util.Queue;

public interface HandlerGuard {
	public boolean checkCondition();
	
	public Queue<BasicEvent> getQueuedEvents();
}
