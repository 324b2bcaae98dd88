package tbn.api;

/**
 * Marker type only; event classes carry their own data.
 */
public interface Event {

	// deliberately left blank
}
