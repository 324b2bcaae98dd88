/*
 * Delivers events in three ways. A BasicEvent without a channel is logged and dropped. One for a
 * stopped channel is enqueued on that channel. One for a running channel becomes one Work per
 * matching subscription, added to the subscriber's works queue and submitted to a two-thread pool.
 * The channel's monitor is held across the running check and the enqueue or dispatch.
 */
package tbn.core;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Execute the works produced by the system
 *
 */
public class ExecutorImpl implements Executor{
	private static Logger log = Logger.getLogger(ExecutorImpl.class);
	/**
	 * Core and maximum sizes are equal, so the pool stays at two threads and the zero keep-alive
	 * never retires any of them.
	 */
	private static final int CORE_SIZE = 2;
	private static final int MAX_POOL_SIZE = 2;
	private static final long KEEP_ALIVE_TIME = 0;
	
	//Threadpool
	private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new FairPriorityBlockingQueue());
	
	
	public void execute(Work work){
		threadPool.execute(work);
	}
		
	public void execute(BasicEvent event) {
		InternalChannel channel = event.getChannel();
		if (channel==null){
			log.warn("Event "+event.getEvent().getClass().getSimpleName()+" has no subscriptions");
			return;
		}
		synchronized(channel){
			if (!channel.isRunning()) {
				/*
				 *  Channel is stopped, queue the event
				 */
				log.debug("Channel "+channel.getName()+" stopped, queuing event="+event.getEvent().getClass().getSimpleName());
				channel.enqueue(event);
			}
			else {
				doExecute(event, channel);
			}
		}

	}
	
	public void doExecute(BasicEvent event, InternalChannel channel) {
		for(Subscription subscription : channel.getSubscriptions(event.getEvent().getClass())){
			InternalComponent componentLocal = subscription.getComponent();
			Work work = new Work(event,componentLocal,subscription.getEventHandler());
			componentLocal.getWorksQueue().add(work);
			execute(work);
		}
	}
}
