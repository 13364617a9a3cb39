/*
 * Sends the daily report and turns the server's answer into stored preferences and account data
 * for the listener. reportToServer runs its guards in order (PIN, UUID, activation, network),
 * decrypts the stored keys with the PIN, opens a server session through runInit, then posts the
 * report on the same ServerApi so that session's cookie carries over. Failures go out once through
 * onResponse, success through onAccountData. isReportNeeded separately decides from
 * LAST_REPORTED_AT whether a call is due.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic report to the server, which answers with the account and feature data; the data is
 * stored under the keys it came with.
 */
final class ReportService {
    private static final String TAG = "IBKey Report";
    /** A report is due once a day. */
    private static final long REPORT_INTERVAL_MS = 24L * 60 * 60 * 1000;
    /**
     * Only these keys are copied from the answer into preferences; any other field is left
     * unstored.
     */
    private static final String[] REPORTED_KEYS = {"HAS_ASSOCIATED_DEBIT_CARD", "DEBIT_CARDS", "DC_MERCHANTS",
            "BANKING_AVAILABLE", "DIRECT_DEBIT_ACCOUNTS", "DIRECT_DEBIT_AVAILABLE", "CHECK_SCAN_ACCOUNTS", "CHECK_SCAN_AVAILABLE"};
    private final IbKeyContext session;
    private final ServerApi server;

    ReportService(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void reportToServer(boolean debug, String pin, String uuid, AccountDataListener l) {
        Platform platform = session.platform;
        try {
            if (debug) platform.log(TAG, 1, "reportToServer() called");
            if (!IBKeyCore.hasText(pin)) {
                l.onResponse(ErrorCode.NO_INPUT_PIN);
                return; }
            // The checks short-circuit, so the first false return ends the call with no further
            // callback from this method.
            if (!IBKeyCore.checkUuidChanged(debug, uuid, platform, session, session.preferences, l)
                    || !IBKeyCore.checkActivated(debug, platform, session, session.storage, l)
                    || !IBKeyCore.checkNetwork(platform, l)) return;
            JSONObject keys = PhoneAuthUtils.readKeys(debug, pin, uuid, session.storage, session.preferences, platform);
            // A null result stops the call before any server request is made.
            if (keys == null) {
                l.onResponse(ErrorCode.FAILED_TO_READ_DATA);
                return; }
            if (!IBKeyCore.runInit(debug, "REPORT", platform, server, session, l)) return;
            String response = server.sendReport(debug, keys.getString("serialNo"), IBKeyUtils.getHash("SHA-1", uuid),
                    platform.getPushToken(), session.osVersion, session.mgmtUrl, platform);
            if (debug) platform.log(TAG, 2, "report response: " + response);
            // Error answers skip storing entirely, so preferences keep the previous report's
            // values.
            if (session.hasErrorInResponse(response)) {
                platform.log(TAG, 4, "report response: " + response);
                l.onResponse(errorCode(session.getErrorFromResponse(response)));
                session.sanitizeData();
                return; }
            JSONObject data = new JSONObject(response);
            for (String key : REPORTED_KEYS) {
                if (data.has(key)) session.preferences.putString(key, data.getString(key));
            }
            // Both stamps get the same milliseconds; since isReportNeeded reads LAST_REPORTED_AT,
            // the next report is due 86,400,000 ms after this.
            String now = String.valueOf(System.currentTimeMillis());
            session.preferences.putString("LAST_REPORTED_AT", now);
            session.preferences.putString("PUSH_LAST_SAVED_AT", now);
            // optJSONArray gives null when a key is absent or not an array, so each list may be
            // missing.
            JSONArray cards = data.optJSONArray("DEBIT_CARDS"), merchants = data.optJSONArray("DC_MERCHANTS");
            JSONArray ddAccounts = data.optJSONArray("DIRECT_DEBIT_ACCOUNTS"), csAccounts = data.optJSONArray("CHECK_SCAN_ACCOUNTS");
            ArrayList<AccountRecord> accounts = new ArrayList<>();
            ArrayList<TransactionRecord> transactions = new ArrayList<>();
            // A missing list sizes its array to 0, so the fill loops below run zero times and
            // never touch the null JSONArray.
            AccountInfo[] ddInfo = new AccountInfo[ddAccounts == null ? 0 : ddAccounts.length()];
            MerchantRecord[] csInfo = new MerchantRecord[csAccounts == null ? 0 : csAccounts.length()];
            // The null test sits in the loop condition, so a missing list leaves the ArrayList
            // empty rather than null.
            for (int i = 0; cards != null && i < cards.length(); i++) accounts.add(new AccountRecord(cards.getJSONObject(i)));
            for (int i = 0; merchants != null && i < merchants.length(); i++) transactions.add(new TransactionRecord(merchants.getJSONObject(i)));
            for (int i = 0; i < ddInfo.length; i++) ddInfo[i] = new AccountInfo(ddAccounts.getJSONObject(i));
            for (int i = 0; i < csInfo.length; i++) csInfo[i] = new MerchantRecord(csAccounts.getJSONObject(i));
            l.onAccountData(true, accounts, transactions, data.optBoolean("BANKING_AVAILABLE"), data.optBoolean("DIRECT_DEBIT_AVAILABLE"),
                    ddInfo, data.optBoolean("CHECK_SCAN_AVAILABLE"), csInfo);
            // Sanitizing runs on success, on a server error and on an exception, always after the
            // listener has been called.
            session.sanitizeData();
        } catch (Exception exception) {
            platform.log(TAG, 4, "reportToServer() hit an exception in execution");
            platform.logError(TAG, "Exception: ", exception);
            l.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Maps the card-specific codes itself and hands every other code to IbKeyContext.mapErrorCode;
     * "102", for example, gives DC_102_INVALID_PRN.
     */
    private static ErrorCode errorCode(String error) {
        switch (error) {
            case "01": return ErrorCode.DC_01_INSUFFCIENT_FUNDS;
            case "99": return ErrorCode.DC_99_UNABLE_TO_CREDIT_CHECK;
            case "100": return ErrorCode.DC_100_SYSTEM_ERROR;
            case "101": return ErrorCode.DC_101_INVALID_IB_KEY;
            case "102": return ErrorCode.DC_102_INVALID_PRN;
            case "103": return ErrorCode.DC_103_INVALID_HMAC;
            default: return IbKeyContext.mapErrorCode(error);
        }
    }

    /**
     * @return true when the app is activated and the last report is missing or a day old.
     */
    boolean isReportNeeded(boolean debug, Platform p) {
        if (!IbKeyContext.isAppActivatedLite(debug, p)) return false;
        String last = p.getString("LAST_REPORTED_AT");
        try {
            // A stamp 25 hours old gives 90,000,000 ≥ 86,400,000, so true; a stamp ahead of the
            // clock gives a negative difference, so false.
            return last == null || System.currentTimeMillis() - Long.parseLong(last) >= REPORT_INTERVAL_MS;
        } catch (NumberFormatException e) {
            // A stored value that is not a number counts as due, forcing a fresh report.
            return true;
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
