package app.collections;

import java.util.ArrayList;

/**
 * ArrayList that re-exposes {@code removeRange} publicly.
 */
@SuppressWarnings("serial")
public class ExposedArrayList<E> extends ArrayList<E> {
    /**
     * Widens ArrayList's protected removeRange. fromIndex is inclusive and toIndex is exclusive.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
