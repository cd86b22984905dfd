/*
 * Maps transport Priority values to fixed integers and back, using a HashMap filled once in the
 * static initializer and a SparseArray mirrored from it.
 */
package app.priority;

import com.google.android.datatransport.Priority;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Set;

public final class PriorityMapping {

    private static SparseArray valueToPriority;
    private static HashMap priorityToValue;

    static {
        valueToPriority = new SparseArray();
        priorityToValue = new HashMap();
        priorityToValue.put(Priority.DEFAULT, 0);
        priorityToValue.put(Priority.VERY_LOW, 1);
        priorityToValue.put(Priority.HIGHEST, 2);


        // The reverse table is derived from the forward one, so a new pair is added in one place.
        // Values must stay distinct or one reverse entry replaces another.
        for (Priority priority : (Set<Priority>) priorityToValue.keySet()) {
            valueToPriority.append((Integer) priorityToValue.get(priority), priority);
        }
    }

    public static int toValue(Priority architecture) {
        Integer val = (Integer) priorityToValue.get(architecture);
        if (val == null) {
            throw new IllegalStateException(
                    "PriorityMapping is missing known Priority value " + architecture);
        }
        return val;
    }

    /**
     * Example: 1 returns VERY_LOW, while 5 has no entry and throws.
     */
    public static Priority toPriority(int value) {
        Priority priority = (Priority) valueToPriority.get(value);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return priority;
    }
}
