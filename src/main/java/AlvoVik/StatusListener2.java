package AlvoVik;

/**
 * Adds per-identifier boolean status reports to the final response callback.
 */
public abstract interface StatusListener2
		extends ResponseListener {
	void onStatus(final String identifier, final boolean state);
}
