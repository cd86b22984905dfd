package app.lanlavik.pdf;

/**
 * Page layout for a lanlavik printout, chosen from the channel count; speed is the paper speed
 * in mm/s, passed on to the page's time span and width.
 */
public class LanlavikLayout extends PageMetrics {
    public final LeadMode mode;
    public final int      speed;
    public final float     pageSeconds;
    public final float pageWidth;

    /**
     * channelCount must be 1, 3, 6, 8 or 12 and paper must be A4, otherwise the super call throws
     * before any field is set.
     */
    public LanlavikLayout(PaperSize paper , int speed, int channelCount) {
        super(layoutFor(paper, channelCount));
        this.speed=speed;
        this.mode = LeadMode.fromLeadCount(channelCount);
        this.pageSeconds = mode.spacingFor(geometry, speed);
        this.pageWidth =computeWidth(mode, pageSeconds, speed);
    }
    /**
     * Per-mode width in mm from the page's seconds. Leads1 divides by 3 and Leads12 doubles and
     * adds 1.5, mirroring the formulas in LeadMode.computeSpacing.
     */
    private static float computeWidth(LeadMode mode, float pageSeconds, float speed) {

        switch (mode) {
            case Leads1 : return (pageSeconds * speed) / 3.0f;
            case Leads3 : return pageSeconds * speed ;
            case Leads6 : return pageSeconds * speed ;
            case Leads8 : return pageSeconds * speed ;
            case Leads12 : return 2.0f * pageSeconds * speed + 1.5f;

            default:  throw new RuntimeException("not implemented for mode " + mode.name());
        }
    }
    /**
     * Vertical gap between rows in millimetres, passed as the geometry's bottom margin: 10 for up
     * to six leads, 5 for eight or twelve.
     */
    private static float gapFor(LeadMode mode){

        switch (mode) {
            case Leads1 :
            case Leads3 :
            case Leads6 : return 10.0f ;

            case Leads8 :
            case Leads12 : return 5.0f ;

            default:  throw new RuntimeException("not implemented for mode " + mode.name());

        }

    }
    private static PageGeometry layoutFor(PaperSize paper, int channelCount) {

        LeadMode mode=LeadMode.fromLeadCount(channelCount);

        Orientation orientation=orientationFor(paper,mode);

        float  spaceHeight=gapFor(mode);

        // Margins are in millimetres: left 5, top 7, right 9.5, with the mode's gap as the bottom
        // margin.
        return new PageGeometry(paper, orientation, 5.0f, 7.0f, 9.5f, spaceHeight);
    }

    private static Orientation orientationFor(PaperSize paper,LeadMode mode){

        // Only A4 is handled; any other paper throws here.
        if (paper != PaperSize.A4)
            throw new RuntimeException("not implemented for paper: " + paper.name());

        switch (mode) {
            case Leads1 :
            case Leads12 :
            case Leads3  : return Orientation.Landscape;

            case Leads8 :
            case Leads6 : return Orientation.Portrait;

            default:  throw new RuntimeException("not implemented for mode " + mode.name());

       }
        }

    public float scale() {
        return 1.5f;
    }

    /**
     * Page number is one-based. Example: 30000 ms with a 25 second page gives 30 / 25 + 1 = 2.2,
     * truncated to page 2.
     */
    public int pageAt(long timeMs) {
        return (int) (( timeMs / 1000  ) / pageSeconds + 1);
    }
}
