package AlvoVik;

import org.json.JSONObject;

/**
 * A direct debit account, as sent by the server in a report response.
 */
public final class AccountInfo {
    private final JSONObject data;

    public AccountInfo(JSONObject o) {
        this.data = o;
    }

    public JSONObject toJson() {
        return data;
    }
}
