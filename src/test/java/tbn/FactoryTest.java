/*
 * Checks how a factory names components and how components are found and removed. Unnamed
 * components get the class simple name plus a counter starting at 1; names with a space or colon
 * are refused; findComponent needs "Factory:Name" with an existing factory, otherwise it reports a
 * malformed name. A factory can be unloaded only once it has no components.
 */
package tbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import tbn.api.ComponentAlreadyExistsException;
import tbn.api.Factory;
import tbn.api.FactoryHasChildrenException;
import tbn.api.MalformedComponentNameException;
import tbn.api.NoSuchComponentException;

public class FactoryTest extends SystemTestBase {

	@Test
	public void namesComponentsAndRefusesBadNames() throws Exception {
		Factory factory = system.findFactory("R");
		assertEquals("R:Receiver1", factory.create().getName());
		assertEquals("R:Receiver2", factory.create().getName());
		assertEquals("R:r", factory.create("r").getName());
		try {
			factory.create("r");
			fail();
		} catch (ComponentAlreadyExistsException e) {
		}
		for (String name : new String[] { "a b", "x:y" }) {
			try {
				factory.create(name);
				fail(name);
			} catch (MalformedComponentNameException e) {
			}
		}
		assertEquals("R:r", system.findComponent("R:r").getName());
		// "Z:r" is refused as malformed, not as missing, because factory Z does not exist.
		for (String name : new String[] { "R", "R:r:x", "R:a b", "Z:r" }) {
			try {
				system.findComponent(name);
				fail(name);
			} catch (MalformedComponentNameException e) {
			}
		}
	}

	@Test
	public void removesComponentsAndUnloadsOnlyAnEmptyFactory() throws Exception {
		Factory factory = system.findFactory("R");
		factory.create("r");
		try {
			system.unloadComponentFactory("R");
			fail();
		} catch (FactoryHasChildrenException e) {
		}
		factory.remove("r");
		try {
			// The factory still exists, so the removed component is reported as missing.
			system.findComponent("R:r");
			fail();
		} catch (NoSuchComponentException e) {
		}
		system.unloadComponentFactory("R");
		try {
			// After unloading R the same name counts as malformed, as with an unknown factory.
			system.findComponent("R:r");
			fail();
		} catch (MalformedComponentNameException e) {
		}
	}
}
