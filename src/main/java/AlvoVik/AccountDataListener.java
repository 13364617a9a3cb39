package AlvoVik;

import java.util.ArrayList;

/**
 * Callback used for passing account data responses.
 *
 * @see ResponseListener
 */
public interface AccountDataListener extends ResponseListener {
    /**
     * Called with the account data from the response.
     *
     * @param success True if the operation was successful.  Otherwise, false.
     * @param accounts Account records in the response.
     * @param transactions Transaction records in the response.
     * @param bankingAvailable True if banking is available for this user.
     * @param DDAvailable True if Direct Debit is available for this user.
     * @param DDAccounts Array of AccountInfo objects if DDAvailable is true.
     * @param CSAvailable True if Check Scan is available for this user.
     * @param CSAccounts Array of MerchantRecord objects if CSAvailable is true.
     */
    void onAccountData(boolean success, ArrayList<AccountRecord> accounts, ArrayList<TransactionRecord> transactions,
                       boolean bankingAvailable, boolean DDAvailable, AccountInfo[] DDAccounts,
                       boolean CSAvailable, MerchantRecord[] CSAccounts);
}
