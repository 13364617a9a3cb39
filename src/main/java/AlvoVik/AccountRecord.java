package AlvoVik;

import org.json.JSONObject;

/**
 * A debit card account record, as sent by the server in a report response.
 */
public final class AccountRecord {
    private final JSONObject data;

    public AccountRecord(JSONObject o) {
        this.data = o;
    }

    public JSONObject toJson() {
        return data;
    }
}
