/*
 * Binds the widgets of R.layout.card_pay into final fields, with the card's root typed as
 * PayCardioCloudResearchCard. inflate builds the layout and passes its root to bind. bind looks up
 * ten required children in a fixed order and throws on the first absent one; otherwise it hands
 * them to the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import ru.rentavex.view.FlowLayout;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;

/**
 * Public fields are never null in a built instance. Field names do not follow the layout IDs, so
 * bind is the place to read the mapping; for example, firstButton comes from description_two and
 * flowLayout from button_one.
 */
public final class PayCardioResearchCardBinding {
    public final Button fourthButton;
    public final TextView fourthText;
    public final Button firstButton;
    public final TextView firstText;
    public final LinearLayout layout;
    private final PayCardioCloudResearchCard rootView;
    public final TextView thirdText;
    public final Button thirdButton;
    public final TextView secondText;
    public final Button secondButton;
    public final FlowLayout flowLayout;

    /**
     * Fails with NullPointerException for a missing ID. Fails with ClassCastException if a found
     * child, or the root, is not of the class its variable expects.
     */
    public static PayCardioResearchCardBinding bind(View rootView) {
        // i is updated before every lookup, so on failure it names the view that was just looked
        // for. Example: if flow_buttons is absent, the message names R.id.flow_buttons.
        int i = R.id.button_one;
        FlowLayout flowLayout = (FlowLayout) ViewBindings.findChildViewById(rootView, R.id.button_one);
        if (flowLayout != null) {
            i = R.id.button_two;
            Button fourthButton = (Button) ViewBindings.findChildViewById(rootView, R.id.button_two);
            if (fourthButton != null) {
                i = R.id.description_one;
                TextView fourthText = (TextView) ViewBindings.findChildViewById(rootView, R.id.description_one);
                if (fourthText != null) {
                    i = R.id.description_three;
                    TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, R.id.description_three);
                    if (thirdText != null) {
                        i = R.id.description_two;
                        Button firstButton = (Button) ViewBindings.findChildViewById(rootView, R.id.description_two);
                        if (firstButton != null) {
                            i = R.id.flow_buttons;
                            Button thirdButton = (Button) ViewBindings.findChildViewById(rootView, R.id.flow_buttons);
                            if (thirdButton != null) {
                                i = R.id.pay_research_five;
                                LinearLayout layout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.pay_research_five);
                                if (layout != null) {
                                    i = R.id.pay_research_four;
                                    TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, R.id.pay_research_four);
                                    if (secondText != null) {
                                        i = R.id.pay_research_one;
                                        Button secondButton = (Button) ViewBindings.findChildViewById(rootView, R.id.pay_research_one);
                                        if (secondButton != null) {
                                            i = R.id.second_line;
                                            TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, R.id.second_line);
                                            if (firstText != null) {
                                                // The root cast happens only after every child was
                                                // found. Argument order follows the constructor's
                                                // parameters, and swapping same-typed arguments
                                                // would compile but bind the wrong widgets.
                                                return new PayCardioResearchCardBinding((PayCardioCloudResearchCard) rootView, flowLayout, fourthButton, fourthText, thirdText, firstButton, thirdButton, layout, secondText, secondButton, firstText);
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
        // Reached only on a null lookup. getResourceName turns the stored ID into a readable name,
        // or throws Resources.NotFoundException if the resources do not know it.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    /**
     * With attachToRoot true, root must be non-null because addView is called on it.
     */
    public static PayCardioResearchCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflating unattached keeps the returned view the card itself, which bind casts. A
        // non-null root still lets the inflater build layout params.
        View payCard = inflater.inflate(R.layout.card_pay, root, false);
        if (attachToRoot) {
            root.addView(payCard);
        }
        return bind(payCard);
    }

    /**
     * Returns the card passed to bind; the reference is final.
     */
    public PayCardioCloudResearchCard getRoot() {
        return this.rootView;
    }

    /**
     * Stores the references as given without further checks; only bind calls it.
     */
    private PayCardioResearchCardBinding(PayCardioCloudResearchCard rootView, FlowLayout flowLayout, Button fourthButton, TextView fourthText, TextView thirdText, Button firstButton, Button thirdButton, LinearLayout layout, TextView secondText, Button secondButton, TextView firstText) {
        this.rootView = rootView;
        this.flowLayout = flowLayout;
        this.fourthButton = fourthButton;
        this.fourthText = fourthText;
        this.thirdText = thirdText;
        this.firstButton = firstButton;
        this.thirdButton = thirdButton;
        this.layout = layout;
        this.secondText = secondText;
        this.secondButton = secondButton;
        this.firstText = firstText;
    }
}
