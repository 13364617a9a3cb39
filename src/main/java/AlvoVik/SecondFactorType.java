/*
 * Maps each second factor type to the code string the server uses, and back. The codes differ even
 * ignoring case, so a lookup finds at most one constant.
 */
package AlvoVik;

/**
 * Second factor types and the string values the server uses for them.
 */
public enum SecondFactorType {

    IBTK("6"),

    BINGO("3"),

    SWTK("4.1"),

    SWCR("5"),

    SWCR_5_1("5.1"),

    SWCR_5_2A("5.2a"),

    SWCR_5_2I("5.2i"),

    SMS("4.2");

    // string value of the second factor type
    private final String value;

    SecondFactorType(String aValue) {
        this.value = aValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get a SecondFactorType from its string value, ignoring case.
     * @param aValue String value to convert.
     * @return Returns the matching type, or null for an unknown value.
     */
    public static SecondFactorType fromValue(String aValue) {
        // A linear scan that ignores case, so "5.2A" finds SWCR_5_2A; a null or unknown value
        // returns null.
        for (SecondFactorType singleValue : SecondFactorType.values()) {
            if (singleValue.getValue().equalsIgnoreCase(aValue)) {
                return singleValue;
            }
        }
        return null;
    }
}
