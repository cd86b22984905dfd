/*
 * Keeps a vertical stack of document cards, newest first, and hands routed messages to the card
 * whose route tag matches. Cards are added through addDocument(), which may prompt for a password
 * or start the upload, or through restoreState(), which rebuilds cards from a Bundle written by
 * saveState() without starting any upload. Documents and their FTP configs are saved as two
 * parallel arrays indexed the same way as the card list.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.CallbackRoute;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.transport.writeable.IReadableDocument;

public class DocumentCardList implements Route {

    private final LinearLayout container;
    /**
     * Kept in the same order as the views in the container: index 0 is the top card.
     */
    private final List<DocumentCard> cards = new ArrayList<>();
    private final CallbackRoute router;
    private final FragmentManagerProvider activityProvider;

    public DocumentCardList(
            LinearLayout container, List<String> routePath,
            FragmentManagerProvider activityProvider
    ) {
        this.container = container;
        // This list's route tag is fixed. Each card's route path is built from this router's path,
        // so messages aimed at a card pass through routeMessage() first.
        this.router = new CallbackRoute(routePath, "EFsVH", this::routeMessage);
        this.activityProvider = activityProvider;
    }

    private DocumentCard addCard(IReadableDocument document, FtpConfig config) {
        DocumentCard card = DocumentCard.create(
                container, document, this.router.getPath(), activityProvider);
        if (config != null) {
            card.restoreFtpConfig(config);
        }
        // New cards go to the front of both the list and the layout, so the newest document
        // appears on top and the indices stay aligned.
        cards.add(0, card);
        container.addView(card.root, 0);
        return card;
    }

    private void routeMessage(RoutableMessage message) {
        // Only the first card with a matching tag receives the message, so a second card with the
        // same display name is never reached.
        for (DocumentCard card : cards) {
            if (message.matchesCurrent(card.getRouteTag())) {
                card.route(message);
                return;
            }
        }
    }

    public void addDocument(IReadableDocument document, FtpConfig config) {
        DocumentCard card = addCard(document, config);
        card.showPasswordPromptIfNeeded();
    }

    public void restoreState(Bundle state) {
        container.removeAllViews();
        cards.clear();
        // With no saved key, the list is left empty after the clearing above.
        if (state.containsKey("efvh.files")) {
            Parcelable[] files
                    = state.getParcelableArray("efvh.files");
            Parcelable[] configs
                    = state.getParcelableArray("efvh.configs");
            if (files != null) {
                // The loop runs backwards because addCard() inserts at the front. For saved [A, B,
                // C], it adds C, then B above it, then A on top, giving back [A, B, C].
                for (int i = files.length - 1; i >= 0; i--) {
                    IReadableDocument document =
                            files[i] instanceof IReadableDocument
                            ? (IReadableDocument) files[i] : null;
                    // A missing or shorter configs array, or a null entry, gives a card with no
                    // config. That card then opens the settings dialog on upload.
                    FtpConfig config =
                            configs != null && i < configs.length && configs[i] instanceof FtpConfig
                            ? (FtpConfig) configs[i] : null;
                    addCard(document, config);
                }
            }
        }
    }

    public void saveState(Bundle state) {
        // An empty list writes nothing, and restoreState() then finds no key.
        if (cards.size() > 0) {
            IReadableDocument[] files = new IReadableDocument[cards.size()];
            FtpConfig[] configs = new FtpConfig[cards.size()];
            for (int i = 0; i < files.length; i++) {
                files[i] = cards.get(i).getDocument();
                configs[i] = cards.get(i).getFtpConfig();
            }
            state.putParcelableArray("efvh.files", files);
            state.putParcelableArray("efvh.configs", configs);
        }
    }

    public void removeCard(String displayName) {
        for (DocumentCard card : cards) {
            if (displayName.equals(card.getDisplayName())) {
                // The loop returns right after removing, so the list is not iterated again after
                // the change. Only the first card with that display name is removed.
                cards.remove(card);
                container.removeView(card.root);
                return;
            }
        }

    }

    @Override
    public String getRouteTag() {
        return router.getRouteTag();
    }

    @Override
    public void route(RoutableMessage message) {
        router.route( message );
    }
}
