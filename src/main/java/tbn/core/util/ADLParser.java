/*
 * Reads an XML architecture description into a JDOM tree and replays it as SystemBuilder calls.
 * parseArchitecureFile must run first, because it stores the root element that buildSystem and the
 * children helpers read; calling buildSystem before it throws a NullPointerException at the first
 * getChild. Sections are looked up by name under the root, and each entry's fields are read as
 * trimmed child text in one namespace.
 */
package tbn.core.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import tbn.api.ParsingFailedException;
import tbn.api.SystemBuildFailedException;

/**
 * Reads an architecture file in the form ConfigurationDumper writes, plus an optional initFile per
 * component and guardName per subscription, and builds it through SystemBuilder.
 */
public class ADLParser {

	/**
	 * Every element is looked up in this namespace, so a file whose elements carry another
	 * namespace, or none, yields empty sections rather than an error.
	 */
	private static final Namespace NAMESPACE = Namespace.getNamespace("http://adl.example/adl");

	private String adlFileName;
	/**
	 * Root element of the last parsed file; null until parseArchitecureFile succeeds.
	 */
	private Element configuration;

	public ADLParser(String adlFileName) {
		this.adlFileName = adlFileName;
	}

	public void parseArchitecureFile() throws ParsingFailedException {
		try {
			// The whole file is parsed at once; JDOM and I/O failures are both reported as
			// ParsingFailedException carrying only the original message.
			configuration = new SAXBuilder().build(new File(adlFileName)).getRootElement();
		} catch (JDOMException e) {
			throw new ParsingFailedException(e.getMessage());
		} catch (IOException e) {
			throw new ParsingFailedException(e.getMessage());
		}
		// getName gives the local name, so only the root's name is checked here, not its
		// namespace.
		if (!configuration.getName().equals("configuration"))
			throw new ParsingFailedException("root element " + configuration.getName()
					+ " is not configuration");
	}

	/**
	 * Factories, components, channels, bindings and subscriptions are created in that order, then
	 * every component and every channel is started.
	 */
	public void buildSystem() throws SystemBuildFailedException {
		SystemBuilder builder = new SystemBuilder();
		for (Element factory : children("factories", "factory"))
			builder.createFactory(text(factory, "factoryName"), text(factory, "componentClass"));
		// An absent initFile reaches the builder as null, since text returns null for missing
		// elements.
		for (Element component : children("components", "component"))
			builder.createComponent(text(component, "factoryName"),
					text(component, "componentName"), text(component, "initFile"));
		for (Element channel : children("channels", "channel")) {
			builder.createChannel(text(channel, "channelName"));
			// The channel name is read again for each eventClass; event classes are added right
			// after their channel is created.
			for (Element eventClass : children(channel, "eventClass"))
				builder.addEventTypeToChannel(text(channel, "channelName"), eventClass.getTextTrim());
		}
		for (Element binding : children("bindings", "binding"))
			builder.createBinding(text(binding, "componentName"), text(binding, "channelName"),
					text(binding, "eventClass"));
		for (Element subscription : children("subscriptions", "subscription"))
			builder.createSubscription(text(subscription, "componentName"),
					text(subscription, "channelName"), text(subscription, "handlerName"),
					text(subscription, "guardName"));
		// The builder knows a component by its full name, made from the factory and component
		// names, for example factory R and component dst give "R:dst".
		for (Element component : children("components", "component"))
			builder.startComponent(text(component, "factoryName") + ":"
					+ text(component, "componentName"));
		for (Element channel : children("channels", "channel"))
			builder.startChannel(text(channel, "channelName"));
	}

	private List<Element> children(String section, String name) {
		// A missing section gives an empty list, so that step of the build is skipped instead of
		// failing.
		Element sectionElem = configuration.getChild(section, NAMESPACE);
		if (sectionElem == null)
			return Collections.emptyList();
		return children(sectionElem, name);
	}

	/**
	 * JDOM's getChildren returns a raw List, hence the unchecked conversion to List of Element.
	 */
	@SuppressWarnings("unchecked")
	private List<Element> children(Element parent, String name) {
		// Only direct children with this local name in NAMESPACE are returned.
		return parent.getChildren(name, NAMESPACE);
	}

	// null when the element is absent
	private String text(Element parent, String name) {
		return parent.getChildTextTrim(name, NAMESPACE);
	}
}
