/*
 * Mains frequency as an enum with two separate integer mappings: a compact code (0, 1, 2) and the
 * value in hertz (50, 60, 0).
 */
package app.geo;

public enum FrequencyStandard {
    hz50, hz60, None;

    /**
     * Any code outside 0–2 gives null, not None.
     */
    public static FrequencyStandard fromCode(int code) {
        switch (code)
        {
            case 0:
                return hz50;
            case 1:
                return hz60;
            case 2:
                return None;
        }
        return null;
    }

    /**
     * Any other value, including 0, gives None, so fromHz(x.getHz()) returns x for all three
     * constants.
     */
    public static FrequencyStandard fromHz(int hz) {
        switch (hz)
        {
            case 50:
                return hz50;
            case 60:
                return hz60;
        }
        return None;
    }

    public int getHz() {
        switch (this) {
            case hz50:
                return 50;
            case hz60:
                return 60;
            case None:
                return 0;
        }
        // Unreachable for the three constants; it satisfies the compiler's need for a return.
        throw new UnsupportedOperationException();
    }

    public int getCode() {
        switch (this) {
            case hz50:
                return 0;
            case hz60:
                return 1;
            case None:
                return 2;
        }
        throw new UnsupportedOperationException();
    }
}
