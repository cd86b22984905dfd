/*
 * Binds the widgets of R.layout.card_info into final fields. inflate builds the layout and passes
 * it to bind. bind checks each required child by ID in a fixed order, then either constructs the
 * binding or throws with the name of the first missing ID. getRoot exposes the LinearLayout at the
 * top of the card.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import ru.ixrevia.ecgdongle.R;

/**
 * All public fields are non-null in any instance, since the private constructor runs only after
 * every lookup succeeded. Letters follow lookup order except actionButton, which sits between
 * textG and textH.
 */
public final class InfoCardBinding {
    public final TextView textA;
    public final TextView textB;
    public final TextView textC;
    public final TextView textD;
    private final LinearLayout rootView;
    public final TextView textH;
    public final TextView textE;
    public final TextView textI;
    public final TextView textF;
    public final TextView textJ;
    public final TextView textG;
    public final TextView textK;
    public final Button actionButton;

    /**
     * Each result is cast explicitly. A view found under the right ID but of another class raises
     * ClassCastException rather than the missing-view error.
     */
    public static InfoCardBinding bind(View rootView) {
        // i tracks the ID of the current lookup so that the throw below can name the first view
        // not found. Example: with gyro_y absent, the message names R.id.gyro_y.
        int i = R.id.bonus_desc;
        TextView textA = (TextView) ViewBindings.findChildViewById(rootView, R.id.bonus_desc);
        if (textA != null) {
            i = R.id.fourth_sensor_title;
            TextView textB = (TextView) ViewBindings.findChildViewById(rootView, R.id.fourth_sensor_title);
            if (textB != null) {
                i = R.id.gyro_x;
                TextView textC = (TextView) ViewBindings.findChildViewById(rootView, R.id.gyro_x);
                if (textC != null) {
                    i = R.id.gyro_y;
                    TextView textD = (TextView) ViewBindings.findChildViewById(rootView, R.id.gyro_y);
                    if (textD != null) {
                        i = R.id.gyro_z;
                        TextView textE = (TextView) ViewBindings.findChildViewById(rootView, R.id.gyro_z);
                        if (textE != null) {
                            i = R.id.magneto_x;
                            TextView textF = (TextView) ViewBindings.findChildViewById(rootView, R.id.magneto_x);
                            if (textF != null) {
                                i = R.id.magneto_y;
                                TextView textG = (TextView) ViewBindings.findChildViewById(rootView, R.id.magneto_y);
                                if (textG != null) {
                                    i = R.id.pay_research_upload_data;
                                    Button actionButton = (Button) ViewBindings.findChildViewById(rootView, R.id.pay_research_upload_data);
                                    if (actionButton != null) {
                                        i = R.id.second_sensor_title;
                                        TextView textH = (TextView) ViewBindings.findChildViewById(rootView, R.id.second_sensor_title);
                                        if (textH != null) {
                                            i = R.id.sensor_value_one;
                                            TextView textI = (TextView) ViewBindings.findChildViewById(rootView, R.id.sensor_value_one);
                                            if (textI != null) {
                                                i = R.id.sensor_value_two;
                                                TextView textJ = (TextView) ViewBindings.findChildViewById(rootView, R.id.sensor_value_two);
                                                if (textJ != null) {
                                                    i = R.id.third_sensor_title;
                                                    TextView textK = (TextView) ViewBindings.findChildViewById(rootView, R.id.third_sensor_title);
                                                    if (textK != null) {
                                                        // rootView is cast to LinearLayout only here, after
                                                        // all twelve children were found, so a root of
                                                        // another class fails with ClassCastException. The
                                                        // argument order must stay in step with the
                                                        // constructor.
                                                        return new InfoCardBinding((LinearLayout) rootView, textA, textB, textC, textD, textE, textF, textG, actionButton, textH, textI, textJ, textK);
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
        // getResourceName converts the stored int ID to its readable resource name for the
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    /**
     * No single-argument overload exists here, so callers wanting a detached card pass null and
     * false. Passing true with a null root fails at addView.
     */
    public static InfoCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflating unattached keeps the returned view the card's own LinearLayout, which bind
        // casts. A non-null root still supplies layout params.
        View infoCard = inflater.inflate(R.layout.card_info, root, false);
        if (attachToRoot) {
            root.addView(infoCard);
        }
        return bind(infoCard);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Parameters map to fields by position in lookup order. Reordering two TextView parameters
     * would compile but swap the widgets.
     */
    private InfoCardBinding(LinearLayout rootView, TextView textView, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, Button button, TextView textView8, TextView textView9, TextView textView10, TextView textView11) {
        this.rootView = rootView;
        this.textA = textView;
        this.textB = textView2;
        this.textC = textView3;
        this.textD = textView4;
        this.textE = textView5;
        this.textF = textView6;
        this.textG = textView7;
        this.actionButton = button;
        this.textH = textView8;
        this.textI = textView9;
        this.textJ = textView10;
        this.textK = textView11;
    }
}
