/*
 * Wraps an inflated constraint layout as a popup with a zigzag-edged background, a title, an OK
 * button and an optional checkbox, placed against an anchor view. bind applies a PopupContent in a
 * set order: title, color, button background and checkbox layout. It then calls showAt, which
 * works out the arrow position from the anchor's screen x, rebuilds the background and constrains
 * the popup to the anchor's id before making it visible. Pressing OK hides the popup and passes
 * the bound content and the checkbox state to the listener. Most public methods call
 * ensureInflated before touching the views.
 */
package app.dongle.view;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.view.LayoutHolder;
import ru.ixrevia.ecgdongle.view.MaxHeightScrollView;
import ru.ixrevia.ecgdongle.view.ZigzagEdgeDrawable;

public class ConfirmPopup      extends LayoutHolder
{
    private TextView titleText;
    private Button   okButton;
    private CheckBox confirmCheck;
    private ConstraintLayout rootLayout;
    /**
     * The content from the last bind, handed back to the listener on dismiss; it stays null if
     * dismiss runs before any bind completes.
     */
    private PopupContent content;
    private MaxHeightScrollView scrollView;

    /**
     * Immutable description of one popup: which strings, colors and drawables to use, whether the
     * checkbox shows and which side of the anchor to use; kind is not read in this class.
     */
    public static class PopupContent
    {
        public final int     kind;
        public final int     titleRes;
        public final int     colorRes;
        public final int     buttonBackgroundRes;
        public final boolean checkboxVisible;
        public final boolean arrowAbove;

        public PopupContent(int kind, int titleRes, int colorRes, int buttonBackgroundRes, boolean checkboxVisible, boolean arrowAbove)
        {
            this.kind = kind;
            this.titleRes = titleRes;
            this.colorRes = colorRes;
            this.buttonBackgroundRes = buttonBackgroundRes;
            this.checkboxVisible = checkboxVisible;
            this.arrowAbove = arrowAbove;
        }
    }

    /**
     * Replaced whenever applyBackground or applyArrow runs; setColor and showAt act on whichever
     * drawable is current.
     */
    private ZigzagEdgeDrawable background;
    ConfirmListener listener;

    /**
     * Passed to the arrow drawable truncated to int, so a radius of 7.9 becomes 7.
     */
    float radius;
    /**
     * Remembered by setColor so that applyArrow can rebuild the drawable with the same color.
     */
    int color;

    public ConfirmPopup(ViewGroup parentView)
    {
        super(parentView, R.layout.confirm_popup_zigzag);
    }

    @Override
    protected void onInflated()
    {
        super.onInflated();
        // The inflated root must be a ConstraintLayout; the cast throws otherwise.
        rootLayout = (ConstraintLayout)view;
        titleText = rootLayout.findViewById(R.id.dialog_popup_text);
        okButton = rootLayout.findViewById(R.id.dialog_popup_ok);
        confirmCheck = rootLayout.findViewById(R.id.dialog_popup_checkbox);
        scrollView = rootLayout.findViewById(R.id.dialog_popup_scrollview);

        // Below API 21 the checkbox is given an explicit drawable background.
        if (Build.VERSION.SDK_INT < 21)
            confirmCheck.setBackgroundResource(R.drawable.checkbox);
        okButton.setOnClickListener(this::onOkClicked);
        // The scroll area is capped at a third of the screen height, e.g. 1920 px gives 640 px.
        scrollView.setMaxHeight(rootLayout.getResources().getDisplayMetrics().heightPixels/3);
        // 400 dp converted to pixels; at density 2.0 this is 800 px.
        rootLayout.setMaxWidth((int)(400 * rootLayout.getResources().getDisplayMetrics().density));
        rootLayout.setVisibility(View.GONE);
        // With leftX 0, applyBackground takes the branch that builds the drawable from the context
        // and rightX only, so a background exists before setColor is called.
        applyBackground(0, 0);
    }

    public  void dismiss()
    {
        // Does nothing before inflation; otherwise the listener is told even if the popup was
        // already hidden, so a repeated dismiss reports twice.
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            if (listener != null)
                listener.onConfirm(content, confirmCheck.isChecked());
        }
    }

    public int getVisibilityState()
    {
        if (rootLayout == null)
            return View.GONE;
        else {
            return rootLayout.getVisibility();
        }
    }

    public void onOkClicked(View view)
    {
        // Acts only for clicks from the OK button's id.
        if (view.getId() == R.id.dialog_popup_ok)
            dismiss();
    }

    public void applyBackground(int rightX, int leftX)
    {
        ensureInflated();
        // A leftX of 0 selects the constructor taking the context and rightX; any other value uses
        // both x values instead.
        if (leftX == 0) {
            background = new ZigzagEdgeDrawable(rootLayout.getContext(), rightX);
            rootLayout.setBackground(background);
        }
        else {
            background = new ZigzagEdgeDrawable(rightX, leftX);
            rootLayout.setBackground(background);
        }
    }

    public void setColor(int color)
    {
        ensureInflated();
        this.color = color;
        // Changes the current drawable in place; a later applyArrow creates a fresh one from the
        // stored color.
        background.setColor(color);
    }

    public void setButtonBackground(int buttonRes)
    {
        ensureInflated();
        okButton.setBackgroundResource(buttonRes);
    }

    public void applyArrow(int[] arrowLeftX, boolean arrowOnBottom)
    {
        ensureInflated();
        // A new drawable is built on each call from the stored color and radius, the arrow x
        // positions and whether the arrow is on the bottom.
        background = new ZigzagEdgeDrawable(rootLayout.getContext(),
                color,
                (int)radius,
                arrowLeftX,
                arrowOnBottom);
        rootLayout.setBackground(background);
    }

    public void layoutCheckbox(boolean includeCheckBox)
    {
        ensureInflated();
        // Unchecked on each layout so a previous answer does not carry over into the next bind.
        confirmCheck.setChecked(false);
        confirmCheck.setVisibility(includeCheckBox ? View.VISIBLE : View.GONE);
        ConstraintLayout.LayoutParams buttonParams;
        buttonParams =(ConstraintLayout.LayoutParams)okButton.getLayoutParams();
        ConstraintLayout.LayoutParams scrollParams;
        scrollParams =(ConstraintLayout.LayoutParams)scrollView.getLayoutParams();
        // With the checkbox, the button is centred on it vertically (top and bottom tied to it)
        // and the scroll area ends above it. Without it, the button sits below the scroll area and
        // is pinned to the parent bottom, and the scroll area ends above the button.
        if (includeCheckBox) {
            buttonParams.bottomToBottom = confirmCheck.getId();
            buttonParams.topToTop = confirmCheck.getId();
            buttonParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            scrollParams.bottomToTop = confirmCheck.getId();
        }
        else {
            buttonParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            buttonParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            buttonParams.topToBottom = scrollView.getId();
            scrollParams.bottomToTop = okButton.getId();
        }
    }

    public void setTitleText(int res)
    {
        ensureInflated();
        titleText.setText(res);
    }

    public void setListener(ConfirmListener listener)
    {
        this.listener = listener;
    }

    public void bind(View anchor, PopupContent content)
    {
        ensureInflated();
        Resources res = rootLayout.getResources();
        setTitleText(content.titleRes);
        // The color resource is resolved to a value before showAt runs, so the arrow drawable
        // built there picks up the new color.
        setColor(res.getColor(content.colorRes));
        setButtonBackground(content.buttonBackgroundRes);
        layoutCheckbox(content.checkboxVisible);
        showAt(anchor, content.arrowAbove);

        // Stored only after showing, so the listener receives this content on the next dismiss.
        this.content = content;
    }

    public void showAt(View anchor, boolean above)
    {
        ensureInflated();
        int[] coordinates = new int[2];
        anchor.getLocationOnScreen(coordinates);
        // Screen x of the anchor's left edge plus half its width; an anchor at x 100 that is 60 px
        // wide gives 130.
        int anchorCenter = coordinates[0] + (anchor.getRight() - anchor.getLeft())/2;
        ViewParent parent = rootLayout.getParent();
        // When the popup's parent is a View, coordinates are overwritten with the parent's screen
        // position, so the arrow x becomes relative to the parent's left edge (130 − 20 = 110 for
        // a parent at x 20). Otherwise coordinates still hold the anchor's own position and the
        // result is just half the anchor's width.
        if (parent instanceof View) {
            View parentView = (View)parent;
            parentView.getLocationOnScreen(coordinates);
            parentView.getHeight();
        }
        int arrowPosition = anchorCenter - coordinates[0];
        int[] arrowPoints = new int[] {arrowPosition};
        applyArrow(arrowPoints, above);
        ConstraintLayout.LayoutParams layoutParams;
        layoutParams =(ConstraintLayout.LayoutParams)rootLayout.getLayoutParams();
        if (layoutParams != null) {
            // A quarter of the value returned by background.getHeight() is taken off the anchor
            // height; for an anchor 48 px high and a value of 40 this gives a margin of 48 − 10 =
            // 38.
            int halt = background.getHeight()/4;
            // When above is true the popup's top is tied to the anchor's top with a top margin;
            // otherwise its bottom is tied to the anchor's bottom with a bottom margin.
            if (above) {
                layoutParams.topMargin = anchor.getHeight() - halt;
                layoutParams.bottomMargin = 0;
                layoutParams.topToTop = anchor.getId();
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            }
            else {
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = anchor.getHeight() - halt;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = anchor.getId();
            }
        }

        rootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the bound content and whether the checkbox was checked when the popup was
     * dismissed.
     */
    public interface ConfirmListener
    {
        void onConfirm(PopupContent content, boolean checked);
    }
}
