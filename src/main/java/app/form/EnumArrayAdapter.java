/*
 * Builds an ArrayAdapter whose rows are text labels for enum constants, one per constant in array
 * order, shown with the given layout.
 */
package app.form;

import android.content.Context;
import android.widget.ArrayAdapter;

public class EnumArrayAdapter extends ArrayAdapter {
    public EnumArrayAdapter(Context context, int layoutId, Enum[] values) {
        super(context, layoutId, toLabels(values));
    }

    private static String[] toLabels(Enum[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Enum value = values[i];
            // LabelProvider constants supply custom text; any other constant shows its declared
            // name.
            if (value instanceof LabelProvider) {
                labels[i] = ((LabelProvider) value).getLabel();
            } else {
                labels[i] = value.name();
            }
        }
        return labels;
    }
}
