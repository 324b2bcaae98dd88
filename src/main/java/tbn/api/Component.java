/*
 * Contract for a named component made by a factory, which wires its handler methods to channels by
 * name. Handlers are subscribed to a channel, optionally with a guard method, and later
 * unsubscribed. Output event classes are bound to a named channel and unbound again. Events are
 * raised with an optional target channel and Priority.
 */
package tbn.api;

public interface Component {
	
	public void init(Object[] args) throws BadInitiliazationParameterException;

	public void subscribe(String channelName, String handlerName)
			throws ChannelDoesNotExistException, NoSuchMethodException,
			IllegalReconfigurationOperationException, HandlerAlreadySubscribedException;

	public void subscribe(String channelName, String handlerName,
			String guardMethod) throws ChannelDoesNotExistException, NoSuchMethodException,
			IllegalReconfigurationOperationException, HandlerAlreadySubscribedException;
	/**
	 * Fails with HandlerNotSubscribedException when the handler is not subscribed at all or not to
	 * that channel.
	 */
	public void unsubscribe(String channelName, String handlerName) throws ChannelDoesNotExistException, NoSuchMethodException, IllegalReconfigurationOperationException, HandlerNotSubscribedException;
	
	public Channel getChannelForSubscribedHandler(String handlerName) throws HandlerNotSubscribedException, NoSuchMethodException;

	public void bindOutputEvent(Class<? extends Event> eventClass,
			String channelName) throws ChannelDoesNotExistException,
			OutputEventAlreadyBoundToChannelException;

	/**
	 * Unbinding takes only the class, which matches bindOutputEvent rejecting a class that is
	 * already bound.
	 */
	public void unbindOutputEvent(Class<? extends Event> eventClass)
			throws OutputEventNotBoundToChannelException;

	public void start();

	public void stop() throws ChannelNotStoppedException;

	public boolean isRunning();

	public String getName();

	public String getFactoryName();

	public String getSimpleName();
	
	public void raiseEvent(Event event);
	public void raiseEventInChannel(Event event, Channel channel);
	public void raiseEvent(Event event, Priority priority);	
	public void raiseEventInChannel(Event event, Channel channel, Priority priority);
}
