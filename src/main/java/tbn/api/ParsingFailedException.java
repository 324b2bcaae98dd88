/*
 * Checked exception for parsing failures, such as those from buildSystem, with its message placed
 * after a parsing-failed label.
 */
package tbn.api;

public class ParsingFailedException extends Exception {

	private static final long serialVersionUID = 1889599183849194349L;

	public ParsingFailedException(String message) {
		super("Parsing failed: " + message);
	}

}
