/*
 * Checked exception that handleRequest throws for malformed or unknown commands; its message
 * carries the usage text.
 */
package tbn.core.util;

public class ReconfigurationException extends Exception {
	public ReconfigurationException() { super(); }
	public ReconfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
	public ReconfigurationException(String message) { super(message); }
	public ReconfigurationException(Throwable cause) { super(cause); }
}
