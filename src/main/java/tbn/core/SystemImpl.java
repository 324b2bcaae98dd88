/*
 * Holds one process-wide instance that owns a channel registry, a component factory registry and
 * an executor, and serves as the entry point for building a system from an architecture file,
 * creating and unloading factories, and looking up channels and components. Factories are made by
 * loading an implementation class by reflection, loading its annotated handlers, then registering
 * the factory under a name. Components are addressed as "factory:component": the factory registry
 * resolves the first part and the factory resolves the second. The remaining methods read both
 * registries to export name lists or a GraphViz DOT graph of channels, subscriptions and output
 * bindings.
 */
package tbn.core;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

import tbn.api.Channel;
import tbn.api.ChannelAlreadyExistsException;
import tbn.api.ChannelDoesNotExistException;
import tbn.api.Component;
import tbn.api.Event;
import tbn.api.Factory;
import tbn.api.FactoryCannotBeInstantiatedException;
import tbn.api.FactoryDoesNotExistException;
import tbn.api.FactoryHasChildrenException;
import tbn.api.IllegalArgumentsForHandlerException;
import tbn.api.MalformedComponentNameException;
import tbn.api.NoSuchComponentException;
import tbn.api.ParsingFailedException;
import tbn.api.SystemBuildFailedException;
import tbn.api.TBNSystem;
import tbn.core.util.ADLParser;
import tbn.core.util.ReconfigurationServer;

public class SystemImpl implements TBNSystem {

	/**
	 * getInstance creates this lazily under the class lock, while newTestInstance replaces it
	 * unconditionally and without locking.
	 */
	private static SystemImpl tbnInstance = null;

	private ChannelRegistry channelregistry = new ChannelRegistryImpl();

	private ComponentFactoryRegistry componentFactoryRegistry = new ComponentFactoryRegistryImpl();

	private Executor executor = new ExecutorImpl();

	private SystemImpl() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized SystemImpl getInstance() {
		if (tbnInstance == null) {
			tbnInstance = new SystemImpl();
		}
		return tbnInstance;
	}

	/**
	 * The fresh instance starts with empty registries; objects that already captured parts of the
	 * old one, such as the executor a Work takes in its constructor, keep using the old parts.
	 */
	public static SystemImpl newTestInstance() {
		tbnInstance = new SystemImpl();
		return tbnInstance;
	}

	public void buildSystem(String adlFileName)
			throws ParsingFailedException, SystemBuildFailedException {
		// The file is parsed first, and the system is then built from the parsed description.
		ADLParser parser = new ADLParser(adlFileName);
		parser.parseArchitecureFile();
		parser.buildSystem();
	}

	public void startReconfigurationServer() {
		new ReconfigurationServer(this).start();
	}

	public InternalFactory createComponentFactory(String name, String className)
			throws ClassNotFoundException,
			FactoryCannotBeInstantiatedException,
			IllegalArgumentsForHandlerException {
		Class<?> componentImplClass = Class.forName(className);

		return createComponentFactory(name, componentImplClass);
	}

	public InternalFactory createComponentFactory(String className)
			throws ClassNotFoundException,
			FactoryCannotBeInstantiatedException,
			IllegalArgumentsForHandlerException {
		// The fully qualified class name also serves as the factory's registry name.
		Class<?> componentImplClass = Class.forName(className);
		return createComponentFactory(className, componentImplClass);
	}

	private InternalFactory createComponentFactory(String name, Class<?> componentImplClass)
			throws ClassNotFoundException,
			FactoryCannotBeInstantiatedException,
			IllegalArgumentsForHandlerException {
		// Handlers are loaded before registration, so a factory whose handler loading throws is
		// never registered.
		FactoryImpl factory = new FactoryImpl(name, componentImplClass);
		// loading eventHandlers from java annotation
		factory.loadHandlers();
		// adding to the component registry the factory
		register(name, factory);
		return factory;
	}

	public void unloadComponentFactory(String name)
			throws FactoryDoesNotExistException, FactoryHasChildrenException {

		InternalFactory factory = componentFactoryRegistry.findByName(name);
		// Removal is refused while the factory still lists components, and a null component list
		// counts as empty.
		if (factory.getAllComponents() != null){
			if (!factory.getAllComponents().isEmpty())
				throw new FactoryHasChildrenException(factory
						.getAllComponents().toString());
			else
				componentFactoryRegistry.remove(name);
		}
		else
			componentFactoryRegistry.remove(name);

	}

	public Factory findFactory(String name)
			throws FactoryDoesNotExistException {
		return componentFactoryRegistry.findByName(name);
	}
	
	public Channel findChannel(String name) throws ChannelDoesNotExistException {
		return channelregistry.getByName(name);
	}
	
	public Channel createChannel(String name) throws ChannelAlreadyExistsException{
		return channelregistry.createChannel(name);
	}
	
	public Component findComponent(String name)
	throws NoSuchComponentException, MalformedComponentNameException {
	
		// StringTokenizer skips empty tokens, so "Pinger:p1" and "a::b" both give two parts, while
		// "a:b:c" or "a" is rejected.
		StringTokenizer st = new StringTokenizer(name, ":");
		if (st.countTokens() != 2)

			throw new MalformedComponentNameException(name);
		String factoryName = st.nextToken();


		String componentName = st.nextToken();
	
		// Whitespace anywhere in either part makes the whole name malformed.
		if (componentName.matches("^.*\\s.*$")
				|| factoryName.matches("^.*\\s.*$")) 
			throw new MalformedComponentNameException(name);

		InternalFactory factory;
		// An unknown factory is reported as a malformed name, not as a missing component.
		try {
			factory = componentFactoryRegistry.findByName(factoryName);
		} catch (FactoryDoesNotExistException e) {
			throw new MalformedComponentNameException(name);
		}
		return factory.findByName(componentName);
	}

	private void register(String name, InternalFactory factory) {
		componentFactoryRegistry.register(name, factory);
	}

	//
	// SystemImpl getters methods
	//
	
	public ComponentFactoryRegistry getComponentFactoryRegistry() {
		return componentFactoryRegistry;
	}
	
	public ChannelRegistry getChannelregistry() {
		return channelregistry;
	}
	
	public Executor getExecutor() {
		return executor;
	}
	
	/**
	 * Channels become yellow boxes with green edges to their subscribed components, and components
	 * become nodes with blue edges to their output channels; a stopped channel or component gets
	 * red text.
	 */
	public String generateDOT() {
		
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append("digraph TBN {\n" +
			"node [style=\"filled,rounded\",fillcolor=dodgerblue1,fontname=\"Helvetica\",fontsize=14]\n");
		// PRINT CHANNELS
		for(InternalChannel channel : channelregistry.getAllChannels()) {
			
			String color = "";
			if (!channel.isRunning())
				color = ",fontcolor=red";
			
			stringBuffer.append(" " + printChannelName(channel) +
					" [shape=box,fillcolor=yellow" + color + "];\n");
			
			
			//PRINT CHANNEL -> COMPONENTS SUBSCRIPTION
			
			for(Subscription subscription : channel.getSubscriptions()) {
				stringBuffer.append(" " + printChannelName(channel) + " -> \"" +
						subscription.getComponent().getName().replace(":", "\\n")+ "\" [color=darkgreen];\n");
			}
			
		}
		
		//PRINT COMPONENT -> CHANNEL BINDINGS
		
		for(InternalFactory factory : componentFactoryRegistry.getAllFactories()) {
			for (FactoryImpl.ComponentImplInfo component : factory.getAllComponents()) {
				String color = "";
				if (!component.componentInstance.isRunning())
					color = "[fontcolor=red]";
				stringBuffer.append(" \"" + component.componentInstance.getName().replace(":", "\\n")
					+ "\""+ color + ";\n");
				// The cast to ComponentImpl is what gives access to the component's output
				// channels.
				for(InternalChannel channel : ((ComponentImpl)component.componentInstance).getOutputChannels()) {
					stringBuffer.append(" " + printComponentName(component.componentInstance.getName())+
							" -> " + printChannelName(channel) + "[color=blue];\n");
				}	
			}
		}
		
		
		stringBuffer.append("}");
		return stringBuffer.toString();
	}
	
	/**
	 * Turns "factory:comp" into the quoted label "factory\ncomp"; subscription edges apply the
	 * same replacement, so edge endpoints match the component node IDs.
	 */
	private String printComponentName(String name) {
		// replace avoids problem in GraphViz
		return "\"" + name.replace(":", "\\n") + "\"";
		
	}
	/**
	 * The channel's node ID includes its event type list, so every reference to a channel must be
	 * built through this method to hit the same node.
	 */
	private String printChannelName(InternalChannel channel) {
		return "\"" + channel.getName() + "\\n" + channel.getEventTypes() + "\"";
	}


    public String[] getFactories() {
     
    	// Names are written in the registry's iteration order.
    	String[] factories = new String[componentFactoryRegistry.getAllFactories().size()];

    	int i=0;
    	for (InternalFactory factory : componentFactoryRegistry.getAllFactories()) {
    		factories[i++] = factory.getName();
    	}
    	return factories;
    }

    public String[] getComponents() {
            
    	// Collects the full "factory:component" names of every component across all factories.
    	LinkedList<String> components = new LinkedList<String>();

    	for (InternalFactory factory : componentFactoryRegistry.getAllFactories()) {
    		for(FactoryImpl.ComponentImplInfo componentInfo : factory.getAllComponents()) {
    			components.add(componentInfo.componentInstance.getName());
    		}
    	}
	    
    	return components.toArray(new String[0]);
    }

    public String[] getChannels() {
        
        String[] channels = new String[channelregistry.getAllChannels().size()];
        
        int i=0;

        for (InternalChannel channel : channelregistry.getAllChannels())
            channels[i++] = channel.getName();
        
        return channels;
    }
    
    
    public String[] getEvents() {
        
    	// The set merges event types carried by several channels, so each canonical name appears
    	// once, in no fixed order.
    	HashSet<String> events = new HashSet<String>();

    	for (InternalChannel channel : channelregistry.getAllChannels())
    	for (Class<? extends Event> eventType : channel.getEventTypes())
    		events.add(eventType.getCanonicalName());
        
    	return events.toArray(new String[0]);
    }
    
}
