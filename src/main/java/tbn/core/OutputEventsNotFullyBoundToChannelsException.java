/*
 * Checked exception whose message says the named handler is not bound to any channel.
 */
package tbn.core;

public class OutputEventsNotFullyBoundToChannelsException extends Exception {

	public OutputEventsNotFullyBoundToChannelsException(String message){
		super("Handler:"+message+" is not bound to any channel");
	}
	

	private static final long serialVersionUID = 5982434417355420150L;

}
