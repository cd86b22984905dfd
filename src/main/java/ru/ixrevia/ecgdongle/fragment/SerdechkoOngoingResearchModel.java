/*
 * Extends the ongoing research model with a start configuration and a link to its own view holder,
 * so that the countdown can end the wait. endCountdown, reached from the view holder's last tick,
 * applies the config's ecgChannels as the session's max duration when non-zero, requests a save,
 * then asks the holder to show its hidden views.
 */
package ru.ixrevia.ecgdongle.fragment;

import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchModel;
import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchViewHolder;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.ecgdongle.fragment.research.ResearchServiceConnection;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;

public class SerdechkoOngoingResearchModel extends OngoingResearchModel {

    /**
     * Set by attachView; endCountdown dereferences it, so a holder must be attached before the
     * countdown ends.
     */
    SerdechkoOngoingResearchViewHolder viewHolder;
    private final SerdechkoStartConfig config;

    public SerdechkoOngoingResearchModel(ResearchFragment fragment,
                                         ResearchServiceConnection connection,
                                         SerdechkoStartConfig config) {
        super(fragment, config, connection);
        this.config=config;
    }

    @Override
    public void attachView(OngoingResearchViewHolder viewHolder) {
        super.attachView(viewHolder);
        // The cast throws ClassCastException for any other holder type.
        this.viewHolder=(SerdechkoOngoingResearchViewHolder)viewHolder;
    }

    public boolean hasActiveResearch() {
        return session!=null;
    }

    public SerdechkoStartConfig getConfig() {
        return config;
    }

    public boolean endCountdown() {
        // Reads session once so the null check and the later calls use the same object; with no
        // session nothing changes and false is returned.
        ResearchSession session=this.session;
        if (session==null) return false;
        if (config.ecgChannels!=0) {
            session.setMaxDuration(config.ecgChannels);
            session.requestSave();
        }
        viewHolder.showViews();
        return true;
    }
}
