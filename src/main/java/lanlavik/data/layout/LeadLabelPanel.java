/*
 * A label strip named after the given leads in order, so label k matches leads[k].
 */
package lanlavik.data.layout;

import android.content.Context;

import dongle.ecg.Lead;

public class LeadLabelPanel extends LabelStrip {
	final Lead[] leads;

	public LeadLabelPanel(Context context, int textScale, int padding, Lead... keys) {
		super(context, leadNames(keys), textScale, padding);
		this.leads = keys;
	}

	private static String[] leadNames(Lead[] keys) {
		String[] names = new String[keys.length];
		for (int i=0; i<keys.length; i++){
			names[i] = keys[i].name();
		}
		return names;
	}
}
