/*
 * Maps the three phone types to their string forms, each of which equals the constant's name.
 * fromValue is the reverse of getValue.
 */
package AlvoVik;

/**
 * Collection of phone types and their string values.
 *
 *
 */
public enum PhoneType {

    MOBILE("MOBILE"),

    MOBILE_WORK("MOBILE_WORK"),

    MOBILE_OTHER("MOBILE_OTHER");

    // string value of the phone type
    private final String value;

    /**
     * Constructor for each of the enums above.
     * @param aValue Phone Type Value
     */
    PhoneType(String aValue) {
        this.value = aValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get a PhoneType from its string value.
     * @param aValue String value to convert.
     * @return Returns the matching phone type.
     */
    public static PhoneType fromValue(String aValue) {
        // Scans all constants for an exact, case-sensitive match. Input such as "mobile", or a
        // null, ends in IllegalArgumentException, so this method never returns null.
        for (PhoneType singleValue : PhoneType.values()) {

            if (singleValue.getValue().equals(aValue)) {
                return singleValue;
            }
        }
        throw new IllegalArgumentException(
                "Unknown String Value: " + aValue);
    }

}
