/*
 * Names the kinds of signal and builds EDF labels from them.
 */
package format;

/**
 * Kind of a signal; its name is the prefix of the EDF+ signal label (e.g. "ECG II").
 */
public enum SignalType {
    ECG;

    String labelFor(String name) {
        // A null or empty name yields just the type name, "ECG".
        return name == null || name.length() == 0 ? name() : name() + " " + name;
    }
}
