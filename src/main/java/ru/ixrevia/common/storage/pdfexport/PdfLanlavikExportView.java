/*
 * Builds one printable page for exporting a recording to PDF. It holds a paged chart view, header
 * and legend texts, and a logo area. Callers store the patient with setResearchInfo before calling
 * setResearch, because setResearch reads the patient while configuring the chart. setResearch
 * applies page geometry through setPageConfig, lays out the chart pages and fills the profile and
 * "recorded with" texts. refreshView and refresh move the chart to its next page, rewrite the
 * legend and time labels, then measure and lay the view out at its fixed page size.
 */
package ru.ixrevia.common.storage.pdfexport;

import heartrate.DistressLabels;

import app.ecg.RecordingSession;

import app.lanlavik.pdf.LanlavikLayout;
import app.lanlavik.pdf.LeadMode;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.text.DateFormat;

import ru.rentavex.view.RelativeLayoutFromResource;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserInfo2;

import resources.ArrayIds;
import resources.ViewIds;
import resources.LayoutIds;
import resources.PluralIds;
import app.resources4.StringIds;

import app.util.NumberFormatter;

public class PdfLanlavikExportView extends RelativeLayoutFromResource {

	Research research;
	RecordingSession filter;
	UserInfo2 patient;
	int speed, gridStep;
	int contentResId;
	/**
	 * Conversion factor used to size text and the logo. It comes from the page's points per inch,
	 * or from screen density after setDetectSize.
	 */
	private float scale;
	private LanlavikLayout pageConfig;
	private LeadMode layoutMode;

	PagedSavedLanlavikView lanlavikView;
	TextView titleText, profileText, timeText, legendText;
	FrameLayout logoContainer;
	TextView recordedWithText;

	public PdfLanlavikExportView(Context context) {
		this(context, null);
	}

	public PdfLanlavikExportView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setContent(LayoutIds.v_pdf_lanlavik_export);
		lanlavikView = (PagedSavedLanlavikView) findViewById(ViewIds.lanlavik);
		lanlavikView.setBackgroundColor(0xfffff5f1);
		titleText = (TextView) findViewById(ViewIds.titleView);
		profileText = (TextView) findViewById(ViewIds.profileText);
		timeText = (TextView) findViewById(ViewIds.timeView);
		legendText = (TextView) findViewById(ViewIds.textLegend);
		logoContainer = (FrameLayout) findViewById(ViewIds.logoView);
		recordedWithText = (TextView) findViewById(ViewIds.textLegend2);
		// A click moves to the next page only while the chart still has one, so clicks on the last
		// page do nothing.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lanlavikView.hasNextPage()) {
					refresh();
				}
			}
		});
	}

	/**
	 * Each part is added only when its value is present. The result has lines for recording time
	 * and heart rate, the subject's names, the details list, an optional comment and the filter
	 * state.
	 */
	private CharSequence buildDescription() {
		Resources res = getResources();
		UserInfo2 info = patient;
		StringBuilder description = new StringBuilder();

		String duration = research.getDurationText(res);
		String dateAndTime = DateFormat.getDateTimeInstance()
				.format(research.getStartTime());
		description.append(res.getString(StringIds.pdfResearchTime, dateAndTime,
				duration));
		description.append(" ").append(
				res.getString(StringIds.pdfHeartRate,(int) research.getHr()));
		// The value is shown as a stress level only when it is above 30, rounded to the nearest
		// integer; for example 42.6 prints as 43.
		if (info.getWeight() > 30) {
			int stressLevel = (int) Math.round(info.getWeight());
			String label = DistressLabels.distressLabel(stressLevel, getContext());
			description.append(String.format(getResources().getConfiguration().locale, " %s: %d (%s)",
					res.getString(StringIds.pdfStressLevel), stressLevel, label));
		}
		description.append("\n");
		description.append(res.getString(StringIds.pdfSubject)).append(" ");

		if (info.getLastName() != null && info.getLastName().length() > 0)
			description.append(info.getLastName()).append(" ");
		if (info.getFirstName() != null && info.getFirstName().length() > 0)
			description.append(info.getFirstName()).append(" ");
		if (info.getName() != null && info.getName().length() > 0)
			description.append(info.getName()).append(",\n");

		// Set after the first detail is written, so ", " goes only between items. If sex is null
		// but age is known, the age starts the line with no leading comma.
		boolean separator = false;
		if (info.getSex() != null) {
			String[] items = res.getStringArray(ArrayIds.sex_array);
			// The sex enum's ordinal indexes the string array, so the array order must follow the
			// enum order.
			String gender = items[patient.getSex().ordinal()].toLowerCase();
			separator = true;
			description.append(res.getString(StringIds.pdfSex)).append("\u00A0")
					.append(gender);
		}
		// An age of 0 is still printed; only negative values are skipped.
		if (info.getAge() >= 0) {
			String age = res.getQuantityString(PluralIds.age, info.getAge(),
					info.getAge());
			description.append(separator ? ", " : "");
			separator = true;
			description.append(res.getString(StringIds.pdfAge)).append("\u00A0")
					.append(age);
		}
		if (info.getHeight() > 0) {
			description.append(separator ? ", " : "");
			separator = true;
			description.append(res.getString(StringIds.pdfHeight)).append("\u00A0")
					.append(info.getHeight()).append("\u00A0")
					.append(res.getString(StringIds.pdfCm));
		}
		if (info.getScale() > 0) {
			description.append(separator ? ", " : "");
			separator = true;
			description.append(res.getString(StringIds.pdfWeight)).append("\u00A0")
					.append(NumberFormatter.formatDecimal(
							patient.getScale(), 3))
					.append("\u00A0").append(res.getString(StringIds.pdfKg));
		}
		if (info.getComment() != null) {
			description.append("\n").append(res.getString(StringIds.comment))
					.append(": ").append(info.getComment());
		}
		// With no filter configured, the text reads as filter off instead of a filter description.
		if (filter.getFilter() == null){
			description.append("\n").append(res.getString(StringIds.filter))
			.append(": ").append(res.getString(StringIds.off));
		}else{
			description
					.append("\n")
					.append(res.getString(StringIds.filter))
					.append(": ")
					.append(filter
							.getFilter().describe(getContext()));
		}
		

		return description;
	}

	public void resetView() {
		lanlavikView.closeSource();
	}

	public int getCurrentPage() {
		return lanlavikView.getCurrentPage();
	}

	public int getPages() {
		// The page count is the page index that the recording's full duration falls on, as
		// reported by the page layout.
		return pageConfig.pageAt(research.getDuration());
	}

	public boolean isInteractive() {
		return lanlavikView.hasNextPage();
	}

	public void refreshView() {
		// The next page is loaded first, so the page number and start time read below already
		// belong to the new page.
		lanlavikView.loadNextPage();
		int currentPage = lanlavikView.getCurrentPage();
		int pages = getPages();
		legendText.setText(getResources().getString(StringIds.lanlavikLegend,
				currentPage, pages, speed, gridStep));
		updateTimeText();
		resizeToLayout();
	}

	public void resizeToLayout() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Skips until the layout params carry a page width; setPageConfig sets them to the page
		// size in points.
		if (params.width == 0)
			return;
		// Measures exactly at the page size and lays out at the origin, so the view has a size
		// even when it is not attached to a window.
		measure(MeasureSpec.makeMeasureSpec(params.width,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
				params.height, MeasureSpec.EXACTLY));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	void loadContentView() {
		logoContainer.removeAllViews();

		String type = getResources().getResourceTypeName(contentResId);
		// The logo source is chosen by resource type: bitmap drawable, inflated layout, or SVG
		// stored as a raw resource. Any other type leaves the logo area empty.
		switch (type) {
		case "drawable": // Drawable
			ImageView view = new ImageView(getContext());
			view.setImageResource(contentResId);
			double scaleX = view.getDrawable().getIntrinsicWidth(), scaleY = view
					.getDrawable().getIntrinsicHeight();
			ViewGroup.LayoutParams params = logoContainer.getLayoutParams();
			// The intrinsic size is treated as pixels at 600 per inch and scaled. A 600 px wide
			// image at a scale of 72 becomes 72 wide.
			params.width = (int) (scaleX / 600 * this.scale);
			params.height = (int) (scaleY / 600 * this.scale);
			view.setLayoutParams(params);
			logoContainer.addView(view);
			break;
		case "layout": // Layout
			inflate(getContext(), contentResId, logoContainer);
			break;
		case "raw": // SVG
			SVG svg;
			try {
				svg = SVG.getFromResource(getResources(), contentResId);
			} catch (SVGParseException e) {
				// A parse failure is rethrown unchecked, which stops page setup.
				throw new RuntimeException(e);
			}
			svg.setRenderDPI(300);
			SVGImageView imageView = new SVGImageView(getContext());
			imageView.setSVG(svg);
			params = logoContainer.getLayoutParams();
			params.width = (int) (svg.getDocumentWidth() / 600 * this.scale);
			params.height = (int) (svg.getDocumentHeight() / 600 * this.scale);
			imageView.setLayoutParams(params);
			logoContainer.addView(imageView);
			break;
		default:
			break;
		}
	}

	public void refresh() {
		refreshView();
		lanlavikView.invalidate();
	}

	void updateTimeText() {
		// Under a minute the label shows seconds only. Otherwise it splits into whole minutes and
		// the rest; 125.5 s shows as 2 minutes and 5.5 seconds.
		float ts = lanlavikView.getPageStartSec();
		if (ts < 60) {
			timeText.setText(getResources().getString(StringIds.timeStringSecF, ts));
		} else {
			int min = (int) Math.floor(ts / 60);
			timeText.setText(getResources().getString(StringIds.timeStringMinF, min,
					ts - min * 60));
		}
	}

	public void setDetectSize() {
		// Density times 160 gives the screen's dots per inch. Density 2 gives 320, so on-screen
		// previews are sized for the display instead of page points.
		float dpi = getResources().getDisplayMetrics().density * 160f;
		scale = dpi;
	}

	public void setPageConfig(LanlavikLayout page, int contentLayoutId) {
		pageConfig = page;
		contentResId = contentLayoutId;
		scale = pageConfig.pointsPerInch();
		// Text sizes are given at 160 per inch and scaled by this ratio. At 72 points per inch, ls
		// is 0.45 and the title becomes 13.5 px.
		float ls = scale / 160.0f;
		legendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * ls);
		recordedWithText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * ls);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * ls);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * ls);
		profileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.0f * ls);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lanlavikView
				.getLayoutParams();
		// Clears any earlier BELOW rule. Only one- and three-lead modes place the chart under the
		// spacer line and drop ABOVE; other modes keep BELOW cleared.
		params.addRule(RelativeLayout.BELOW, 0);
		switch (pageConfig.mode) {
		case Leads1:
		case Leads3:
			params.addRule(RelativeLayout.BELOW, ViewIds.spacerLine);
			params.addRule(RelativeLayout.ABOVE, 0);
			break;
		default:
			params.addRule(RelativeLayout.BELOW, 0);
			break;
		}
		// Runs after scale is set, because the logo size depends on it.
		loadContentView();
		setPadding(page.leftMargin(), page.topMargin(), page.rightMargin(), page.bottomMargin());
		// Replacing the layout params with the page size in points gives resizeToLayout a nonzero
		// width to measure with.
		setLayoutParams(new ViewGroup.LayoutParams(page.widthPoints(), page.heightPoints()));
	}

	public void setResearch(Research source, LanlavikLayout page, boolean drawText, int contentLayoutId,
			float horizontalSpace) {
		// Page config goes first, so scale is already the page's value when layoutPages receives
		// it.
		setPageConfig(page, contentLayoutId);
		research = source;
		filter = source.getResearchConfig();
		speed = page.speed;
		layoutMode = page.mode;
		lanlavikView.setResearch(source);
		lanlavikView.setLayoutMode(layoutMode);
		lanlavikView.setLanlavikCollHSpace(page.scale());
		lanlavikView.setQuality(patient.getResearchMode());
		lanlavikView.layoutPages(page.pageSeconds, page.pageWidth, scale,
				speed, horizontalSpace);
		titleText.setText(StringIds.researchLanlavik);
		// The grid step is the reciprocal of millivolts per millimetre, rounded; 0.1 mV/mm gives
		// 10.
		gridStep = Math.round(1.0f / lanlavikView.getMvPerMm());
		updateTimeText();
		if (!drawText || patient == null) {
			profileText.setVisibility(INVISIBLE);
		} else {
			profileText.setText(buildDescription());
			profileText.bringToFront();
		}

		// The recording-place line appears only when the patient reports empty. It uses the city,
		// or the country name when the city is null; otherwise the line is removed from layout.
		if (patient.isEmpty()) {
			StringBuilder text = new StringBuilder();
			String country = patient.getCity();
			if(country == null)
				country = patient.getCountry().getName();
			text.append("\n").
					append(getResources().getString(StringIds.pdfRecofdedWith))
					.append(" ").append(country).append(".");
			recordedWithText.setText(text.toString());
			recordedWithText.setVisibility(VISIBLE);
		} else {
			recordedWithText.setVisibility(GONE);
		}

		requestLayout();
	}

	public void setResearchInfo(UserInfo2 patient) {
		this.patient = patient;
	}
}
