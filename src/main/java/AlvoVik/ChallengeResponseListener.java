package AlvoVik;

/**
 * Receives the response that generate computes for a challenge, or through onResponse the reason
 * there is none.
 */
public abstract interface ChallengeResponseListener
		extends ResponseListener {
	void onStatus(final String response, final boolean isRandom);
}
