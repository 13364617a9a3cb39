package AlvoVik;

/**
 * Callback that receives an account and the data delivered for it.
 */
public interface AccountCallback extends ResponseListener {
    void onAccount(String account, String data);
}
