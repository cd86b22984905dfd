/*
 * Measures a row of text labels once, when constructed, then paints each one as a white rounded
 * box with black centred text. Label rects are laid out left to right, relative to the strip.
 * getBounds returns the strip's own bounds rect by reference, so layout code can offset it in
 * place. draw then paints at that placed spot.
 */
package lanlavik.data.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public abstract class LabelStrip extends BoundsProvider {
	final String[] labels;
	final Rect[] labelBounds;
	final Rect bounds;
	 DisplayMetrics displayMetrics;
	 int maxHeight, totalWidth;
	private final float textSize;
	private float padding;

	public LabelStrip(Context context, String[] labels, int textScale, int padding) {
		displayMetrics = context.getResources().getDisplayMetrics();
		this.labels = labels;
		this.labelBounds = new Rect[labels.length];
		// Padding and text size arrive in dp and become pixels; the text size is twice textScale.
		this.padding = padding*displayMetrics.density;
		this.textSize = textScale*2*displayMetrics.density;
		Paint p = createPaint();
		Rect bnd = new Rect();
		int max_height = 0,
			total_width = 0;
		for(int i=0; i<labels.length;i++) {
			String val = labels[i];
			p.getTextBounds(val, 0, val.length(), bnd);
			// With 24 px padding, 40 × 20 text becomes 88 × 68 and keeps its width because 88 is
			// not below 81.6; 10 px wide text would be widened to 81.
			labelBounds[i] = new Rect(0,0, bnd.right+bnd.left, bnd.height());
			labelBounds[i].right  = (int)(labelBounds[i].right  + 2 * this.padding);
			labelBounds[i].bottom = (int)(labelBounds[i].bottom + 2 * this.padding);
			if (labelBounds[i].right<labelBounds[i].bottom*1.2F)
				labelBounds[i].right = (int)(labelBounds[i].bottom*1.2F);
			labelBounds[i].offset(total_width, 0);
			// Labels sit 2 px apart, and the strip adds 2 px below its tallest label.
			total_width += labelBounds[i].width() + 2;
			if (labelBounds[i].height()>max_height)
				max_height = labelBounds[i].height();
		}
		maxHeight  = max_height + 2;
		totalWidth = total_width;
		bounds = new Rect(0, 0, totalWidth, maxHeight);
	}

	@Override public Rect getBounds() {
		return bounds;
	}

	public void draw(Bitmap bitmap){
		drawLabels(bitmap, bounds);
	}
	public void drawLabels(Bitmap canvasBitmap, Rect channelPanelRect) {
		Paint textPaint = createPaint();
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.clipRect(channelPanelRect);
		canvas.drawARGB(1, 255, 255, 255);
		RectF cursor = new RectF();
		Rect bnd2 = new Rect();
		int current_top = channelPanelRect.top;
		for (int i = 0; i< labels.length; i++){
			String key = labels[i];
			textPaint.getTextBounds(key, 0, key.length(), bnd2);
			cursor.set(labelBounds[i]);
			cursor.offset(channelPanelRect.left, channelPanelRect.top);
			textPaint.setColor(0xFFFFFFFF);
			canvas.drawRoundRect(cursor, padding, padding, textPaint);
			textPaint.setColor(0xFF000000);
			// Centres the text's measured extent in the box; the baseline places the text's bottom
			// one padding above the box's bottom.
			float x_pos = labelBounds[i].centerX()+channelPanelRect.left - (bnd2.left + bnd2.right)/2;
			float y_pos = cursor.bottom - padding - bnd2.bottom;
			canvas.drawText(labels[i], x_pos, y_pos, textPaint);
		}
	}

	/**
	 * Strip-relative; add the panel's placed left and top to get bitmap coordinates.
	 */
	public Rect getLabelBounds(int idx){
		return labelBounds[idx];
	}

	/**
	 * Builds a fresh Paint on each call, so colour changes in drawLabels stay local.
	 */
	Paint createPaint() {
		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setStrokeWidth(displayMetrics.density*1.1F);
		textPaint.setAntiAlias(true);
		return textPaint;
	}
}
