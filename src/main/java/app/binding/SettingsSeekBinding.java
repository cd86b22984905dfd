/*
 * Binds nine child views of an inflated settings screen to typed fields: three texts, a switch, a
 * DiscreteSeekBar, two radio buttons, a RadioGroup and a check box. bind is the only way to get an
 * instance. It finds each child under the root in a fixed order and throws naming the first
 * missing id. Only then does it cast the root to ScrollView and call the private constructor.
 */
package app.binding;

import ru.ixrevia.ecgdongle.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import androidx.viewbinding.ViewBindings;

public final class SettingsSeekBinding {
    private final ScrollView rootView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final SwitchCompat toggleSwitch;

    @NonNull
    public final TextView descriptionText;

    /**
     * Declared as the library's DiscreteSeekBar, so the layout must use that class under
     * volume_seek_bar or the cast in bind fails.
     */
    @NonNull
    public final DiscreteSeekBar volumeSeekBar;

    @NonNull
    public final RadioButton optionOneButton;

    @NonNull
    public final RadioButton optionTwoButton;

    @NonNull
    public final RadioGroup optionGroup;

    @NonNull
    public final TextView footerText;

    @NonNull
    public final CheckBox agreeCheckBox;

    private SettingsSeekBinding(@NonNull ScrollView rootView, @NonNull TextView titleText,
            @NonNull SwitchCompat toggleSwitch, @NonNull TextView descriptionText,
            @NonNull DiscreteSeekBar volumeSeekBar, @NonNull RadioButton optionOneButton,
            @NonNull RadioButton optionTwoButton, @NonNull RadioGroup optionGroup,
            @NonNull TextView footerText, @NonNull CheckBox agreeCheckBox) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.toggleSwitch = toggleSwitch;
        this.descriptionText = descriptionText;
        this.volumeSeekBar = volumeSeekBar;
        this.optionOneButton = optionOneButton;
        this.optionTwoButton = optionTwoButton;
        this.optionGroup = optionGroup;
        this.footerText = footerText;
        this.agreeCheckBox = agreeCheckBox;
    }

    @NonNull
    public static SettingsSeekBinding bind(@NonNull View rootView) {
        int id;

        // The labeled block lets any failed lookup jump straight to the throw with id still set to
        // the id it was searching for.
        missingId: {
            id = R.id.title_text;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.toggle_switch;
            SwitchCompat toggleSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (toggleSwitch == null) {
                break missingId;
            }

            id = R.id.description_text;
            TextView descriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (descriptionText == null) {
                break missingId;
            }

            id = R.id.volume_seek_bar;
            DiscreteSeekBar volumeSeekBar = (DiscreteSeekBar) ViewBindings.findChildViewById(rootView, id);
            if (volumeSeekBar == null) {
                break missingId;
            }

            // The two radio buttons and option_group are each looked up from the root, so the
            // binding does not depend on the buttons sitting inside that group. Buttons come
            // before the group: if both option_two_button and option_group are missing, the
            // message names option_two_button.
            id = R.id.option_one_button;
            RadioButton optionOneButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionOneButton == null) {
                break missingId;
            }

            id = R.id.option_two_button;
            RadioButton optionTwoButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionTwoButton == null) {
                break missingId;
            }

            id = R.id.option_group;
            RadioGroup optionGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
            if (optionGroup == null) {
                break missingId;
            }

            id = R.id.footer_text;
            TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            id = R.id.agree_check_box;
            CheckBox agreeCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (agreeCheckBox == null) {
                break missingId;
            }

            // Built only once all nine lookups succeeded; the ScrollView cast of the root comes
            // last, so a wrong root type surfaces as ClassCastException, not as a missing-view
            // error.
            return new SettingsSeekBinding((ScrollView) rootView, titleText, toggleSwitch,
                    descriptionText, volumeSeekBar, optionOneButton, optionTwoButton, optionGroup,
                    footerText, agreeCheckBox);
        }

        // title_text is checked first, so a tree missing every view reports R.id.title_text.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
