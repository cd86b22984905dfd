package lanlavik.data.layout;

public class RenderContext {
    public final Segment[] entries;
    public boolean dirty = false;
    /**
     * Sweep mode: one pass whose matrices serve every range; scroll mode uses a second pass.
     */
    public boolean singlePass;

    /**
     * Makes count segments, each with room for views matrices.
     */
    public RenderContext(int count, int views) {
        entries = new Segment[count];
        for (int i = 0; i < count; ++i) {
            entries[i] = new Segment(views);
        }
    }
}
