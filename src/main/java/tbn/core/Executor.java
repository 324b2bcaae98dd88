/*
 * Routes raised events to their channels and runs the resulting Work.
 */
package tbn.core;

public interface Executor {
	
	public abstract void execute(Work work);
	
	public abstract void execute(BasicEvent event);

	public abstract void doExecute(BasicEvent event, InternalChannel channel);
}
