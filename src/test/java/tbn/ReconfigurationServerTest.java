/*
 * Starts the application's reconfiguration server and talks to it over a socket on localhost port
 * 4444 using Java object streams. Each request is one UTF string, answered by "OK" or by
 * "Exception" followed by a message; "get conf" also sends a DOT graph and four name arrays.
 * Connection and streams are static and shared by all tests, so server state carries from one test
 * to the next.
 */
package tbn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tbn.core.util.ApplicationBuilder;

public class ReconfigurationServerTest {

	private static Socket socket;
	private static ObjectOutputStream out;
	private static ObjectInputStream in;

	@BeforeClass
	public static void startServer() throws Exception {
		TBN.newTestInstance();
		// The server may not be listening yet when main returns, hence the retry loop below.
		ApplicationBuilder.main(new String[0]);
		// Up to 51 attempts with 100 ms pauses, about five seconds, before the last IOException is
		// rethrown.
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("localhost", 4444);
			} catch (IOException e) {
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		out = new ObjectOutputStream(socket.getOutputStream());
		// Flushing the stream header first matters because the ObjectInputStream constructor
		// blocks until it reads the peer's header; if both ends waited to read first, neither
		// would proceed.
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	@AfterClass
	public static void close() throws IOException {
		socket.close();
	}

	private static String send(String request) throws IOException {
		out.writeUTF(request);
		out.flush();
		return in.readUTF();
	}

	private static void ok(String... requests) throws IOException {
		for (String request : requests)
			assertEquals(request, "OK", send(request));
	}

	private static String[] sorted(Object names) {
		String[] sorted = ((String[]) names).clone();
		Arrays.sort(sorted);
		return sorted;
	}

	/**
	 * After "OK" the server sends the DOT text, then the factory, component, channel and
	 * event-type name arrays, each compared here after sorting.
	 */
	private static String getConf(String[]... expected) throws Exception {
		assertEquals("OK", send("get conf"));
		String dot = in.readUTF();
		for (String[] names : expected)
			assertArrayEquals(names, sorted(in.readObject()));
		return dot;
	}

	@Test
	public void sessionBuildsInspectsAndTearsDown() throws Exception {
		// "create comp S" gives no name, so the factory names the component S:Sender1.
		ok("create factory R tbn.Receiver", "create factory S tbn.Sender", "create comp R:r",
				"create comp S", "create chan c", "add eventType c tbn.Ping",
				"sub R:r c handlePing", "bind S:Sender1 c tbn.Ping", "start comp R:r",
				"start chan c");
		String dot = getConf(new String[] { "R", "S" }, new String[] { "R:r", "S:Sender1" },
				new String[] { "c" }, new String[] { "tbn.Ping" });
		assertTrue(dot, dot.contains("\"c\\n[class tbn.Ping]\" -> \"R\\nr\" [color=darkgreen];"));
		assertTrue(dot, dot.contains("\"S\\nSender1\" -> \"c\\n[class tbn.Ping]\"[color=blue];"));
		String dump = send("dump");
		assertTrue(dump, dump.contains("<tns:componentName>Sender1</tns:componentName>"));
		assertTrue(dump, dump.contains("<tns:handlerName>handlePing</tns:handlerName>"));
		assertTrue(dump, dump.contains("<tns:eventClass>tbn.Ping</tns:eventClass>"));

		ok("stop chan c", "stop comp R:r", "unsub R:r c handlePing", "unbind S:Sender1 tbn.Ping",
				"destroy comp R:r", "destroy comp S:Sender1", "destroy chan c", "unload factory R");
		// After teardown only factory S remains, with no components, channels or event types.
		getConf(new String[] { "S" }, new String[0], new String[0], new String[0]);
	}

	@Test
	public void badRequestsAnswerExceptionWithUsage() throws Exception {
		// A request with a missing argument answers Exception and then a message beginning with
		// that command's usage line.
		assertEquals("Exception", send("create chan"));
		assertTrue(in.readUTF().startsWith(
				"tbn.core.util.ReconfigurationException: Create Channel <ChannelName>\n"));
		assertEquals("Exception", send("hello"));
		String answer = in.readUTF();
		assertTrue(answer, answer.contains("Unknown reconfiguration request \"hello\"")
				&& answer.contains("Subscribe <FactoryName:ComponentName> <ChannelName> <HandlerName>"));
	}

	@Test
	public void otherAddressesOfThisMachineAreRefused() throws Exception {
		InetAddress other = null;
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nic.getInetAddresses()))
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
					other = address;
		assumeNotNull(other);
		try {
			new Socket(other, 4444).close();
			fail("connected on " + other);
		} catch (IOException e) {
		}
	}
}
