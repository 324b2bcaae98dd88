/*
 * Three priority levels an event can carry; BasicEvent starts at NORMAL.
 */
package tbn.api;

public enum Priority {
	HIGH, NORMAL, LOW;
}
