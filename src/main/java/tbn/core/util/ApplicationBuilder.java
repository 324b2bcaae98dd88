/*
 * Launches a ReconfigurationServer for the SystemImpl singleton; start returns at once because the
 * server runs on its own thread.
 */
package tbn.core.util;

import tbn.core.SystemImpl;

public class ApplicationBuilder {
    
    private ReconfigurationServer reconfigurationServer;	
	

	public ApplicationBuilder(SystemImpl system) {
		
		reconfigurationServer = new ReconfigurationServer(system);
	}
    
	public static void main(String[] args) {
		
    	ApplicationBuilder applicationBuilder = new ApplicationBuilder(SystemImpl.getInstance());
    	applicationBuilder.start();
    }
    
    public void start() {
		
		reconfigurationServer.start();
	}
}
