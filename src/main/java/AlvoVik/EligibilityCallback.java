package AlvoVik;

/**
 * Callback of the recovery eligibility check.
 */
public interface EligibilityCallback extends ResponseListener {
    void onEligibility(boolean eligible);
}
