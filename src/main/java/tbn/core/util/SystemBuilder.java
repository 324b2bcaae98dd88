/*
 * Assembles a running system step by step from plain string names, working on the shared
 * SystemImpl instance and its channel registry. Callers create factories, then components from
 * those factories, optionally initialised from an init stream. They also create channels, register
 * event types on channels, bind component output events to channels, subscribe handlers, and
 * finally start channels and components. Each checked failure from the core is rethrown as
 * SystemBuildFailedException, so a caller handles one error type. Lookups are by name, so anything
 * referenced must already have been created by an earlier call.
 */
package tbn.core.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import tbn.api.ChannelAlreadyExistsException;
import tbn.api.ChannelDoesNotExistException;
import tbn.api.ChannelHasNoSubscriptionsException;
import tbn.api.Component;
import tbn.api.ComponentAlreadyExistsException;
import tbn.api.ComponentCannotBeCreatedException;
import tbn.api.ComponentNotStartedException;
import tbn.api.Event;
import tbn.api.FactoryCannotBeInstantiatedException;
import tbn.api.FactoryDoesNotExistException;
import tbn.api.HandlerAlreadySubscribedException;
import tbn.api.HandlerNotSubscribedException;
import tbn.api.IllegalArgumentsForHandlerException;
import tbn.api.IllegalReconfigurationOperationException;
import tbn.api.MalformedComponentNameException;
import tbn.api.NoSuchComponentException;
import tbn.api.OutputEventAlreadyBoundToChannelException;
import tbn.api.SystemBuildFailedException;
import tbn.core.ChannelRegistry;
import tbn.core.EventHandler;
import tbn.core.InternalChannel;
import tbn.core.InternalComponent;
import tbn.core.InternalFactory;
import tbn.core.SystemImpl;

public class SystemBuilder {

	private static Logger log = Logger.getLogger(SystemBuilder.class);

	/**
	 * Both fields are taken from SystemImpl.getInstance() in the constructor, so every builder
	 * works on the same system and the same channel registry.
	 */
	private SystemImpl system;
	private ChannelRegistry channelRegistry;

	public SystemBuilder() {
		this.system = SystemImpl.getInstance();
		this.channelRegistry = system.getChannelregistry();
	}

	/**
	 * Looks the channel up by name and starts it. The start can fail with
	 * ChannelHasNoSubscriptionsException or ComponentNotStartedException, so subscriptions and
	 * component starts belong before this call.
	 */
	public void startChannel(String name)
			throws SystemBuildFailedException {
		InternalChannel channel;
		try {
			channel = channelRegistry.getByName(name);
			// avvio canali
			channel.start();

			log.info("Channel " + channel.getName() + "  started");

		} catch (ChannelDoesNotExistException e) {
			throw new SystemBuildFailedException(e);
		} catch (ChannelHasNoSubscriptionsException e) {
			throw new SystemBuildFailedException(e);
		} catch (ComponentNotStartedException e) {
			throw new SystemBuildFailedException(e);
		}

	}

	/**
	 * Resolves the component through the system and starts it; a name that is malformed or unknown
	 * is wrapped as a build failure.
	 */
	public void startComponent(String name) throws SystemBuildFailedException {
		Component component = null;
		try {
			// avvio componenti
			component = system.findComponent(name);
			component.start();

			log.info("Component " + component.getName() + "  started");
		} catch (NoSuchComponentException e) {
			throw new SystemBuildFailedException(e);
		} catch (MalformedComponentNameException e) {
			throw new SystemBuildFailedException(e);
		}
	}

	public void createSubscription(String componentName, String channelName,
			String handlerName, String guardHandler)
			throws SystemBuildFailedException {
		EventHandler eventHandler = null;

		// creazione delle sottoscrizioni
		try {

			// The cast is needed because subscribe and getSubscribedHandler are called on
			// InternalComponent, not on the Component that findComponent returns.
			InternalComponent component = (InternalComponent) system
					.findComponent(componentName);

			if (guardHandler != null) {
				log.info("guarded handler: " + guardHandler);
			}
			// A null guardHandler selects the two-argument subscribe with no guard; any other
			// value is passed on as the guard handler name.
			if (guardHandler == null) {
				component.subscribe(channelName, handlerName);
			} else {
				component.subscribe(channelName, handlerName, guardHandler);
			}
			// The handler is read back after subscribing only so the log line can show its
			// parameter type. For example, handler onPing taking PingEvent on channel ch logs "ch
			// --> comp.onPing(PingEvent) created".
			eventHandler = component.getSubscribedHandler(handlerName);

		} catch (ChannelDoesNotExistException e) {
			throw new SystemBuildFailedException(e);
		} catch (NoSuchComponentException e) {
			throw new SystemBuildFailedException(e);
		} catch (MalformedComponentNameException e) {
			throw new SystemBuildFailedException(e);
		} catch (tbn.api.NoSuchMethodException e) {
			throw new SystemBuildFailedException(e);
		} catch (IllegalReconfigurationOperationException e) {
			throw new SystemBuildFailedException(e);
		} catch (HandlerAlreadySubscribedException e) {
			throw new SystemBuildFailedException(e);
		} catch (HandlerNotSubscribedException e) {
			throw new SystemBuildFailedException(e);
		}

		log.info(" Subscription: " + channelName + " --> " + componentName
				+ "." + handlerName + "("
				+ eventHandler.getParameterEventType().getSimpleName()
				+ ")  created");
	}

	public void createBinding(String componentName, String channelName,
			String eventClassName) throws SystemBuildFailedException {
		Class<? extends Event> eventClass = null;
		try {
			// The class is resolved before the component is touched, so a bad class name fails
			// with no binding made. An unknown name raises ClassNotFoundException, and a class
			// that is not an Event subtype raises ClassCastException from asSubclass.
			eventClass = Class.forName(eventClassName).asSubclass(Event.class);
		} catch (ClassCastException ex) {
			throw new SystemBuildFailedException(ex);
		} catch (ClassNotFoundException e) {
			throw new SystemBuildFailedException(e);
		}

		// creazione dei binding
		try {
			Component component = system.findComponent(componentName);
			// Routes this component's outputs of eventClass to the named channel; binding the same
			// event class again fails with OutputEventAlreadyBoundToChannelException.
			component.bindOutputEvent(eventClass, channelName);

		} catch (ChannelDoesNotExistException e) {
			throw new SystemBuildFailedException(e);
		} catch (NoSuchComponentException e) {
			throw new SystemBuildFailedException(e);
		} catch (MalformedComponentNameException e) {
			throw new SystemBuildFailedException(e);
		} catch (OutputEventAlreadyBoundToChannelException e) {
			throw new SystemBuildFailedException(e);
		}
		log.info(" Binding: " + componentName + " -- " + eventClassName
				+ " --> " + channelName + "  created");
	}

	public void createChannel(String channelName)
			throws SystemBuildFailedException {
		// creazione dei canali
		try {
			// A name already in the registry raises ChannelAlreadyExistsException, which is
			// wrapped, so channel names must be unique.
			channelRegistry.createChannel(channelName);
		} catch (ChannelAlreadyExistsException e) {
			throw new SystemBuildFailedException(e);
		}
		log.info(" Channel " + channelName + "  created");
	}

	public void addEventTypeToChannel(String channelName,
			String eventClassName) throws SystemBuildFailedException {
		Class<? extends Event> eventClass = null;
		InternalChannel channel;
		try {

			// associazione tipi di evento canali
			channel = channelRegistry.getByName(channelName);
			// The channel is looked up first, so an unknown channel is reported even when the
			// class name is also invalid.
			eventClass = Class.forName(eventClassName).asSubclass(Event.class);
			channel.addEventType(eventClass);
			log.info(" Event Type " + eventClassName + " added to channel "
					+ channelName);
		} catch (ClassCastException ex) {
			throw new SystemBuildFailedException(ex);
		} catch (ClassNotFoundException e) {
			throw new SystemBuildFailedException(e);
		} catch (ChannelDoesNotExistException e) {
			throw new SystemBuildFailedException(e);
		}
	}

	public void createComponent(String factoryName, String componentName,
			String initFile) throws SystemBuildFailedException {
		InternalComponent component = null;

		// creazione dei componenti
		try {

			// The factory must already exist in the system's factory registry, normally through an
			// earlier createFactory call with the same name.
			InternalFactory factory = system.getComponentFactoryRegistry().findByName(
					factoryName);
			component = (InternalComponent) factory.create(componentName);

			log.info(" Component " + componentName + "  created from factory "
					+ factoryName);
		} catch (FactoryDoesNotExistException e) {
			throw new SystemBuildFailedException(e);
		} catch (ComponentAlreadyExistsException e) {
			throw new SystemBuildFailedException(e);
		} catch (ComponentCannotBeCreatedException e) {
			throw new SystemBuildFailedException(e);
		} catch (MalformedComponentNameException e) {
			throw new SystemBuildFailedException(e);
		}

		// inizializzazione componenti
		InputStream initFileStream = null;
		// With a null initFile, init is never called and the component is left uninitialised.
		if (initFile != null) {

			// The name is first tried as a classpath resource relative to the implementation
			// class; a name without a leading slash resolves in that class's package. Only when
			// that yields null is it opened as a file path.
			initFileStream = component.getComponentImpl().getClass()
					.getResourceAsStream(initFile);
			if (initFileStream == null) {
				try {
					initFileStream = new FileInputStream(initFile);
				} catch (FileNotFoundException e) {
					throw new SystemBuildFailedException(e);
				}

			}

			// The stream is passed as the single element of the init arguments and is not closed
			// here.
			component.init(new Object[] { initFileStream });
			log.info(" Component initialized");
		} else {
			log.info(" No init file for component " + componentName);
		}

	}

	public void createFactory(String factoryName, String factoryClass)
			throws SystemBuildFailedException {

		try {
			// The system loads factoryClass by name and registers it under factoryName, so
			// components can later be created from it.
			system.createComponentFactory(factoryName, factoryClass);
			log.info(" Factory " + factoryName + "  for component class "
					+ factoryClass + " created");
		} catch (ClassNotFoundException e) {
			throw new SystemBuildFailedException(e);
		} catch (FactoryCannotBeInstantiatedException e) {
			throw new SystemBuildFailedException(e);
		} catch (IllegalArgumentsForHandlerException e) {
			throw new SystemBuildFailedException(e);
		}
	}

}
