/*
 * Event type without data, used by the tests as the first event kind.
 */
package tbn;

import tbn.api.Event;

public class Ping implements Event {
}
