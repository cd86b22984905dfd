/*
 * Collects typed references to twenty-seven child views of an already inflated scrolling layout:
 * text fields, image views, layout containers and four photos of a separate ImageView class. bind
 * is the only entry point, so the view tree must be built elsewhere before it is called. It looks
 * up every child under the root in a fixed order, throws on the first one that is missing, and
 * only then builds the instance, so every public field is non-null once an object exists. The
 * fields are final and set once, which keeps a binding tied to the single tree it was built from.
 */
package app.binding;

import ru.ixrevia.ecgdongle.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

public final class ScrollContentBinding {
    /**
     * Set to the root that bind received after casting it to ScrollView; being private, it leaves
     * callers only the child views.
     */
    private final ScrollView rootView;

    @NonNull
    public final LinearLayoutCompat headerLayout;

    @NonNull
    public final ConstraintLayout topPanel;

    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final LinearLayoutCompat detailsLayout;

    @NonNull
    public final TextView valueText;

    @NonNull
    public final TextView captionText;

    @NonNull
    public final LinearLayoutCompat footerLayout;

    @NonNull
    public final ImageView badgeImage;

    @NonNull
    public final TextView countText;

    @NonNull
    public final TextView timeText;

    @NonNull
    public final ConstraintLayout statusPanel;

    @NonNull
    public final TextView priceText;

    @NonNull
    public final TextView dateText;

    @NonNull
    public final TextView nameText;

    @NonNull
    public final TextView infoText;

    @NonNull
    public final TextView noteText;

    @NonNull
    public final TextView summaryText;

    @NonNull
    public final LinearLayoutCompat buttonRow;

    @NonNull
    public final TextView linkText;

    @NonNull
    public final TextView hintText;

    /**
     * The four photo fields use an ImageView class other than android.widget.ImageView, so bind
     * casts their lookups to that class and a view of another type under those ids fails the cast.
     */
    @NonNull
    public final ru.rentavex.view.ImageView photoOneImage;

    @NonNull
    public final ru.rentavex.view.ImageView photoTwoImage;

    @NonNull
    public final ru.rentavex.view.ImageView photoThreeImage;

    @NonNull
    public final ru.rentavex.view.ImageView photoFourImage;

    @NonNull
    public final TextView closingText;

    /**
     * Takes the views in the order bind finds them and only stores them; all checking happens in
     * bind, its only caller since the constructor is private.
     */
    private ScrollContentBinding(@NonNull ScrollView rootView, @NonNull LinearLayoutCompat headerLayout,
            @NonNull ConstraintLayout topPanel, @NonNull ImageView iconImage, @NonNull TextView titleText,
            @NonNull TextView subtitleText, @NonNull LinearLayoutCompat detailsLayout, @NonNull TextView valueText,
            @NonNull TextView captionText, @NonNull LinearLayoutCompat footerLayout, @NonNull ImageView badgeImage,
            @NonNull TextView countText, @NonNull TextView timeText, @NonNull ConstraintLayout statusPanel,
            @NonNull TextView priceText, @NonNull TextView dateText, @NonNull TextView nameText,
            @NonNull TextView infoText, @NonNull TextView noteText, @NonNull TextView summaryText,
            @NonNull LinearLayoutCompat buttonRow, @NonNull TextView linkText, @NonNull TextView hintText,
            @NonNull ru.rentavex.view.ImageView photoOneImage, @NonNull ru.rentavex.view.ImageView photoTwoImage,
            @NonNull ru.rentavex.view.ImageView photoThreeImage, @NonNull ru.rentavex.view.ImageView photoFourImage,
            @NonNull TextView closingText) {
        this.rootView = rootView;
        this.headerLayout = headerLayout;
        this.topPanel = topPanel;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailsLayout = detailsLayout;
        this.valueText = valueText;
        this.captionText = captionText;
        this.footerLayout = footerLayout;
        this.badgeImage = badgeImage;
        this.countText = countText;
        this.timeText = timeText;
        this.statusPanel = statusPanel;
        this.priceText = priceText;
        this.dateText = dateText;
        this.nameText = nameText;
        this.infoText = infoText;
        this.noteText = noteText;
        this.summaryText = summaryText;
        this.buttonRow = buttonRow;
        this.linkText = linkText;
        this.hintText = hintText;
        this.photoOneImage = photoOneImage;
        this.photoTwoImage = photoTwoImage;
        this.photoThreeImage = photoThreeImage;
        this.photoFourImage = photoFourImage;
        this.closingText = closingText;
    }

    @NonNull
    public static ScrollContentBinding bind(@NonNull View rootView) {
        // Holds the id currently being searched, so after a break it names the view that was not
        // found.
        int id;

        // Every lookup starts from rootView rather than from a container found earlier, such as
        // header_layout or top_panel, so a view is found wherever it sits below the root, not only
        // inside a particular container.
        missingId: {
            id = R.id.header_layout;
            LinearLayoutCompat headerLayout = (LinearLayoutCompat) ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.top_panel;
            ConstraintLayout topPanel = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (topPanel == null) {
                break missingId;
            }

            // icon_image and badge_image are cast to android.widget.ImageView; a view under these
            // ids that is not an ImageView throws ClassCastException here instead of the
            // missing-view exception.
            id = R.id.icon_image;
            ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitle_text;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.details_layout;
            LinearLayoutCompat detailsLayout = (LinearLayoutCompat) ViewBindings.findChildViewById(rootView, id);
            if (detailsLayout == null) {
                break missingId;
            }

            id = R.id.value_text;
            TextView valueText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (valueText == null) {
                break missingId;
            }

            id = R.id.caption_text;
            TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (captionText == null) {
                break missingId;
            }

            id = R.id.footer_layout;
            LinearLayoutCompat footerLayout = (LinearLayoutCompat) ViewBindings.findChildViewById(rootView, id);
            if (footerLayout == null) {
                break missingId;
            }

            id = R.id.badge_image;
            ImageView badgeImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (badgeImage == null) {
                break missingId;
            }

            id = R.id.count_text;
            TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = R.id.time_text;
            TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }

            // status_panel, like top_panel, must be a ConstraintLayout; both are kept as fields,
            // though none of the later lookups search inside them.
            id = R.id.status_panel;
            ConstraintLayout statusPanel = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (statusPanel == null) {
                break missingId;
            }

            id = R.id.price_text;
            TextView priceText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (priceText == null) {
                break missingId;
            }

            id = R.id.date_text;
            TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = R.id.name_text;
            TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.info_text;
            TextView infoText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (infoText == null) {
                break missingId;
            }

            id = R.id.note_text;
            TextView noteText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = R.id.summary_text;
            TextView summaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.button_row;
            LinearLayoutCompat buttonRow = (LinearLayoutCompat) ViewBindings.findChildViewById(rootView, id);
            if (buttonRow == null) {
                break missingId;
            }

            id = R.id.link_text;
            TextView linkText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (linkText == null) {
                break missingId;
            }

            id = R.id.hint_text;
            TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            // From here the casts target the separate ImageView class, matching the declared types
            // of the four photo fields.
            id = R.id.photo_one_image;
            ru.rentavex.view.ImageView photoOneImage = (ru.rentavex.view.ImageView) ViewBindings.findChildViewById(rootView, id);
            if (photoOneImage == null) {
                break missingId;
            }

            id = R.id.photo_two_image;
            ru.rentavex.view.ImageView photoTwoImage = (ru.rentavex.view.ImageView) ViewBindings.findChildViewById(rootView, id);
            if (photoTwoImage == null) {
                break missingId;
            }

            id = R.id.photo_three_image;
            ru.rentavex.view.ImageView photoThreeImage = (ru.rentavex.view.ImageView) ViewBindings.findChildViewById(rootView, id);
            if (photoThreeImage == null) {
                break missingId;
            }

            id = R.id.photo_four_image;
            ru.rentavex.view.ImageView photoFourImage = (ru.rentavex.view.ImageView) ViewBindings.findChildViewById(rootView, id);
            if (photoFourImage == null) {
                break missingId;
            }

            // closing_text is searched last, so it is reported only when all twenty-six earlier
            // views were found; if both title_text and closing_text are absent, the exception
            // names title_text.
            id = R.id.closing_text;
            TextView closingText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (closingText == null) {
                break missingId;
            }

            // The root is cast to ScrollView only after all children resolved, so a root of
            // another type passes every lookup and then fails with ClassCastException.
            return new ScrollContentBinding((ScrollView) rootView, headerLayout, topPanel, iconImage,
                    titleText, subtitleText, detailsLayout, valueText, captionText, footerLayout,
                    badgeImage, countText, timeText, statusPanel, priceText, dateText, nameText,
                    infoText, noteText, summaryText, buttonRow, linkText, hintText, photoOneImage,
                    photoTwoImage, photoThreeImage, photoFourImage, closingText);
        }

        // Reached only through break missingId; getResourceName turns the stored integer into its
        // resource name, so a missing hint_text gives a message ending with the name of
        // R.id.hint_text.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
