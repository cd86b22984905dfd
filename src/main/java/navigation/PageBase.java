/*
 * Holds a page's id, a bit set of navigation flags, a separate reuse marker and a pop count. Each
 * query method tests one bit, so the navigator can decide how the page goes onto the back stack.
 * Equality compares the id and both flag fields, while the hash uses only the id.
 */
package navigation;

/**
 * Base of {@link ru.ixrevia.ecgdongle.router.Page}: the page id and the flags that tell
 * app.ui3.PageNavigator how the page goes onto the fragment back stack.
 */
public abstract class PageBase {
    /** Primary pages (the start page) form their own group; moving between groups animates. */
    public static final int FLAG_PRIMARY = 1;
    /** The transaction is committed allowing state loss. */
    public static final int FLAG_COMMIT_IMMEDIATE = 2;
    /** The page is shown again even when it equals the visible one. */
    public static final int FLAG_FORCE_NAVIGATE = 4;
    /** The page is not stored when its transaction fails. */
    public static final int FLAG_NO_PERSIST = 8;
    /** The back stack is cleared before the page is shown. */
    public static final int FLAG_CLEAR_STACK = 16;
    /** The back stack is popped to an existing entry of the page, if there is one. */
    public static final int FLAG_POP_TO_TAG = 32;

    public final int pageId;
    /**
     * A bit set of the FLAG_ constants. addFlags and setPrimaryFlag only OR bits in, and nothing
     * in this class clears one.
     */
    public int flag;
    /**
     * Kept apart from flag: any nonzero value makes isReusable true, and addFlagT sets it to 1.
     */
    public int flagT;
    /** Number of back-stack entries to pop before the page is shown. */
    private int arg;

    protected PageBase(int pageId) {
        this.pageId = pageId;
    }

    protected void setPrimaryFlag() {
        flag |= FLAG_PRIMARY;
    }

    protected void addFlags(int flags) {
        flag |= flags;
    }

    protected void setArg(int value) {
        arg = value;
    }

    protected void addFlagT() {
        flagT = 1;
    }

    /**
     * True only when every bit of the argument is set. For example, hasFlag(FLAG_PRIMARY |
     * FLAG_CLEAR_STACK) is true for flag = 17 but false for flag = 1, and an argument of 0 is
     * always true.
     */
    public boolean hasFlag(int flags) {
        return (flag & flags) == flags;
    }

    /**
     * A primary page is where the app starts.
     */
    public boolean isInitialStart() {
        return hasFlag(FLAG_PRIMARY);
    }

    public boolean isReusable() {
        return flagT != 0;
    }

    public boolean skipsStack() {
        return hasFlag(FLAG_CLEAR_STACK);
    }

    public int getPopCount() {
        return arg;
    }

    public boolean isPopToTag() {
        return hasFlag(FLAG_POP_TO_TAG);
    }

    public int getGroup() {
        return hasFlag(FLAG_PRIMARY) ? 1 : 0;
    }

    public boolean isCommitImmediate() {
        return hasFlag(FLAG_COMMIT_IMMEDIATE);
    }

    public boolean isForceNavigate() {
        return hasFlag(FLAG_FORCE_NAVIGATE);
    }

    /**
     * Inverted, so persisting is the default and only FLAG_NO_PERSIST turns it off.
     */
    public boolean shouldPersist() {
        return !hasFlag(FLAG_NO_PERSIST);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageBase)) return false;
        PageBase other = (PageBase) o;
        // Pages with the same id but different flag or flagT are unequal. arg takes no part, so
        // pages that differ only in pop count compare equal.
        return pageId == other.pageId && flag == other.flag && flagT == other.flagT;
    }

    @Override
    public int hashCode() {
        // Uses only the id, which keeps it consistent with equals because equal pages always share
        // an id.
        return pageId;
    }
}
