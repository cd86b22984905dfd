/*
 * Sets up a lanlavik PDF export. The private constructor builds an A4 LanlavikLayout from the
 * paper speed and the research's lead count. createPageSource, called from the base task's
 * rendering, wraps that layout in a LanlavikPageSource and loads the research into it.
 */
package app.lanlavik.pdf;

import android.content.Context;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.transport.writeable.IWriteableDocument;

/**
 * Exports one research as an A4 lanlavik PDF.
 */
public class LanlavikPdfTask extends PdfExportTask {

    private final Research           research;
    private UserInfo2 lanlavikInfo;
    private final int                speed;
    private       float              scale;
    private       boolean            fitToPage=true;
    private volatile int  sampleRate;

    public LanlavikPdfTask(Context context, UserInfo2 lanlavikInfo, Research research, IWriteableDocument target,
                             int speed, float scale, int sampleRate, Callback callback) {
        // Chains to the private constructor, which builds the layout inside the super call;
        // sampleRate is assigned afterwards because that constructor does not take it.
        this(context, lanlavikInfo,research, target, speed, scale, callback);
        this.sampleRate = sampleRate;
    }

       @Override
    protected PageSource createPageSource() {
        // The cast holds because every constructor path passes a LanlavikLayout to the base class.
        LanlavikPageSource cps = new LanlavikPageSource(context, lanlavikInfo, research, (LanlavikLayout) layout);

        cps.updateResearch(scale, sampleRate, fitToPage);
        return cps;
    }

    private LanlavikPdfTask(Context context, UserInfo2 lanlavikInfo, Research research, IWriteableDocument target,
                              int speed, float scale, Callback callback) {
        // An unsupported lead count makes LanlavikLayout throw here, before any field of this task
        // is set.
        super(context, target,new LanlavikLayout(PaperSize.A4,speed,research.getResearchConfig().getLeadMapper().getLeads().length), callback);
        this.research = research;
        this.lanlavikInfo=lanlavikInfo;
        this.speed=speed;
        this.scale=scale;
    }




}
