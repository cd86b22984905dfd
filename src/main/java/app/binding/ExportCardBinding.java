/*
 * Gives typed, ready-made references to every widget of the export card layout, so callers can
 * reach them without repeated lookups. The inflate overloads build the view tree from
 * R.layout.card_export and pass its root to bind. bind looks up each required child by ID in a
 * fixed order and stops at the first one that is absent. Only when all lookups succeed does it
 * call the private constructor, which stores the references in final fields. The root, exposed
 * through getRoot, must be an ExportCard, and the binding holds no other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBindings;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.view.ProfileFormView;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCard;

/**
 * Every public field is non-null once an instance exists, because bind never reaches the
 * constructor while a lookup has returned null. Field names do not follow the layout IDs, so check
 * bind to see which ID fills which field; for example, secondButton comes from export_one_buttom
 * and firstCheckBox from spinner_two.
 */
public final class ExportCardBinding {
    public final Button firstButton;
    public final TextView firstText;
    public final CheckBox firstCheckBox;
    public final AppCompatSpinner firstSpinner;
    public final RadioButton firstRadio;
    public final LinearLayout firstLayout;
    /**
     * Kept private and typed as ExportCard, so getRoot returns the card class with no cast at the
     * call site; the cast in bind enforces that type.
     */
    private final ExportCard rootView;
    public final TextView fourthText;
    public final LinearLayout fourthLayout;
    public final TextView fifthText;
    public final AppCompatSpinner thirdSpinner;
    public final LinearLayout fifthLayout;
    public final CheckBox secondCheckBox;
    public final AppCompatSpinner secondSpinner;
    public final RadioButton secondRadio;
    public final TextView secondText;
    public final LinearLayout secondLayout;
    public final Button secondButton;
    public final TextView thirdText;
    public final LinearLayout thirdLayout;
    public final RadioButton thirdRadio;
    public final RadioGroup radioGroup;
    public final ProfileFormView profileForm;

    /**
     * Throws NullPointerException naming the first absent ID. Throws ClassCastException if a child
     * or the root has the wrong class. The root cast runs only after all twenty-two lookups
     * succeed, so a missing child is reported before a wrong root type.
     */
    public static ExportCardBinding bind(View rootView) {
        // i always holds the ID of the lookup in progress. When a check fails, control falls out
        // of every enclosing if to the throw with i naming exactly that view. Example: if
        // export_event is absent, i was set to R.id.export_event just before the lookup, and the
        // message names that resource.
        int i = R.id.button_export_one;
        // findChildViewById returns null when no view under rootView has the ID, rather than
        // throwing. Assigning its generic result to a Button inserts a cast, so a view with the
        // right ID but another class fails here with ClassCastException.
        Button firstButton = ViewBindings.findChildViewById(rootView, R.id.button_export_one);
        if (firstButton != null) {
            i = R.id.export_event;
            TextView firstText = ViewBindings.findChildViewById(rootView, R.id.export_event);
            if (firstText != null) {
                i = R.id.export_one_buttom;
                Button secondButton = ViewBindings.findChildViewById(rootView, R.id.export_one_buttom);
                if (secondButton != null) {
                    i = R.id.export_one_radio;
                    RadioButton firstRadio = ViewBindings.findChildViewById(rootView, R.id.export_one_radio);
                    if (firstRadio != null) {
                        i = R.id.export_tebex_desc;
                        TextView secondText = ViewBindings.findChildViewById(rootView, R.id.export_tebex_desc);
                        if (secondText != null) {
                            i = R.id.export_tebex_desc_two;
                            TextView thirdText = ViewBindings.findChildViewById(rootView, R.id.export_tebex_desc_two);
                            if (thirdText != null) {
                                i = R.id.export_tebex_header;
                                LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, R.id.export_tebex_header);
                                if (firstLayout != null) {
                                    i = R.id.forum;
                                    // The form is a required child like every other, so a layout
                                    // without the forum ID fails binding even if callers never use
                                    // the form.
                                    ProfileFormView profileForm = ViewBindings.findChildViewById(rootView, R.id.forum);
                                    if (profileForm != null) {
                                        i = R.id.mail_group;
                                        RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, R.id.mail_group);
                                        if (radioGroup != null) {
                                            i = R.id.mail_header;
                                            LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, R.id.mail_header);
                                            if (secondLayout != null) {
                                                i = R.id.one_in_two_merge_radio;
                                                RadioButton secondRadio = ViewBindings.findChildViewById(rootView, R.id.one_in_two_merge_radio);
                                                if (secondRadio != null) {
                                                    i = R.id.one_in_two_split_radio;
                                                    RadioButton thirdRadio = ViewBindings.findChildViewById(rootView, R.id.one_in_two_split_radio);
                                                    if (thirdRadio != null) {
                                                        i = R.id.spinner_one;
                                                        AppCompatSpinner firstSpinner = ViewBindings.findChildViewById(rootView, R.id.spinner_one);
                                                        if (firstSpinner != null) {
                                                            i = R.id.spinner_one_header;
                                                            LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, R.id.spinner_one_header);
                                                            if (thirdLayout != null) {
                                                                i = R.id.spinner_three;
                                                                AppCompatSpinner secondSpinner = ViewBindings.findChildViewById(rootView, R.id.spinner_three);
                                                                if (secondSpinner != null) {
                                                                    i = R.id.spinner_three_header;
                                                                    LinearLayout fourthLayout = ViewBindings.findChildViewById(rootView, R.id.spinner_three_header);
                                                                    if (fourthLayout != null) {
                                                                        i = R.id.spinner_three_title;
                                                                        TextView fourthText = ViewBindings.findChildViewById(rootView, R.id.spinner_three_title);
                                                                        if (fourthText != null) {
                                                                            i = R.id.spinner_two;
                                                                            // The widget class for each ID is fixed only by the
                                                                            // variable type on its line. If the layout changes
                                                                            // spinner_two to another class, binding fails on
                                                                            // this line with ClassCastException.
                                                                            CheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, R.id.spinner_two);
                                                                            if (firstCheckBox != null) {
                                                                                i = R.id.spinner_two_detail;
                                                                                TextView fifthText = ViewBindings.findChildViewById(rootView, R.id.spinner_two_detail);
                                                                                if (fifthText != null) {
                                                                                    i = R.id.spinner_two_four;
                                                                                    AppCompatSpinner thirdSpinner = ViewBindings.findChildViewById(rootView, R.id.spinner_two_four);
                                                                                    if (thirdSpinner != null) {
                                                                                        i = R.id.spinner_two_header;
                                                                                        LinearLayout fifthLayout = ViewBindings.findChildViewById(rootView, R.id.spinner_two_header);
                                                                                        if (fifthLayout != null) {
                                                                                            i = R.id.spinner_two_info;
                                                                                            CheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, R.id.spinner_two_info);
                                                                                            if (secondCheckBox != null) {
                                                                                                // Argument order here must match the constructor's
                                                                                                // parameter order, which differs from the field
                                                                                                // declaration order. Swapping two arguments of the
                                                                                                // same type, such as the two Buttons or five
                                                                                                // TextViews, compiles silently but wires widgets to
                                                                                                // the wrong fields.
                                                                                                return new ExportCardBinding((ExportCard) rootView, firstButton, firstText, secondButton, firstRadio, secondText, thirdText, firstLayout, profileForm, radioGroup, secondLayout, secondRadio, thirdRadio, firstSpinner, thirdLayout, secondSpinner, fourthLayout, fourthText, firstCheckBox, fifthText, thirdSpinner, fifthLayout, secondCheckBox);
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
        // Reached only when some lookup returned null. getResourceName turns the int ID into its
        // package:type/name form for the message. It throws Resources.NotFoundException instead if
        // rootView's resources do not know the ID.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    /**
     * Convenience form with no parent and no attaching. The inflated card gets no layout params
     * from a container, and the caller must add getRoot to a parent itself.
     */
    public static ExportCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToRoot is true, root must be non-null, because addView is then called on it
     * directly.
     */
    public static ExportCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflating with attach fixed at false still lets LayoutInflater use a non-null root to
        // build layout params. It also makes the return value the card's own root rather than the
        // parent, which bind needs for its cast to ExportCard.
        View view = inflater.inflate(R.layout.card_export, root, false);
        // Adding the view by hand after inflation attaches it as the inflater would, while the
        // returned view stays the card itself.
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns the same view that bind received; it is final and never replaced.
     */
    public ExportCard getRoot() {
        return this.rootView;
    }

    /**
     * Called only from bind after every reference is known to be non-null. It assigns them as
     * given and checks nothing itself.
     */
    private ExportCardBinding(ExportCard rootView, Button button, TextView textView, Button button2, RadioButton radioButton, TextView textView2, TextView textView3, LinearLayout linearLayout, ProfileFormView profileFormView, RadioGroup radioGroup, LinearLayout linearLayout2, RadioButton radioButton2, RadioButton radioButton3, AppCompatSpinner appCompatSpinner, LinearLayout linearLayout3, AppCompatSpinner appCompatSpinner2, LinearLayout linearLayout4, TextView textView4, CheckBox checkBox, TextView textView5, AppCompatSpinner appCompatSpinner3, LinearLayout linearLayout5, CheckBox checkBox2) {
        this.rootView = rootView;
        this.firstButton = button;
        this.firstText = textView;
        this.secondButton = button2;
        this.firstRadio = radioButton;
        this.secondText = textView2;
        this.thirdText = textView3;
        this.firstLayout = linearLayout;
        this.profileForm = profileFormView;
        this.radioGroup = radioGroup;
        this.secondLayout = linearLayout2;
        this.secondRadio = radioButton2;
        this.thirdRadio = radioButton3;
        this.firstSpinner = appCompatSpinner;
        this.thirdLayout = linearLayout3;
        this.secondSpinner = appCompatSpinner2;
        this.fourthLayout = linearLayout4;
        this.fourthText = textView4;
        this.firstCheckBox = checkBox;
        this.fifthText = textView5;
        this.thirdSpinner = appCompatSpinner3;
        this.fifthLayout = linearLayout5;
        this.secondCheckBox = checkBox2;
    }
}
