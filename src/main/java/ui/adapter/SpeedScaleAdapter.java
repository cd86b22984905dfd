/*
 * Feeds a spinner a list of speeds, showing a formatted label for each and returning the raw int
 * as the item. The labels are formatted once in the constructor from the speed_ string, so later
 * changes to the array don't show. getView builds its row through getDropDownView and then trims
 * it for the collapsed spinner.
 */
package ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources4.StringIds;

public class SpeedScaleAdapter extends BaseAdapter {
    private final int[] speedValues;
    String[] labels;

    public SpeedScaleAdapter(Context context, final int[] speedValues) {
        this.speedValues = speedValues;
        this.labels = new String[speedValues.length];
        for (int i = 0; i < speedValues.length; i++) {
            // Each label is the speed_ format string filled with one speed value, at the same
            // index.
            labels[i] = context.getResources().getString(StringIds.speed_, speedValues[i]);
        }
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        final var view = new TextView(parent.getContext());
        view.setText(labels[position]);
        // 16dp in pixels: at density 2.0 the padding is 32px and the minimum height is 96px.
        final int padding = (int)(16 * parent.getResources().getDisplayMetrics().density);
        view.setMinimumHeight(3 * padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, 0, padding, 0);
        view.setTextSize(16);
        return view;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Integer getItem(int i) {
        return speedValues[i];
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        final var view = getDropDownView(position, convertView, parent);
        // The collapsed view removes the minimum height and uses 8dp steps; at density 2.0 that
        // gives 32px left and 16px right padding.
        view.setMinimumHeight(0);
        final int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(2 * padding, 0, padding, 0);
        return view;
    }
}
