package AlvoVik;

/**
 * Callback of a seamless authentication start: the challenge to answer with the PIN.
 */
public interface SeamlessCallback extends ResponseListener {
    /**
     * @param verifier Verifier of a TWS challenge, or null
     * @param callbackUrl Where a TWS request wants the answer, or null for an outside source
     */
    void onChallenge(String challenge, String verifier, String callbackUrl);
}
