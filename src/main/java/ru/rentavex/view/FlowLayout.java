/*
 * Sorts the visible children into FlowLine rows along the main axis, then places them at those
 * positions. onMeasure rebuilds the lines list and stores each child's main and cross size in its
 * LayoutParams. onLayout only reads that list, so it relies on a measure pass having run first.
 * The orientation lives in LayoutConfiguration: horizontal flows left to right with lines stacked
 * downward, and vertical flows top to bottom with lines side by side.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in lines along its orientation, starting a new line when the next child
 * does not fit.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Shared with each FlowLine, which receives it when created.
     */
    private final LayoutConfiguration config;
    /**
     * Filled by onMeasure and read by onLayout.
     */
    private final List<FlowLine> lines = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config = new LayoutConfiguration(context, attrs);
    }

    public int getOrientation() {
        return config.getOrientation();
    }

    public void setOrientation(int orientation) {
        config.setOrientation(orientation);
        requestLayout();
    }

    private boolean isHorizontal() {
        return config.getOrientation() == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The main axis is width when horizontal and height when vertical; the cross values belong
        // to the other axis.
        int paddingMain = isHorizontal() ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int paddingCross = isHorizontal() ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int mainSpec = isHorizontal() ? widthMeasureSpec : heightMeasureSpec;
        // An unbounded spec gives Integer.MAX_VALUE as the line limit. Otherwise the limit is the
        // spec size less padding; for example, 300 wide with 16+16 padding leaves 268.
        int maxLength = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(mainSpec) - paddingMain;

        // Each pass starts from one empty line, so a layout with no visible children still has one
        // line.
        lines.clear();
        FlowLine line = new FlowLine(maxLength, config);
        lines.add(line);
        int lineLength = 0;
        int longestLine = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children join no line, so onLayout never positions them and they take no space.
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the full parent specs, with nothing counted as
            // already used by earlier children.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Set before the sizes are read, so getMainMargin and getCrossMargin pick the margins
            // for the current orientation.
            lp.horizontal = isHorizontal();
            lp.mainSize = isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
            lp.crossSize = isHorizontal() ? child.getMeasuredHeight() : child.getMeasuredWidth();
            // A child starts a new line only when the current line already has views and canFit
            // refuses it. The first child of a line is therefore always placed there, even if it
            // is longer than maxLength.
            if (!line.getViews().isEmpty() && !line.canFit(child)) {
                line = new FlowLine(maxLength, config);
                lines.add(line);
                lineLength = 0;
            }
            line.addView(child);
            // Each child adds its margins plus its size; with margins 4+4 and width 100 a child
            // adds 108, and two such children give 216, which stays longestLine unless a later
            // line is longer.
            lineLength += lp.getMainMargin() + lp.getMainSize();
            longestLine = Math.max(longestLine, lineLength);
        }

        int crossOffset = 0;
        for (FlowLine l : lines) {
            l.addCrossSpacing(crossOffset);
            crossOffset += l.getCrossSize();
        }

        int mainSize = longestLine + paddingMain;
        int crossSize = crossOffset + paddingCross;
        // Main and cross sizes go to width and height by orientation, raised to the suggested
        // minimums, then fitted to the parent's spec by resolveSize.
        if (isHorizontal()) {
            setMeasuredDimension(resolveSize(Math.max(mainSize, getSuggestedMinimumWidth()), widthMeasureSpec),
                    resolveSize(Math.max(crossSize, getSuggestedMinimumHeight()), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(Math.max(crossSize, getSuggestedMinimumWidth()), widthMeasureSpec),
                    resolveSize(Math.max(mainSize, getSuggestedMinimumHeight()), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (FlowLine line : lines) {
            // Each line starts at its own main spacing, and its children follow one another by
            // margin plus size, as in onMeasure.
            int main = line.getMainSpacing();
            for (Object item : line.getViews()) {
                View child = (View) item;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (isHorizontal()) {
                    // Positions are relative to this view, so only padding, the line offsets and
                    // the child's leading margin are added.
                    int x = getPaddingLeft() + main + lp.leftMargin;
                    int y = getPaddingTop() + line.getCrossSpacing() + lp.topMargin;
                    child.layout(x, y, x + w, y + h);
                } else {
                    int x = getPaddingLeft() + line.getCrossSpacing() + lp.leftMargin;
                    int y = getPaddingTop() + main + lp.topMargin;
                    child.layout(x, y, x + w, y + h);
                }
                main += lp.getMainMargin() + lp.getMainSize();
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass. Children added with other params are converted
        // through generateLayoutParams before onMeasure casts them.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the source params carry them.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Margins and measured size of a child along the flow (main) and across it (cross).
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * Set from the parent's orientation on every measure; the margin getters read it.
         */
        boolean horizontal = true;
        /**
         * Filled by onMeasure from the child's measured size; zero until the first measure.
         */
        int mainSize;
        int crossSize;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public int getMainMargin() {
            return horizontal ? leftMargin + rightMargin : topMargin + bottomMargin;
        }

        public int getCrossMargin() {
            return horizontal ? topMargin + bottomMargin : leftMargin + rightMargin;
        }

        public int getMainSize() {
            return mainSize;
        }

        public int getCrossSize() {
            return crossSize;
        }
    }
}
