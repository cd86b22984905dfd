/*
 * Adapts a PdfLanlavikExportView to the PageSource contract. The constructor creates the view and
 * gives it the user info, and updateResearch then loads the research and layout with a scale, page
 * and fit flag. The paging methods forward to the view, and hasNext reports the view's interactive
 * flag.
 */
package app.lanlavik.pdf;

import android.content.Context;
import android.view.View;

import app.resources4.ColorPalette;
import app.scale.PageScale;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.common.storage.pdfexport.PdfLanlavikExportView;

/**
 * Supplies lanlavik pages from a PdfLanlavikExportView built from one research and one layout.
 */
public class LanlavikPageSource extends PageSource {
    private final PdfLanlavikExportView exportView;
    private final Research research;
    private final UserInfo2 researchInfo;
    private final LanlavikLayout layout;

    public LanlavikPageSource(Context context, UserInfo2 uinfo, Research research, LanlavikLayout layout) {
        super(context);
        this.researchInfo = uinfo;
        this.research = research;
        this.layout=layout;
        this.exportView = new PdfLanlavikExportView(context);
        exportView.setResearchInfo(uinfo);
    }

    /**
     * Default scale is the reciprocal of the PageScale factor under the default palette settings;
     * for example, a factor of 2 gives 0.5.
     */
    private float computeScale() {
        return 1.0f / new PageScale(research, context, PageScale.settingsFor(ColorPalette.DEFAULT)).factor();
    }

    @Override
    public int currentPage() {
        return exportView.getCurrentPage();
    }

    @Override
    public int pageCount() {
        return exportView.getPages();
    }

    @Override
    public void close() {
        exportView.resetView();
    }

    @Override
    public boolean hasNext() {
        return exportView.isInteractive();
    }

    @Override
    public View pageView() {
        // The view is refreshed before it is handed out, so the caller draws its latest state.
        exportView.refreshView();
        return exportView;
    }

    public void updateResearch(float requestedScale, int requestedPage, boolean fitToPage) {

        // Only a requested scale of exactly 0 selects the computed default; any other value,
        // negative included, is passed through unchanged.
        float applicableScale = requestedScale == 0 ? computeScale() : requestedScale;
        exportView.setResearch(research,layout, fitToPage, requestedPage, applicableScale);
    }
}
