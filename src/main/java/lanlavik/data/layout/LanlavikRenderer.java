/*
 * Builds one texture atlas holding a grid panel, a ruler panel and four lead-label strips. It
 * records a region for each piece, so lead geometry can later be looked up by channel index. Set
 * the skin first; initLayout, or run, then places the panels and sizes the texture to powers of
 * two. run paints every panel into a new bitmap and uploads it once. release frees the bitmap and
 * clears ready but keeps the layout and its regions, so the next run repaints and uploads without
 * laying out again.
 */
package lanlavik.data.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.android.grafika.gles10.GLException;

import dongle.ecg.Lead;
import ru.ixrevia.common.lanlavik.gl.GlTask;

public class LanlavikRenderer extends BaseRenderer implements GlTask {
	private final Context appContext;
	GridPanel  gridPanel;
	RulerPanel rulerPanel;
	LeadLabelPanel panelI, panelII, panelIII, panelCh;
	private boolean ready;
	private boolean layoutDone;
	private DataSeries skin;

	public LanlavikRenderer(Context context){
		appContext = context.getApplicationContext();
	}

	private void drawLeadPanel(LeadLabelPanel panel){
		Lead[] keys = panel.leads;
		Rect panelBounds = panel.getBounds();
		for (int k=0; k<keys.length; k++) {
			Lead lead = keys[k];
			// Registers, rather than paints, one region per lead: the label's strip-relative rect
			// inside the panel's placed bounds.
			addRegion(panel.getLabelBounds(k), panelBounds, leadChannelIndex(lead));
		}
	}

	private int leadChannelIndex(Lead lead) {
		// Grid and ruler use ids 1 and 2 in initLayout; leads use 3 to 17, and getLeadSize and
		// getLeadBounds look up regions by these same ids.
		switch (lead){
			case I:   return 3;
			case II:  return 4;
			case III: return 5;
			case aVR: return 6;
			case aVL: return 7;
			case aVF: return 8;
			case V1:  return 9;
			case V2:  return 10;
			case V3:  return 11;
			case V4:  return 12;
			case V5:  return 13;
			case V6:  return 14;
			case CH0: return 15;
			case CH1: return 16;
			case CH2: return 17;
			default:
				throw new IllegalArgumentException("not implemented for lead "+lead.name());
		}
	}

	@Override
	public boolean isDone(){
		return ready;
	}

	@Override
	public void run(Context context) throws GLException {
		if (!ready) {
			if (!layoutDone) initLayout();
			// The bitmap needs the texture size that layout computes, so layout must come first.
			bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			gridPanel.draw(bitmap);
			rulerPanel.draw(bitmap);
			panelI.draw(bitmap);
			panelII.draw(bitmap);
			panelIII.draw(bitmap);
			panelCh.draw(bitmap);
			upload(bitmap);
			ready = true;
		}
	}

	@Override
	public void release(){
		super.release();
		if (bitmap!=null) bitmap.recycle();
		bitmap = null;
		ready = false;
	}



	/**
	 * Set bounds for view(s) forming vertical panel
	 * @param items views to layout
	 */
	Rect layoutPanels(BoundsProvider... items){
		Rect result = new Rect();
		result.left = 0;
		result.top = 0;
		// The first two items stack in the left column with a 1 px gap; at least two items are
		// required.
		for (int i = 0; i <2; i++){
			if (i>0) result.bottom++; // padding - between
			Rect v_bound = items[i].getBounds();
			// Offsets move each provider's own rect, so running this twice on the same panels
			// would shift them again.
			v_bound.offset(0, result.bottom);
			result.bottom += v_bound.height();
			if (result.right<v_bound.right) result.right = v_bound.right;
		}
		int sec_col = items[1].getBounds().right +1;
		// If item 0 is 100 px tall, the other items start at y = 101, beside item 1, at x one past
		// item 1's right edge.
		result.bottom = items[0].getBounds().height(); // reset y offset
		for (int i = 2; i <items.length; i++){
			result.bottom++; // padding - between
			Rect v_bound = items[i].getBounds();
			v_bound.offset(sec_col, result.bottom);
			result.bottom += v_bound.height();
			if (result.right<v_bound.right) result.right = v_bound.right;
		}

		result.right  = roundUpPow2(result.width());
		result.bottom = roundUpPow2(result.height());
		return result;
	}

	public void initLayout(){
		// Runs only while the layout is not done yet.
		if (!layoutDone) {
			// Uses whatever skin setSkin stored before this call.
			gridPanel   = new GridPanel(appContext, skin);
			rulerPanel  = new RulerPanel(appContext);
			panelI      = new LeadLabelPanel(appContext, 16, 12, Lead.I,   Lead.V5, Lead.V6, Lead.aVL);
			panelII     = new LeadLabelPanel(appContext, 16, 12, Lead.II,  Lead.V3, Lead.V4, Lead.aVF);
			panelIII    = new LeadLabelPanel(appContext, 16, 12, Lead.III, Lead.V1, Lead.V2, Lead.aVR);
			panelCh     = new LeadLabelPanel(appContext, 16, 12, Lead.CH0, Lead.CH1, Lead.CH2);

			Rect bound = layoutPanels(gridPanel, rulerPanel, panelI, panelII, panelIII, panelCh);
			textureWidth  = bound.right;
			textureHeight = bound.bottom;

			addRegion(gridPanel.getPixelRect(), gridPanel.getBounds(), 1);
			addRegion(rulerPanel.getCellBounds(), rulerPanel.getBounds(), 2);
			drawLeadPanel(panelI);
			drawLeadPanel(panelII);
			drawLeadPanel(panelIII);
			drawLeadPanel(panelCh);

			layoutDone = true;
		}
	}

	public float getHeaderScale() {
		// Valid only after initLayout, because the panels stay null until then.
		return gridPanel.getScaledThickness();
	}

	public ViewSize getLeadSize(Lead lead) {
		return getFrame(leadChannelIndex(lead));
	}

	public RectF getLeadBounds(Lead lead) {
		return getRect(leadChannelIndex(lead));
	}

	public float getHalfStep() {
		return rulerPanel.getCellSize()/2.0F;
	}

	public boolean isLayoutDone() {
		return layoutDone;
	}

	int roundUpPow2(int x) {
		if (x<0){
			return 0;
		}
		// For example, 300 becomes 299, smears to 511 and returns 512; 512 stays 512, and 0 yields
		// 0.
		--x;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x+1;
	}

	public void setSkin(DataSeries src){
		skin = src;
	}
}
