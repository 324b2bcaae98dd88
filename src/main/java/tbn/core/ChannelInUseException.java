/*
 * Checked exception whose message is exactly the text passed in, such as a channel name.
 */
package tbn.core;

public class ChannelInUseException extends Exception{

	private static final long serialVersionUID = 9170547850886202220L;
	
	public ChannelInUseException(String message){
		super(message);
	}

}
