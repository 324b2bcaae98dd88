/*
 * Checked exception that uses the given name, unchanged, as its message.
 */
package tbn.core;

public class RequiredChannelsNotBoundException extends Exception {

	private static final long serialVersionUID = 3968560022455266420L;
	
	public RequiredChannelsNotBoundException(String name){
		super(name);
	}

}
