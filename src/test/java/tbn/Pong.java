/*
 * Event type without data, used by the tests as the second event kind.
 */
package tbn;

import tbn.api.Event;

public class Pong implements Event {
}
