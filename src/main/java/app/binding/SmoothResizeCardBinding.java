/*
 * Binds the widgets of R.layout.card_smoth_resize into final fields. inflate builds the layout and
 * passes it to bind. bind looks up eleven required children in a fixed order and throws naming the
 * first one absent; otherwise it passes them to the private constructor. getRoot returns the top
 * LinearLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ru.rentavex.view.SmoothResizeTextView;
import ru.ixrevia.ecgdongle.R;

/**
 * Every public field is non-null in a built instance. Field names do not mirror the layout IDs;
 * for example, firstText is filled from constraint_layout, constraintLayout from my_card_second
 * and layout from space.
 */
public final class SmoothResizeCardBinding {
    public final ConstraintLayout constraintLayout;
    public final TextView fifthText;
    public final LinearLayout layout;
    public final TextView firstText;
    public final SmoothResizeTextView resizeText;
    /**
     * Private and typed as LinearLayout. The cast in bind enforces that type, so a root of any
     * other class never produces an instance.
     */
    private final LinearLayout rootView;
    public final TextView secondText;
    public final AppCompatImageView imageView;
    public final TextView sixthText;
    public final SmoothResizeTextView secondResizeText;
    public final TextView thirdText;
    public final TextView fourthText;

    /**
     * Throws NullPointerException for the first absent ID and ClassCastException for a child or
     * root of the wrong class.
     */
    public static SmoothResizeCardBinding bind(View rootView) {
        // i holds the ID of the lookup underway, so after a failed check the throw names that
        // exact view. Example: if my_card_third is absent, i equals R.id.my_card_third.
        int i = R.id.constraint_layout;
        TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, R.id.constraint_layout);
        if (firstText != null) {
            i = R.id.constraint_second_layout;
            TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, R.id.constraint_second_layout);
            if (secondText != null) {
                i = R.id.first_line;
                AppCompatImageView imageView = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.first_line);
                if (imageView != null) {
                    i = R.id.linearLayout;
                    TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, R.id.linearLayout);
                    if (thirdText != null) {
                        i = R.id.linear_layout_today;
                        TextView fourthText = (TextView) ViewBindings.findChildViewById(rootView, R.id.linear_layout_today);
                        if (fourthText != null) {
                            i = R.id.my_card_first;
                            SmoothResizeTextView resizeText = (SmoothResizeTextView) ViewBindings.findChildViewById(rootView, R.id.my_card_first);
                            if (resizeText != null) {
                                i = R.id.my_card_second;
                                // From here the casts are implied by the assignment to a typed
                                // variable instead of written out. The check is the same: a view
                                // of another class throws ClassCastException.
                                ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, R.id.my_card_second);
                                if (constraintLayout != null) {
                                    i = R.id.my_card_third;
                                    TextView fifthText = ViewBindings.findChildViewById(rootView, R.id.my_card_third);
                                    if (fifthText != null) {
                                        i = R.id.second_line;
                                        TextView sixthText = ViewBindings.findChildViewById(rootView, R.id.second_line);
                                        if (sixthText != null) {
                                            i = R.id.space;
                                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.space);
                                            if (linearLayout != null) {
                                                i = R.id.third_line_text;
                                                SmoothResizeTextView secondResizeText = ViewBindings.findChildViewById(rootView, R.id.third_line_text);
                                                if (secondResizeText != null) {
                                                    // The root cast runs only after all eleven children
                                                    // were found. Argument order must match the
                                                    // constructor's parameters, because same-typed
                                                    // TextViews could be swapped without a compile
                                                    // error.
                                                    return new SmoothResizeCardBinding((LinearLayout) rootView, firstText, secondText, imageView, thirdText, fourthText, resizeText, constraintLayout, fifthText, sixthText, linearLayout, secondResizeText);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only on a null lookup. getResourceName converts the int ID to its readable name
        // for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    /**
     * root may be null only when attachToRoot is false, since the attach path calls addView on it.
     */
    public static SmoothResizeCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflating unattached keeps the returned view the card's own root, which bind casts. A
        // non-null root still supplies layout params.
        View attachToRootView = inflater.inflate(R.layout.card_smoth_resize, root, false);
        if (attachToRoot) {
            root.addView(attachToRootView);
        }
        return bind(attachToRootView);
    }

    /**
     * Returns the root given to bind; the field is final.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Only bind calls this, after all references were checked for null. It assigns each parameter
     * to the field of the same name and validates nothing.
     */
    private SmoothResizeCardBinding(LinearLayout rootView, TextView firstText, TextView secondText, AppCompatImageView imageView, TextView thirdText, TextView fourthText, SmoothResizeTextView resizeText, ConstraintLayout constraintLayout, TextView fifthText, TextView sixthText, LinearLayout layout, SmoothResizeTextView secondResizeText) {
        this.rootView = rootView;
        this.firstText = firstText;
        this.secondText = secondText;
        this.imageView = imageView;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.resizeText = resizeText;
        this.constraintLayout = constraintLayout;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
        this.layout = layout;
        this.secondResizeText = secondResizeText;
    }
}
