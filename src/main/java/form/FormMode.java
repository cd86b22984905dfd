/*
 * Names the purposes a profile form can be filled for. Each purpose carries a flag saying whether
 * its free text is limited to ASCII.
 */
package form;

/**
 * What the profile form is filled for; FieldConfig.setMode builds the field set of each mode.
 */
public enum FormMode {
    Design(false),
    SendToDoctor(false),
    ExportToPDF(false),
    /** The EDF header holds only printable ASCII. */
    ExportToEDF(true),
    /** The MIT-BIH header file is plain ASCII text. */
    ExportToMitBih(true);

    /**
     * Fixed per constant; only ExportToEDF and ExportToMitBih set it.
     */
    private final boolean asciiOnly;

    FormMode(boolean asciiOnly) {
        this.asciiOnly = asciiOnly;
    }

    /**
     * True when the free-text fields may hold only printable ASCII (0x20..0x7e).
     */
    public boolean isAsciiOnly() {
        return asciiOnly;
    }
}
