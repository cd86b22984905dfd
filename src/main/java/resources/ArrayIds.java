/*
 * Re-exports one app array resource id as a constant; the class cannot be instantiated.
 */
package resources;

import ru.ixrevia.ecgdongle.R;

/**
 * Array ids of the PDF export.
 */
public final class ArrayIds {
    /**
     * Sex names in UserProfile.Sex order.
     */
    public static final int sex_array = R.array.sex_array;

    private ArrayIds() {
    }
}
