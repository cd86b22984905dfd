/*
 * Holds typed references to the message text, two image buttons, progress bar and cover image of
 * the player_control layout. inflate builds that layout and passes its root to bind, which
 * resolves each child by id and throws if one is absent. An instance therefore exists only when
 * all five views were found, and its final fields never change afterwards.
 */
package app.binding;

import ru.ixrevia.ecgdongle.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

public final class PlayerControlBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final AppCompatImageButton playButton;

    @NonNull
    public final AppCompatImageButton nextButton;

    @NonNull
    public final ProgressBar loadingBar;

    @NonNull
    public final AppCompatImageView coverImage;

    private PlayerControlBinding(@NonNull ConstraintLayout rootView, @NonNull TextView messageText,
            @NonNull AppCompatImageButton playButton, @NonNull AppCompatImageButton nextButton,
            @NonNull ProgressBar loadingBar, @NonNull AppCompatImageView coverImage) {
        this.rootView = rootView;
        this.messageText = messageText;
        this.playButton = playButton;
        this.nextButton = nextButton;
        this.loadingBar = loadingBar;
        this.coverImage = coverImage;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PlayerControlBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
            boolean attachToParent) {
        // Passing attachToRoot false makes LayoutInflater return the layout's own root instead of
        // parent, which bind needs for its ConstraintLayout cast; parent still supplies layout
        // params, and the view is attached by hand below when requested.
        View root = inflater.inflate(R.layout.player_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PlayerControlBinding bind(@NonNull View rootView) {
        int id;

        // Each step writes its id before searching, so a break leaves id set to exactly the view
        // that was missing; the first absent view in this fixed order ends the search.
        missingId: {
            id = R.id.message_text;
            TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            id = R.id.play_button;
            AppCompatImageButton playButton = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.next_button;
            AppCompatImageButton nextButton = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.loading_bar;
            ProgressBar loadingBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (loadingBar == null) {
                break missingId;
            }

            id = R.id.cover_image;
            AppCompatImageView coverImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (coverImage == null) {
                break missingId;
            }

            // The root is cast only after every child was found, so a root that is not a
            // ConstraintLayout fails with ClassCastException rather than the missing-view message.
            return new PlayerControlBinding((ConstraintLayout) rootView, messageText, playButton,
                    nextButton, loadingBar, coverImage);
        }

        // Reached only through a break; for example, with play_button absent, the message names
        // R.id.play_button.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
