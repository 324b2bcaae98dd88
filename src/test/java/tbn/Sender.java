package tbn;

import tbn.api.Component;

/**
 * Test component with no handlers; tests raise events through its Component.
 */
public class Sender {

	/**
	 * Takes the Component like every component class; with no handlers it receives nothing.
	 */
	public Sender(Component self) {
	}
}
