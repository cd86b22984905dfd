/*
 * Binds the widgets of R.layout.card_spinner into final fields. inflate builds the layout and
 * passes its root to bind. bind looks up twenty-three required children in a fixed order; on the
 * first absent one it throws, and otherwise it passes them all to the private constructor. The
 * card's root is a RelativeLayout, returned by getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ru.ixrevia.ecgdongle.R;

/**
 * Every public field is non-null in any instance. Field names follow a letter scheme rather than
 * the layout IDs; for example, textA is bonus_desc, spinner is empty_spinner, secondSpinner is
 * spinner, and imageA and imageB are v and v1.
 */
public final class SpinnerCardBinding {
    public final ConstraintLayout constraintLayout;
    public final LinearLayout layout;
    public final TextView textA;
    /**
     * The five View-typed fields are bound without a cast. Any widget class under their IDs is
     * accepted; only absence fails.
     */
    public final View viewD;
    /**
     * Private and typed as RelativeLayout, enforced by the cast at construction in bind.
     */
    private final RelativeLayout rootView;
    public final View viewA;
    public final View viewC;
    public final View viewE;
    public final View viewB;
    public final Button buttonA;
    public final CheckBox checkBox;
    public final TextView textB;
    public final TextView textE;
    public final Spinner spinner;
    public final TextView textC;
    public final Button buttonB;
    public final TextView textD;
    public final Button buttonC;
    public final ImageView imageC;
    public final TextView textF;
    public final ImageView imageB;
    public final TextView textG;
    public final ImageView imageA;
    public final Spinner secondSpinner;

    /**
     * Throws NullPointerException naming the first missing ID. Throws ClassCastException when a
     * child cast to a concrete class, or the root, has another class.
     */
    public static SpinnerCardBinding bind(View rootView) {
        // i is set before each lookup, so when a nested check fails, control drops to the throw
        // with i naming that view. Example: if min_limit is absent, the message names
        // R.id.min_limit.
        int i = R.id.bonus_desc;
        TextView textA = (TextView) ViewBindings.findChildViewById(rootView, R.id.bonus_desc);
        if (textA != null) {
            i = R.id.bonus_first;
            // No cast here; findChildViewById's generic result is taken as a plain View, so only
            // presence is checked.
            View viewA = ViewBindings.findChildViewById(rootView, R.id.bonus_first);
            if (viewA != null) {
                i = R.id.bonus_header;
                View viewB = ViewBindings.findChildViewById(rootView, R.id.bonus_header);
                if (viewB != null) {
                    i = R.id.empty_bonus_button;
                    TextView textB = (TextView) ViewBindings.findChildViewById(rootView, R.id.empty_bonus_button);
                    if (textB != null) {
                        i = R.id.empty_spinner;
                        // Two Spinners are bound, from empty_spinner and from spinner, into fields
                        // named spinner and secondSpinner respectively. Mind the crossover when
                        // wiring adapters.
                        Spinner spinner = (Spinner) ViewBindings.findChildViewById(rootView, R.id.empty_spinner);
                        if (spinner != null) {
                            i = R.id.empty_spinner_text;
                            TextView textC = (TextView) ViewBindings.findChildViewById(rootView, R.id.empty_spinner_text);
                            if (textC != null) {
                                i = R.id.force_timelimit;
                                // The explicit cast means a layout change at force_timelimit to a
                                // class other than ConstraintLayout fails binding on this line.
                                ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.force_timelimit);
                                if (constraintLayout != null) {
                                    i = R.id.info_place;
                                    TextView textD = (TextView) ViewBindings.findChildViewById(rootView, R.id.info_place);
                                    if (textD != null) {
                                        i = R.id.line1;
                                        TextView textE = (TextView) ViewBindings.findChildViewById(rootView, R.id.line1);
                                        if (textE != null) {
                                            i = R.id.line2;
                                            View viewC = ViewBindings.findChildViewById(rootView, R.id.line2);
                                            if (viewC != null) {
                                                i = R.id.min_limit;
                                                CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.min_limit);
                                                if (checkBox != null) {
                                                    i = R.id.scope;
                                                    TextView textF = (TextView) ViewBindings.findChildViewById(rootView, R.id.scope);
                                                    if (textF != null) {
                                                        i = R.id.spinner;
                                                        // ID constants such as R.id.spinner and
                                                        // R.id.bonus_desc are shared across layouts. The
                                                        // lookup only finds views under this rootView, so
                                                        // IDs used in other cards do not interfere.
                                                        Spinner secondSpinner = (Spinner) ViewBindings.findChildViewById(rootView, R.id.spinner);
                                                        if (secondSpinner != null) {
                                                            i = R.id.third_line;
                                                            View viewD = ViewBindings.findChildViewById(rootView, R.id.third_line);
                                                            if (viewD != null) {
                                                                i = R.id.v;
                                                                // The short IDs v and v1 are bound as ImageViews.
                                                                // Order matters only for which ID is reported first
                                                                // when several are missing.
                                                                ImageView imageA = (ImageView) ViewBindings.findChildViewById(rootView, R.id.v);
                                                                if (imageA != null) {
                                                                    i = R.id.v1;
                                                                    ImageView imageB = (ImageView) ViewBindings.findChildViewById(rootView, R.id.v1);
                                                                    if (imageB != null) {
                                                                        i = R.id.warning_title;
                                                                        TextView textG = (TextView) ViewBindings.findChildViewById(rootView, R.id.warning_title);
                                                                        if (textG != null) {
                                                                            i = R.id.warning_top_line;
                                                                            View viewE = ViewBindings.findChildViewById(rootView, R.id.warning_top_line);
                                                                            if (viewE != null) {
                                                                                i = R.id.warning_triangle;
                                                                                ImageView imageC = (ImageView) ViewBindings.findChildViewById(rootView, R.id.warning_triangle);
                                                                                if (imageC != null) {
                                                                                    i = R.id.write_command;
                                                                                    // The three write buttons are looked up in turn.
                                                                                    // buttonA, buttonB and buttonC come from
                                                                                    // write_command, write_eprom and write_file.
                                                                                    Button buttonA = (Button) ViewBindings.findChildViewById(rootView, R.id.write_command);
                                                                                    if (buttonA != null) {
                                                                                        i = R.id.write_eprom;
                                                                                        Button buttonB = (Button) ViewBindings.findChildViewById(rootView, R.id.write_eprom);
                                                                                        if (buttonB != null) {
                                                                                            i = R.id.write_file;
                                                                                            Button buttonC = (Button) ViewBindings.findChildViewById(rootView, R.id.write_file);
                                                                                            if (buttonC != null) {
                                                                                                i = R.id.write_file_header;
                                                                                                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.write_file_header);
                                                                                                if (linearLayout != null) {
                                                                                                    // The root cast to RelativeLayout runs only after
                                                                                                    // all twenty-three children were found. Argument
                                                                                                    // order mirrors the constructor's parameter list, so
                                                                                                    // swapping same-typed arguments, such as two of the
                                                                                                    // View arguments, would compile but cross-wire
                                                                                                    // fields.
                                                                                                    return new SpinnerCardBinding((RelativeLayout) rootView, textA, viewA, viewB, textB, spinner, textC, constraintLayout, textD, textE, viewC, checkBox, textF, secondSpinner, viewD, imageA, imageB, textG, viewE, imageC, buttonA, buttonB, buttonC, linearLayout);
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
        }
        // Reached only when a lookup returned null. getResourceName gives the readable resource
        // name of the stored ID, or throws Resources.NotFoundException if the ID is unknown.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    /**
     * Only this three-argument form exists. A detached card needs null and false, and attachToRoot
     * true with a null root fails at addView.
     */
    public static SpinnerCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflating unattached makes the returned view the card's own RelativeLayout, which bind
        // casts. A non-null root still provides layout params.
        View configCard = inflater.inflate(R.layout.card_spinner, root, false);
        if (attachToRoot) {
            root.addView(configCard);
        }
        return bind(configCard);
    }

    /**
     * Returns the root passed to bind; it is final.
     */
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * Called only from bind with references already checked for null. It stores each one as given
     * and performs no checks.
     */
    private SpinnerCardBinding(RelativeLayout rootView, TextView textA, View viewA, View viewB, TextView textB, Spinner spinner, TextView textC, ConstraintLayout constraintLayout, TextView textD, TextView textE, View viewC, CheckBox checkBox, TextView textF, Spinner secondSpinner, View viewD, ImageView imageA, ImageView imageB, TextView textG, View viewE, ImageView imageC, Button buttonA, Button buttonB, Button buttonC, LinearLayout layout) {
        this.rootView = rootView;
        this.textA = textA;
        this.viewA = viewA;
        this.viewB = viewB;
        this.textB = textB;
        this.spinner = spinner;
        this.textC = textC;
        this.constraintLayout = constraintLayout;
        this.textD = textD;
        this.textE = textE;
        this.viewC = viewC;
        this.checkBox = checkBox;
        this.textF = textF;
        this.secondSpinner = secondSpinner;
        this.viewD = viewD;
        this.imageA = imageA;
        this.imageB = imageB;
        this.textG = textG;
        this.viewE = viewE;
        this.imageC = imageC;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
        this.buttonC = buttonC;
        this.layout = layout;
    }
}
