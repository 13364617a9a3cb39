/*
 * Wraps one JSON object from a report response and returns that same object, unchanged, from
 * toJson.
 */
package AlvoVik;

import org.json.JSONObject;

/**
 * A debit card merchant (transaction) record, as sent by the server in a report response.
 */
public final class TransactionRecord {
    private final JSONObject data;

    public TransactionRecord(JSONObject o) {
        this.data = o;
    }

    public JSONObject toJson() {
        return data;
    }
}
