/*
 * Checkbox-style container that reveals a spinner of countries for choosing a processing center.
 * Construction tints the close icon, sets the checkbox text and inflates the selector row. It then
 * fills the spinner with display names in Country.values() order and may preselect an entry from
 * the cached country estimate. getSelectedCenter maps the spinner position back into that same
 * order and returns null while the box is unchecked.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import app.geo.CountryDetector;
import app.geo.LocationEstimate;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.ecgdongle.R;

public class SelectProcessingCenterView extends CheckHiddenContainerView {
	/**
	 * Item positions match Country.values() indices, and getSelectedCenter depends on that.
	 */
	Spinner centerSpinner;

	public SelectProcessingCenterView(Context context) {
		this(context, null);
	}

	private void initViews3(AttributeSet attr) {
		Resources res = getResources();
		Drawable drawable = res.getDrawable(R.drawable.ic_close_black_24dp_xxhdpi);
		int color = res.getColor(R.color.day_night_off_toggle_icon);
		// mutate gives this drawable its own state, so the tint does not recolor other users of
		// the same resource.
		DrawableCompat.setTint(drawable.mutate(), color);
		setCloseBtnIcon(drawable);
		setCheckboxText(R.string.processing_center);

		LinearLayout centerSelector = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.select_processing_center_view_children, this, false
		);
		addView(centerSelector);

		// Looked up only after addView, because the spinner is in the inflated row, which has just
		// joined this view's tree.
		centerSpinner = findViewById(R.id.center_spinner);

		BaseAdapter adapter = createAdapter();
		centerSpinner.setAdapter(adapter);

		LocationEstimate estimate = CountryDetector.getCached();
		// Only a cached estimate is consulted; with none, or with a different country code, the
		// spinner keeps its default first position.
		if (estimate != null && estimate.getCountryCode().equalsIgnoreCase("ZW")) {
			centerSpinner.setSelection(1);
		}

		DisplayMetrics metrics = res.getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		float density = metrics.density;
		float dpWidth = widthPixels / density;
		// Narrow screens stack the row vertically. Example: 1080 px at density 3.0 is 360 dp,
		// which is below 720, so the orientation becomes vertical.
		if (dpWidth < 720) {
			centerSelector.setOrientation(LinearLayout.VERTICAL);
		}
	}

	public Country getSelectedCenter() {
		if (isChecked()) {
			// Relies on the adapter having exactly Country.values().length items, which
			// createAdapter builds.
			return Country.values()[centerSpinner.getSelectedItemPosition()];
		} else {
			return null;
		}
	}

	BaseAdapter createAdapter() {
		Resources res = getResources();
		int length = Country.values().length;
		String[] names = new String[length];
		for (int i = 0; i < length; i++) {
			// Names are resolved once here, so they stay in the language that was active when the
			// adapter was built.
			names[i] = Country.values()[i].getDisplayName(res);
		}
		return new BaseAdapter() {
			// A recycled convertView is assumed to be a TextView that this method inflated.
			private View createView(int position, View convertView, ViewGroup parent, int dropdownRes) {
				TextView result;
				if (convertView != null) {
					result = (TextView) convertView;
				} else {
					result = (TextView) LayoutInflater.from(getContext()).inflate(dropdownRes, parent, false);
				}
				result.setText(names[position]);
				return result;
			}

			@Override
			public int getCount() {
				return names.length;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return createView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
			}

			@Override
			public Object getItem(int position) {
				return names[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// When the parent is the spinner, the collapsed view shows its selected item,
				// whatever position was passed in.
				if (parent instanceof AdapterView) {
					position = ((AdapterView) parent).getSelectedItemPosition();
				}
				// The collapsed view uses the same drop-down item layout as the list rows.
				return createView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
			}
		};
	}

	public SelectProcessingCenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both full constructors run the same setup, and the one-argument constructor reaches it
		// through this one.
		initViews3(attrs);
	}

	public SelectProcessingCenterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews3(attrs);
	}

}
