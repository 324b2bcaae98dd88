/*
 * Serializes the live system configuration into one XML string whose elements all carry the tns
 * prefix and one namespace. dumpArchitectureDescriptor walks the factory registry and collects
 * every component each factory holds. It then gathers bindings and subscriptions from those
 * components, and reads channels straight from the channel registry. Each write method turns one
 * object into an element whose children are text leaves built by addElement. Sections appear in
 * the fixed order factories, components, channels, bindings, subscriptions.
 */
package tbn.core.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import tbn.api.Event;
import tbn.core.Binding;
import tbn.core.FactoryImpl;
import tbn.core.InternalChannel;
import tbn.core.InternalComponent;
import tbn.core.InternalFactory;
import tbn.core.Subscription;
import tbn.core.SystemImpl;

public class ConfigurationDumper {
	private static final String PREFIX = "tns";
	/**
	 * Prefix and namespace are applied to every element, leaves included, so the whole document
	 * sits in one namespace.
	 */
	private static final String NAMESPACE = "http://adl.example/adl";
	private SystemImpl tbn;
	
	public ConfigurationDumper(SystemImpl system) {
		this.tbn = system;
	}
	
	/**
	 * The object graph is visited in stages. Components can only be listed after all factories are
	 * visited, and bindings and subscriptions only after all components, which is why they are
	 * buffered in lists first. An empty registry still yields all five section elements, just
	 * without children.
	 */
	public String dumpArchitectureDescriptor(){
		//component objects
		List<FactoryImpl.ComponentImplInfo> components = new LinkedList<FactoryImpl.ComponentImplInfo>();
		List<Binding> bindings = new LinkedList<Binding>();			//binding objects
		List<Subscription> subscriptions = new LinkedList<Subscription>(); //subscription objects
		
		Element root = new Element("configuration",PREFIX,NAMESPACE);
		
		//factories
		Element factoriesElem = new Element("factories",PREFIX,NAMESPACE);
		Collection<InternalFactory> factories = tbn.getComponentFactoryRegistry().getAllFactories();
		
		for(InternalFactory componentFactory : factories){
			Element factoryElem = writeFactoryDescriptor(componentFactory);
			factoriesElem.addContent(factoryElem);
			
			
			//add components to list for use by bindings, subscriptions later
			components.addAll(componentFactory.getAllComponents());
			
		}
		root.addContent(factoriesElem);
		
		//components
		Element componentsElem = new Element("components",PREFIX,NAMESPACE);
		// componentInstance is the runtime component behind each factory entry; its bindings and
		// subscriptions feed the later sections.
		for(FactoryImpl.ComponentImplInfo componentImplInfo : components){
			InternalComponent component = componentImplInfo.componentInstance;
			Element componentElem = writeComponentDescriptor(component);
			componentsElem.addContent(componentElem);
			
			//add bindings, subscriptions to lists
			bindings.addAll(component.getBindings());
			subscriptions.addAll(component.getSubscriptions());
		}
		root.addContent(componentsElem);
		
		//channels
		Element channelsElem = new Element("channels",PREFIX,NAMESPACE);
		// Channels come from the registry rather than from components, so a channel that nothing
		// binds or subscribes to still appears.
		for(InternalChannel channel : tbn.getChannelregistry().getAllChannels()){
			Element channelElem = writeChannel(channel);
			channelsElem.addContent(channelElem);
		}
		root.addContent(channelsElem);
		
		//bindings
		Element bindingsElem = new Element("bindings",PREFIX,NAMESPACE);
		for(Binding binding : bindings){
			Element bindingElem = writeBinding(binding);
			bindingsElem.addContent(bindingElem);
		}
		root.addContent(bindingsElem);
		
		//subscriptions
		Element subscriptionsElem = new Element("subscriptions",PREFIX,NAMESPACE);
		for(Subscription subscription : subscriptions){
			Element subscriptionElem = writeSubscription(subscription);
			subscriptionsElem.addContent(subscriptionElem);
		}
		root.addContent(subscriptionsElem);
		
		
		Document doc = new Document(root);
		
		//converting to string
		StringWriter stringWriter=new StringWriter();
	    // If output fails, the error goes to standard error and whatever text already reached the
	    // writer is returned, so callers never see an exception.
	    try
	    {
	      // JDOM outputter that indents with one space and emits newlines.
	      XMLOutputter serializer= new XMLOutputter(" ", true);
	      serializer.output(doc,stringWriter);
	      stringWriter.close();
	    } catch (IOException e) { System.err.println(e); }
		
		return stringWriter.toString();
	}
	
	/**
	 * A channel with no event types yields only its channelName child; each registered type adds
	 * one eventClass leaf holding the binary class name.
	 */
	private Element writeChannel(InternalChannel channel){
		Element channelElem = new Element("channel", PREFIX, NAMESPACE);
		
		addElement("channelName", channel.getName(), channelElem);
		
		for(Class<? extends Event> eventClass : channel.getEventTypes()){
			addElement("eventClass", eventClass.getName(), channelElem);
		}
		return channelElem;
	}
	
	/**
	 * The channel name is reached through the subscription's event handler rather than read from
	 * the subscription itself.
	 */
	private Element writeSubscription(Subscription subscription){
		Element subscriptionElem = new Element("subscription",PREFIX,NAMESPACE);
		//componentname
		addElement("componentName", subscription.getComponent().getName(), subscriptionElem);
		
		//channelName, handlerName
		addElement("channelName", subscription.getEventHandler().getSubscribedChannel().getName(), subscriptionElem);
		addElement("handlerName", subscription.getEventHandler().getName(), subscriptionElem);
		
		return subscriptionElem;
	}
	
	/**
	 * One binding ties a single output event class of a component to one channel, giving three
	 * leaves.
	 */
	private Element writeBinding(Binding binding){
		Element bindingElem = new Element("binding",PREFIX,NAMESPACE);
		//componentname
		addElement("componentName", binding.getComponent().getName(), bindingElem);
		
		//eventClass
		addElement("eventClass", binding.getOutputEventClass().getName(), bindingElem);
		//channelname
		addElement("channelName", binding.getBoundChannel().getName(), bindingElem);
		
		return bindingElem;
	}
	
	//creates a jdom element for a component
	private Element writeComponentDescriptor(InternalComponent component){
		Element componentElem = new Element("component", PREFIX, NAMESPACE);
		
		//add component factoryName
		addElement("factoryName", component.getFactoryName(), componentElem);
		//add componentName
		addElement("componentName", component.getSimpleName(), componentElem);
		
		return componentElem;
	}
	
	//creates a jdom element for a componentFactory
	private Element writeFactoryDescriptor(InternalFactory componentFactory){
		//Element for the componentfactory
		Element factoryElem = new Element("factory", PREFIX, NAMESPACE);
		
		//add factory name to the factoryElem
		addElement("factoryName",componentFactory.getName(), factoryElem);
		//add componentClassName to the factoryElem
		addElement("componentClass", componentFactory.getComponentClass().getCanonicalName(), factoryElem);
		
		return factoryElem;
	}
	
	//utility method: creates a new element with elementName and elementText
	//and adds it as a child to parentElement 
	private Element addElement(String elementName, String elementText, Element parentElement){
		//creating tempElem with the given elementName
		Element tempElem = new Element(elementName,PREFIX,NAMESPACE);
		//set the text of the temporary element
		tempElem.setText(elementText);
		//add the temporary element as a child of parentElement
		parentElement.addContent(tempElem);
		return tempElem;
	}
	
	
	
}
