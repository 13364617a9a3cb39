package AlvoVik;

import org.json.JSONObject;

/**
 * A check scan account, as sent by the server in a report response.
 */
public final class MerchantRecord {
    private final JSONObject data;

    public MerchantRecord(JSONObject o) {
        this.data = o;
    }

    public JSONObject toJson() {
        return data;
    }
}
