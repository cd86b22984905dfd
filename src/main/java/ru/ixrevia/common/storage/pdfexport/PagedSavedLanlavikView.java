/*
 * Custom View that pages through a saved recording and draws one page at a time with a
 * CardiogramPainter. setResearch must come first to set the signal, reader and leads, then
 * setLayoutMode, since both layout paths switch on the mode. layoutPages, or setPageByViewSize
 * followed by onLayout, builds a ScaleConfig, a SampleBuffer holding one page of samples, and a
 * painter that reads that buffer. loadNextPage pulls DataChunks from the reader until a page is
 * full or the reader ends, tells the painter how many samples to draw and advances currentPage.
 * closeSource releases the reader.
 */
package ru.ixrevia.common.storage.pdfexport;

import draw.CardiogramPainter;
import ecg.draw.ScaleConfig;

import dongle.ecg.DataChunk;
import dongle.ecg.Lead;

import app.ecg.RecordingSession;

import app.buffer.SampleBuffer;

import app.lanlavik.pdf.PaperSpeed;
import app.lanlavik.pdf.LeadMode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Research;

public class PagedSavedLanlavikView extends View {
    /**
     * Holds samples for the page being drawn; replaced whenever the page size in samples changes.
     */
    SampleBuffer pageBuffer;
    /**
     * Reader created by research.createReader(); each next() item is cast to DataChunk.
     */
    ClosableIterator source;
    RecordingSession signal;

    CardiogramPainter painter;
    /**
     * Pages loaded so far; it becomes 1 after the first successful loadNextPage.
     */
    int currentPage;

    /**
     * Page capacity in samples, taken from ScaleConfig.getPixelWidth().
     */
    int pageCount;
    float pageDurationSec;

    ScaleConfig layout;
    PaperSpeed quality = PaperSpeed.QualityFull;

    LeadMode layoutMode;
    private int contentWidth;
    private int contentHeight;
    private float scale;
    private int resolution;
    /**
     * Set by setPageByViewSize; while false, updateWidth ignores layout passes.
     */
    private boolean pageBySizeEnabled;
    private float lanlavikHSpace;
    private float mvPerMm;
    Research research;
    Lead[] leads;

    public PagedSavedLanlavikView(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework always calls draw, where the painter
        // renders.
        setWillNotDraw(false);
    }

    public PagedSavedLanlavikView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public PagedSavedLanlavikView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void closeSource() {
        try {
            source.close();
        }
        catch (IOException e) { Log.e("PagedSavedLanlavikVie", e.getMessage(), e); };
    }

    public boolean hasNextPage() {
        // True while samples remain buffered or the reader still has chunks.
        return pageBuffer.getAvailable() > 0 || source.hasNext();
    }

    //read page of data from source file to current view
    public boolean loadNextPage() {
        //fill buffer
        while (pageBuffer.getAvailable() < pageCount && source.hasNext()) {
            DataChunk chunk = (DataChunk) source.next();
            pageBuffer.addBatch(chunk);
        }

        //check if any data left
        if (pageBuffer.getAvailable() == 0)
            return false;

        //clear previous contents
        painter.clear();

        //draw page (finally)
        int toDrawCount = Math.min(pageCount, pageBuffer.getAvailable());
        // The last page may be partial, e.g. a page of 1000 samples with 400 available draws 400.
        painter.setSampleCount(toDrawCount);

        currentPage += 1;
        return true;
    }

    /**
     * @param scale pixels in inch (width / 25.4 = logical dp width)
     **/
    void layoutPages(float pageDurationSec, float width_mm, float scale, int resolution, float mvPerMm) {
        this.scale = scale;
        this.resolution = resolution;
        this.pageDurationSec = pageDurationSec;
        this.mvPerMm = mvPerMm;

        // A fresh ScaleConfig picks up the current signal, mode, quality, scale and resolution.
        layout = new ScaleConfig(signal, scale, resolution, mvPerMm, layoutMode, quality);
        layout.setZoom(pageDurationSec);
        pageCount = layout.getPixelWidth();
        // Millimetres to pixels via inches, plus 3: e.g. 250 mm at scale 160 gives round(1574.8) +
        // 3 = 1578.
        contentWidth = Math.round(width_mm / 25.4f * scale) + 3;
        switch (layoutMode) {
            case Leads1:
                // Single-lead mode reserves three lanes of height whatever leads.length is.
                contentHeight = layout.getLaneLength() * 3 + 3;
                break;
            case Leads3:
            case Leads6:
            case Leads8:
                contentHeight = layout.getLaneLength() * leads.length + 3;
                break;
            case Leads12:
                // 12-lead mode stacks half the lanes vertically, e.g. 12 leads with lane length
                // 100 give 600 + 3 = 603.
                contentHeight = (layout.getLaneLength() * leads.length) / 2 + 3;
                break;
            default:
                // Any other mode stops layout with a RuntimeException.
                throw new RuntimeException("not implemented for mode " + layoutMode.name());
        }

        // Buffer and painter are rebuilt together because the painter draws from this buffer.
        pageBuffer = new SampleBuffer(signal, pageCount);
        painter = new CardiogramPainter(pageBuffer, layoutMode, contentWidth, contentHeight, scale, layout);
        painter.setCollHSpace(lanlavikHSpace);

        // Resizes the view to the computed content, so the view must already have layout params
        // from its parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        setLayoutParams(layoutParams);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing beyond the base View is drawn until layoutPages or updateWidth creates the
        // painter.
        if (painter != null)
            painter.draw(canvas);
    }

    //change page count to match given view width
    void updateWidth(int newWidth) {
        if (!pageBySizeEnabled)
            return;

        //nothing to do if the width is unchanged
        if (contentWidth == newWidth)
            return;

        // Starts from a new ScaleConfig; the new buffer drops samples held in the old one, and the
        // closing loadNextPage reads onward from the reader and increments currentPage.
        layout = new ScaleConfig(signal, scale, resolution, mvPerMm, layoutMode, quality);
        // Inverts the width formula: pixels to inches, to millimetres, divided by resolution; e.g.
        // 1600 px, scale 160, resolution 25 give 10.16.
        pageDurationSec = (float) newWidth / scale * 25.4f / resolution;
        if (layoutMode == LeadMode.Leads12)
            pageDurationSec /= 2; //dual page mode for 12 lead
        layout.setZoom(pageDurationSec);
        pageCount = layout.getPixelWidth();

        // Stored before resizing, so the next onLayout with this same width returns early and does
        // not rebuild again.
        contentWidth = newWidth;
        switch (layoutMode) {
            case Leads1:
            case Leads3:
            case Leads6:
            case Leads8:
                // Unlike layoutPages, no 3-pixel margin is added and single-lead mode uses
                // leads.length lanes.
                contentHeight = layout.getLaneLength() * leads.length;
                break;
            case Leads12:
                contentHeight = (layout.getLaneLength() * leads.length) / 2;
                break;
            default:
                throw new RuntimeException("not implemented for mode " + layoutMode.name());
        }

        //update buffer
        pageBuffer = new SampleBuffer(signal, pageCount);

        //set up painter
        painter = new CardiogramPainter(pageBuffer, layoutMode, contentWidth, contentHeight, scale, layout);
        painter.setCollHSpace(lanlavikHSpace);

        //update the size of this view
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        setLayoutParams(layoutParams);

        //load a page with the new layout
        loadNextPage();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public float getMvPerMm() { return mvPerMm; }

    public float getPageStartSec() {
        // Pages are counted from 1: page 3 with 10-second pages starts at 20; before any page is
        // loaded the result is negative.
        return ((float)(currentPage - 1)) * pageDurationSec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int newWidth = right - left;
        // Every layout pass may rebuild the pages to fit the new width.
        updateWidth(newWidth);
    }

    public void setLanlavikCollHSpace(float value) {
        lanlavikHSpace = value;
        //painter exists only after layoutPages, which applies the stored value itself
        if (painter != null)
            painter.setCollHSpace(value);
    }

    public void setLayoutMode(LeadMode newMode) {
        layoutMode = newMode;
    }

    /**
     * Only scale and resolution are stored; the page duration is worked out later in updateWidth
     * from the view width.
     */
    public void setPageByViewSize(float scale, int resolution) {
        this.scale = scale;
        this.resolution = resolution;
        pageBySizeEnabled = true;
    }

    public void setQuality(PaperSpeed value) {
        this.quality = value;
    }

    public void setResearch(Research research) {
        this.research = research;
        // signal and leads both come from the research config; source is replaced with a reader
        // from createReader.
        signal = research.getResearchConfig();
        source = research.createReader();
        leads = research.getResearchConfig().getLeadMapper().getLeads();
    }
}
