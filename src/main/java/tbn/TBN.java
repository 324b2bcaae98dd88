/*
 * Static entry point that returns a TBNSystem from SystemImpl, either through getInstance or as a
 * new test instance.
 */
package tbn;

import tbn.api.TBNSystem;
import tbn.core.SystemImpl;

public class TBN {
	
	public static TBNSystem getSystem() {
		return SystemImpl.getInstance();
	}
	
	public static TBNSystem newTestInstance() {
		return SystemImpl.newTestInstance();
	}
	

}
