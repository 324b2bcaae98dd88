/*
 * Runs a loopback-only TCP server that lets a local client reconfigure the running system through
 * text commands. run accepts one client at a time and reads UTF-string requests from an object
 * stream until the client disconnects, passing each request to handleRequest. handleRequest
 * matches the request by prefix and splits it on single spaces. It then calls one helper that
 * forwards to SystemImpl, its registries, factories, channels or components, and writes a reply to
 * the same object stream. A failing command becomes an Exception reply carrying the stack trace,
 * so the connection stays open.
 */
package tbn.core.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tbn.api.Component;
import tbn.api.Event;
import tbn.core.InternalChannel;
import tbn.core.InternalFactory;
import tbn.core.SystemImpl;

/**
 * Extends Thread so start returns immediately and the accept loop runs in the background.
 */
public class ReconfigurationServer extends Thread {

	private static final int port = 4444;

	/**
	 * Static, so these are shared by every instance of this class.
	 */
	private static ServerSocket serverSocket;
	private static Socket socket;
	private SystemImpl tbn;
	private ConfigurationDumper configurationDumper;

	public ReconfigurationServer(SystemImpl system) {

		this.tbn = system;
		this.configurationDumper = new ConfigurationDumper(system);
	}

	@Override
	public void run() {
		ObjectInputStream in = null;
		ObjectOutputStream out = null;
		// Backlog 0 makes ServerSocket use its default. If binding fails, for example because the
		// port is in use, the thread ends and no requests are served.
		try {
			// Only clients on this machine may reconfigure the system.
			serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		while (true) {
			try {
				socket = serverSocket.accept();
				// The output stream is created and flushed before the input stream because
				// ObjectInputStream's constructor blocks until it reads the peer's stream header.
				// If both ends opened input first, each side would wait forever.
				out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				in = new ObjectInputStream(socket.getInputStream());
				// Requests are served strictly one after another. The loop ends only when readUTF
				// throws, typically EOFException when the client closes, and the outer loop then
				// waits for the next client.
				while (true) {
					String request = in.readUTF();
					handleRequest(request, out);
					// Flushes so the reply reaches the client before the next request is read.
					out.flush();
				}
			} catch (IOException e) {
				// connection closed by the client; closed below
			} finally {
				try {
					out.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reply protocol: on failure, the string Exception and then the trace text. For get conf, OK,
	 * a DOT graph string, and four String arrays for factories, components, channels and events.
	 * For dump, only the XML string with no status. For anything else, OK alone. The client must
	 * read each reply in the matching shape.
	 */
	private void handleRequest(String request, ObjectOutputStream out) {
		String[] parts;
		String response = "";
		boolean error = false;
		boolean conf = false;
		boolean dumpConf = false;
		String[] factories = null, components = null, channels = null, events = null;

		try {
			// Prefixes are lowercase and case-sensitive, and the first matching branch wins.
			// Splitting uses single spaces, so doubled spaces create empty tokens and fail the
			// length checks.
			if (request.startsWith("get conf")) {
				response = tbn.generateDOT();
				factories = tbn.getFactories();
				components = tbn.getComponents();
				channels = tbn.getChannels();
				events = tbn.getEvents();
				conf = true;
			} else if (request.startsWith("create factory")) {
				// Example: create factory F com.x.C gives four parts, so parts[2] is the factory
				// name F and parts[3] the class name.
				parts = request.split(" ");
				if (parts.length != 4) {
					throw new ReconfigurationException(
							"Create Factory <FactoryName> <ComponentClassName>");
				}
				loadFactory(parts[2], parts[3]);
			} else if (request.startsWith("unload factory")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Unload Factory <FactoryName>");
				}
				unloadFactory(parts[2]);
			} else if (request.startsWith("create comp")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Create Component <FactoryName:ComponentName>|<FactoryName>");
				}
				createComponent(parts[2]);
			} else if (request.startsWith("destroy comp")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Destroy Component <FactoryName:ComponentName>");
				}
				destroyComponent(parts[2]);
			} else if (request.startsWith("create chan")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Create Channel <ChannelName>");
				}
				createChannel(parts[2]);
			} else if (request.startsWith("add eventType")) {
				parts = request.split(" ");
				if (parts.length != 4) {
					throw new ReconfigurationException(
							"Add EventType <ChannelName> <EventType>");
				}
				addEventTypeToChannel(parts[2], parts[3]);
			} else if (request.startsWith("destroy chan")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Destroy Channel <ChannelName>");
				}
				destroyChannel(parts[2]);
			} else if (request.startsWith("start comp")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Start Component <FactoryName:ComponentName>");
				}
				startComponent(parts[2]);
			} else if (request.startsWith("stop comp")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Stop Component <FactoryName:ComponentName>");
				}
				stopComponent(parts[2]);
			} else if (request.startsWith("start chan")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Start Channel <ChannelName>");
				}
				startChannel(parts[2]);
			} else if (request.startsWith("stop chan")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Stop Channel <ChannelName>");
				}
				stopChannel(parts[2]);
			} else if (request.startsWith("bind ")) {
				parts = request.split(" ");
				if (parts.length != 4) {
					throw new ReconfigurationException(
							"Bind <FactoryName:ComponentName> <ChannelName> <EventClassName>");
				}
				bindComponentToChannel(parts[1], parts[2], parts[3]);
			} else if (request.startsWith("unbind ")) {
				parts = request.split(" ");
				if (parts.length != 3) {
					throw new ReconfigurationException(
							"Unbind <FactoryName:ComponentName> <EventClassName>");
				}
				unbindComponentFromChannel(parts[1], parts[2]);
			} else if (request.startsWith("sub")) {
				parts = request.split(" ");
				if (parts.length != 4) {
					throw new ReconfigurationException(
							"Subscribe <FactoryName:ComponentName> <ChannelName> <HandlerName>");
				}
				subscribeComponentToChannel(parts[1], parts[2], parts[3]);
			} else if (request.startsWith("unsub")) {
				parts = request.split(" ");
				if (parts.length != 4) {
					throw new ReconfigurationException(
							"Unsubscribe <FactoryName:ComponentName> <ChannelName> <HandlerName>");
				}
				unsubsribeComponentFromChannel(parts[1], parts[2], parts[3]);
			}else if(request.startsWith("dump")){
				out.writeUTF(configurationDumper.dumpArchitectureDescriptor());
				out.flush();
				dumpConf = true;
			}else {
				throw new ReconfigurationException("Unknown reconfiguration request "
						+ "\"" + request + "\".\n"
						+ "Possible reconfiguration requests are:\n"
						+ "Get Configuration\n" + "Dump Configuration\n"
						+ "Create Factory <FactoryName> <ComponentClassName>\n"
						+ "Unload Factory <FactoryName>\n"
						+ "Create Component <FactoryName:ComponentName>|<FactoryName>\n"
						+ "Destroy Component <FactoryName:ComponentName>\n"
						+ "Create Channel <ChannelName>\n"
						+ "Add EventType <ChannelName> <EventType>\n"
						+ "Destroy Channel <ChannelName>\n"
						+ "Start Component <FactoryName:ComponentName>\n"
						+ "Stop Component <FactoryName:ComponentName>\n"
						+ "Start Channel <ChannelName>\n"
						+ "Stop Channel <ChannelName>\n"
						+ "Bind <FactoryName:ComponentName> <ChannelName> <EventClassName>\n"
						+ "Unbind <FactoryName:ComponentName> <EventClassName>\n"
						+ "Subscribe <FactoryName:ComponentName> <ChannelName> <HandlerName>\n"
						+ "Unsubscribe <FactoryName:ComponentName> <ChannelName> <HandlerName>");
			}

		} catch (Exception e) {
			// Any exception from parsing or from the system is flattened into text, including
			// unchecked ones such as a missing colon in destroy comp. The text is the exception's
			// toString followed by one stack frame per line.
			error = true;
			StackTraceElement[] stacktrace = e.getStackTrace();
			response = e.toString() + "\n";
			for (int i = 0; i < stacktrace.length; i++) {
				response += stacktrace[i].toString() + "\n";
			}
		} finally {
			try {
				// The finally block writes the status reply whether or not the command succeeded;
				// a failure while writing it is only printed.
				if (error) {
					out.writeUTF("Exception");
					out.writeUTF(response);
				} else if (conf) {
					out.writeUTF("OK");
					out.writeUTF(response);
					// The arrays follow the DOT text in this fixed order, and the client must read
					// them back the same way.
					out.writeObject(factories);
					out.writeObject(components);
					out.writeObject(channels);
					out.writeObject(events);
				} else if(dumpConf){
					//nothing, already wrote dump to stream
				} else {
					out.writeUTF("OK");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void loadFactory(String factoryName, String factoryClassName)
			throws Exception {
		tbn.createComponentFactory(factoryName, factoryClassName);
	}

	private void unloadFactory(String factoryName) throws Exception {
		tbn.unloadComponentFactory(factoryName);
	}

	/**
	 * Example: F:c asks factory F for a component named c, while a bare F calls create without a
	 * name.
	 */
	private void createComponent(String componentName) throws Exception {
		String[] names;

		names = componentName.split(":");
		InternalFactory factory = tbn.getComponentFactoryRegistry()
				.findByName(names[0]);
		if (names.length > 1) {
			factory.create(names[1]);
		} else {
			factory.create();
		}
	}

	private void destroyComponent(String componentName) throws Exception {
		String[] names;

		// Unlike creation, removal needs the FactoryName:ComponentName form. Without a colon,
		// names[1] is out of range and the request fails with an Exception reply.
		names = componentName.split(":");
		InternalFactory factory = tbn.getComponentFactoryRegistry()
				.findByName(names[0]);
		factory.remove(names[1]);
	}

	private void createChannel(String channelName) throws Exception {
		tbn.getChannelregistry().createChannel(channelName);
	}

	private void addEventTypeToChannel(String channelName, String eventType)
			throws Exception {
		InternalChannel channel = tbn.getChannelregistry().getByName(
				channelName);
		// asSubclass throws ClassCastException when the loaded class is not an Event, so only
		// Event types reach the channel; an unknown name throws ClassNotFoundException.
		Class<? extends Event> eventClass = Class.forName(eventType).asSubclass(
				Event.class);
		channel.addEventType(eventClass);
	}

	private void destroyChannel(String channelName) throws Exception {
		tbn.getChannelregistry().destroyChannel(channelName);
	}

	private void startComponent(String componentName) throws Exception {
		Component component = tbn.findComponent(componentName);
		component.start();
	}

	private void stopComponent(String componentName) throws Exception {
		Component component = tbn.findComponent(componentName);
		component.stop();
	}

	private void startChannel(String channelName) throws Exception {
		InternalChannel channel = tbn.getChannelregistry().getByName(
				channelName);
		channel.start();
	}

	private void stopChannel(String channelName) throws Exception {
		InternalChannel channel = tbn.getChannelregistry().getByName(
				channelName);
		channel.stop();
	}

	private void bindComponentToChannel(String componentName,
			String channelName, String eventClassName) throws Exception {
		// The event class is resolved and checked before the component lookup, so a bad class name
		// fails first.
		Class<? extends Event> eventClass = Class.forName(eventClassName)
				.asSubclass(Event.class);
		Component component = tbn.findComponent(componentName);
		component.bindOutputEvent(eventClass, channelName);
	}

	private void unbindComponentFromChannel(String componentName,
			String eventClassName) throws Exception {
		Class<? extends Event> eventClass = Class.forName(eventClassName)
				.asSubclass(Event.class);
		Component component = tbn.findComponent(componentName);
		component.unbindOutputEvent(eventClass);
	}

	private void subscribeComponentToChannel(String componentName,
			String channelName, String handlerName) throws Exception {
		Component component = tbn.findComponent(componentName);
		component.subscribe(channelName, handlerName);
	}

	private void unsubsribeComponentFromChannel(String componentName,
			String channelName, String handlerName) throws Exception {
		Component component = tbn.findComponent(componentName);
		component.unsubscribe(channelName, handlerName);
	}

}
