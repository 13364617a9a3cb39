/*
 * Immutable value of one phone number, its type and country code, fixed in the constructor.
 */
package AlvoVik;

/**
 * A phone number the server has on record for the user.
 */
public final class PhoneNumber {
    private final String number;
    private final PhoneType type;
    private final String countryCode;

    public PhoneNumber(String number, PhoneType type, String countryCode) {
        this.number = number;
        this.type = type;
        this.countryCode = countryCode;
    }

    public String getNumber() {
        return number;
    }

    public PhoneType getType() {
        return type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; code "44", number "7700" gives "44 7700 (", the type's
        // string, then ")".
        return countryCode + " " + number + " (" + type + ")";
    }
}
