package au.com.tellara.mxh.model;

/** The Maximo native data types.
 *
 * <p>Values are taken verbatim from their corresponding upper case strings — the
 * metadata has no aliases, and {@code valueOf} is called on the upper-cased text.</p>
 */
public enum MaxType {
    ALN, UPPER, LOWER, LONGALN, CLOB, GL, CRYPTO, CRYPTOX,
    YORN,
    SMALLINT, INTEGER, BIGINT, DECIMAL, FLOAT, AMOUNT, DURATION,
    DATE, DATETIME, TIME,
    BLOB, UNKNOWN;

    /**
     * Never throws: null or an unrecognised name gives UNKNOWN. Case and surrounding space are
     * ignored, so " aln" gives ALN.
     */
    public static MaxType parse(String s) {
        if (s == null) return UNKNOWN;
        try {
            return MaxType.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    public boolean isText() {
        return switch (this) {
            // UNKNOWN counts as text, so an attribute of unknown type gets text handling. YORN is
            // not text.
            case UPPER, LOWER, ALN, LONGALN, GL, CLOB, CRYPTO, CRYPTOX, UNKNOWN -> true;
            default -> false;
        };
    }

    public boolean isWholeNumber() {
        return this == SMALLINT || this == INTEGER || this == BIGINT;
    }

    public boolean isDecimal() {
        // AMOUNT and DURATION count as decimals, and so as numeric.
        return this == DECIMAL || this == FLOAT || this == AMOUNT || this == DURATION;
    }

    public boolean isNumeric() {
        return isWholeNumber() || isDecimal();
    }

    public boolean isTemporal() {
        return this == DATE || this == DATETIME || this == TIME;
    }

    public boolean isBoolean() {
        return this == YORN;
    }
}
