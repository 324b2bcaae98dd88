/*
 * Writes a two-component architecture to a temporary XML file, builds it, and checks that a Ping
 * raised by the sender reaches both the plain handler and the guarded one. The guarded handler
 * fires only because the component's init file begins with "open", which opens Receiver's guard.
 * Other tests check that an unparsable file and an unknown component class fail the build, and
 * that dumping a built system and rebuilding from the dump gives the same description and
 * behaviour.
 */
package tbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tbn.api.ParsingFailedException;
import tbn.api.SystemBuildFailedException;
import tbn.api.TBNSystem;
import tbn.core.SystemImpl;
import tbn.core.util.ConfigurationDumper;

public class ADLParserTest {

	/**
	 * Fresh folder per test, so the fixed file names used by write do not clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TBNSystem system;

	@Before
	public void setUp() {
		system = TBN.newTestInstance();
		// RECEIVED is a static queue shared by every test, so leftovers from an earlier test must
		// be dropped.
		Receiver.RECEIVED.clear();
	}

	/**
	 * newFile refuses a name that already exists in the folder, so each name can be written only
	 * once per test.
	 */
	private String write(String name, String text) throws IOException {
		File file = folder.newFile(name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file.getPath();
	}

	private String architecture(String receiverClass) throws IOException {
		// The first line "open" makes Receiver.init set its guard true, so the handleGuarded
		// subscription below delivers.
		String initFile = write("init.txt", "open\n");
		// Components are declared by factory and name separately, while bindings and subscriptions
		// refer to them by full name such as "S:src".
		return write("system.xml", "<configuration xmlns=\"http://adl.example/adl\">\n"
				+ " <factories>\n"
				+ "  <factory><factoryName>S</factoryName><componentClass>tbn.Sender</componentClass></factory>\n"
				+ "  <factory><factoryName>R</factoryName><componentClass>" + receiverClass + "</componentClass></factory>\n"
				+ " </factories>\n"
				+ " <components>\n"
				+ "  <component><factoryName>S</factoryName><componentName>src</componentName></component>\n"
				+ "  <component><factoryName>R</factoryName><componentName>dst</componentName>"
				+ "<initFile>" + initFile + "</initFile></component>\n"
				+ " </components>\n"
				+ " <channels><channel><channelName>c</channelName><eventClass>tbn.Ping</eventClass></channel></channels>\n"
				+ " <bindings><binding><componentName>S:src</componentName><eventClass>tbn.Ping</eventClass>"
				+ "<channelName>c</channelName></binding></bindings>\n"
				+ " <subscriptions>\n"
				+ "  <subscription><componentName>R:dst</componentName><channelName>c</channelName>"
				+ "<handlerName>handlePing</handlerName></subscription>\n"
				+ "  <subscription><componentName>R:dst</componentName><channelName>c</channelName>"
				+ "<handlerName>handleGuarded</handlerName><guardName>isOpen</guardName></subscription>\n"
				+ " </subscriptions>\n"
				+ "</configuration>\n");
	}

	private void assertPingReachesBothHandlers() throws Exception {
		Receiver.RECEIVED.clear();
		system.findComponent("S:src").raiseEvent(new Ping());
		// take sorts its records, and "handleGuarded" sorts before "handlePing", so this order
		// does not reflect delivery order.
		assertEquals(Arrays.asList("R:dst handleGuarded", "R:dst handlePing"), Receiver.take(2));
	}

	@Test
	public void builtFileDeliversThroughInitFileAndGuard() throws Exception {
		system.buildSystem(architecture("tbn.Receiver"));
		assertPingReachesBothHandlers();
	}

	@Test
	public void badFileOrClassFailsTheBuild() throws Exception {
		try {
			// Text that is not XML fails at parsing, before any building starts.
			system.buildSystem(write("bad.xml", "not xml"));
			fail();
		} catch (ParsingFailedException e) {
		}
		try {
			system.buildSystem(architecture("tbn.NoSuchReceiver"));
			fail();
		} catch (SystemBuildFailedException e) {
			// The message is compared exactly: exception simple name, " : ", then the class name.
			assertEquals("ClassNotFoundException : tbn.NoSuchReceiver", e.getMessage());
		}
	}

	@Test
	public void dumpBuildsTheSameSystemAgain() throws Exception {
		system.buildSystem(architecture("tbn.Receiver"));
		// The dump is taken from the SystemImpl singleton, which here is the system just built.
		String dump = new ConfigurationDumper(SystemImpl.getInstance()).dumpArchitectureDescriptor();
		system = TBN.newTestInstance();
		system.buildSystem(write("dump.xml", dump));
		// Only the sorted lines must match, so the two dumps may list their elements in different
		// orders.
		assertEquals(sortedLines(dump),
				sortedLines(new ConfigurationDumper(SystemImpl.getInstance()).dumpArchitectureDescriptor()));
		assertPingReachesBothHandlers();
	}

	private static java.util.List<String> sortedLines(String text) {
		// Arrays.asList is fixed-size but allows in-place sorting, which is all sortedLines needs.
		java.util.List<String> lines = Arrays.asList(text.split("\n"));
		java.util.Collections.sort(lines);
		return lines;
	}
}
