/*
 * Constants holder for attribute arrays; the private constructor keeps it from being instantiated.
 */
package styles;

import ru.ixrevia.ecgdongle.R;

/**
 * Attribute arrays of the project's own views, for obtainStyledAttributes.
 */
public final class Styleable {
    /**
     * Index 0: checkboxText, the text of the row's check box.
     */
    public static final int[] CheckHiddenContainerView = R.styleable.CheckHiddenContainerView;

    private Styleable() {
    }
}
