/*
 * Re-exports one plural resource id as a constant; the class cannot be instantiated.
 */
package resources;

import ru.ixrevia.ecgdongle.R;

/**
 * Plural ids of the PDF export.
 */
public final class PluralIds {
    public static final int age = R.plurals.age;

    private PluralIds() {
    }
}
