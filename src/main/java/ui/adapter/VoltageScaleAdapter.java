/*
 * Feeds a spinner voltage scales, with an extra leading "autodetect" entry ahead of the given
 * dividers. Labels show the reciprocal of each divider and are built once in the constructor.
 * Positions are shifted by one relative to the array: position 0 is autodetect and maps to a null
 * item. getView reuses the drop-down row but with tighter padding.
 */
package ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources4.StringIds;

public class VoltageScaleAdapter extends BaseAdapter {
    private final float[] voltageDividers;
    String[] labels;

    public VoltageScaleAdapter(Context context, final float[] voltageDividers) {
        this.voltageDividers = voltageDividers;
        // The extra slot holds the autodetect label, so the label count is the divider count plus
        // one.
        this.labels = new String[voltageDividers.length + 1];
        labels[0] = context.getString(StringIds.autodetectScale);
        for (int i = 0; i < voltageDividers.length; i++) {
            // The reciprocal is what gets displayed: a divider of 0.5f formats as 2.0, written
            // into labels[1] when it comes first in the array.
            labels[i+1] = context.getResources().getString(StringIds.voltageScale, 1/voltageDividers[i]);
        }
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        final var view = new TextView(parent.getContext());
        view.setText(labels[position]);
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
    public Float getItem(int i) {
        // null stands for autodetect; for dividers {0.1f, 0.5f}, position 2 returns 0.5f.
        return i == 0 ? null : voltageDividers[i - 1];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final var view = getDropDownView(position, convertView, parent);
        // Same trim as the speed adapter: no minimum height, and 2x/1x of 8dp horizontal padding.
        view.setMinimumHeight(0);
        final int padding = (int)(8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(2 * padding, 0, padding, 0);
        return view;
    }
}
