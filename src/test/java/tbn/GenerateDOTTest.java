/*
 * Compares the whole DOT text before and after starting: a stopped channel or component gets
 * fontcolor=red, a started one does not. Subscriptions draw darkgreen edges from channel to
 * component, bindings blue edges from component to channel.
 */
package tbn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tbn.api.Channel;
import tbn.api.Component;

public class GenerateDOTTest extends SystemTestBase {

	/**
	 * Graph header and default node style that every generated graph begins with.
	 */
	private static final String HEAD = "digraph TBN {\n"
			+ "node [style=\"filled,rounded\",fillcolor=dodgerblue1,fontname=\"Helvetica\",fontsize=14]\n";

	@Test
	public void showsChannelsComponentsEdgesAndStoppedItems() throws Exception {
		Channel c = channel("c", Ping.class);
		Component r = receiver("r", false);
		r.subscribe("c", "handlePing");
		src.bindOutputEvent(Ping.class, "c");
		// The subscription edge is the same in both states, so only node colours change.
		String edges = " \"c\\n[class tbn.Ping]\" -> \"R\\nr\" [color=darkgreen];\n";
		assertEquals(HEAD + " \"c\\n[class tbn.Ping]\" [shape=box,fillcolor=yellow,fontcolor=red];\n"
				+ edges + " \"R\\nr\"[fontcolor=red];\n \"S\\nsrc\";\n"
				+ " \"S\\nsrc\" -> \"c\\n[class tbn.Ping]\"[color=blue];\n}", system.generateDOT());
		r.start();
		c.start();
		assertEquals(HEAD + " \"c\\n[class tbn.Ping]\" [shape=box,fillcolor=yellow];\n"
				+ edges + " \"R\\nr\";\n \"S\\nsrc\";\n"
				+ " \"S\\nsrc\" -> \"c\\n[class tbn.Ping]\"[color=blue];\n}", system.generateDOT());
	}
}
