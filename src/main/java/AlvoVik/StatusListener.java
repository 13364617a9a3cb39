package AlvoVik;

/**
 * Callback to be invoked to indicate progress and validation step completion.
 *
 */
public interface StatusListener extends ResponseListener {
    /**
     * Called for notification of the validation progress.
     *
     * @param success Indicates if the operation was successful.  Otherwise, false.
     * @param isCompleted Indicates if the operation interactions have been completely executed.
     * @param status Provide a message for the caller's logic.
     */
    void onStatus(boolean success, boolean isCompleted, String status);
}
