package AlvoVik;

/**
 * Callback to be invoked to indicate completion of method execution.
 *
 * @see ResponseListener
 */
public interface ResultListener extends ResponseListener {
    /**
     * Called for notification of the operation result.
     *
     * @param success true if the operation was successful. Otherwise, false.
     */
    void onResult(boolean success);
}
