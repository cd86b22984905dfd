/*
 * Shows research in progress for pages whose start config is a SerdechkoStartConfig. The model is
 * built from that config, and the controller comes from the config's record in onCreate. The view
 * holder runs a countdown whose start time is saved under "countdownStart" and restored when the
 * fragment is recreated. Research status events go to the session handler, which drops the
 * presentation-data-delay event while the lanlavik isn't visible.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.List;

import ru.ixrevia.ecgdongle.fragment.SerdechkoOngoingResearchModel;
import ru.ixrevia.ecgdongle.fragment.SerdechkoOngoingResearchViewHolder;
import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchModel;
import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchViewHolder;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import app.research.DongleResearchController;
import device.ResearchEvent;
import device.ResearchStatus;

public class OngoingResearchFragment extends ResearchFragment
    implements CardCallback {

    public OngoingResearchFragment() {
        setHasOptionsMenu(false);
    }

    /**
     * setArguments is called before the route is added, which still works because putParentRoute
     * writes into the same Bundle object.
     */
    public static OngoingResearchFragment newInstance2(Page page, List<String> parentRoute) {
        OngoingResearchFragment fragment = new OngoingResearchFragment();
        Bundle args = new Bundle();
        args.putParcelable("drfb.page", page);
        fragment.setArguments(args);
        RoutedFragment.putParentRoute(args, parentRoute);
        return fragment;
    }

    @Override
    protected OngoingResearchModel createModel(Page page) {
        // The cast throws ClassCastException for any page whose start config isn't a
        // SerdechkoStartConfig.
        return new SerdechkoOngoingResearchModel(this, serviceConnection,
            (SerdechkoStartConfig)page.startScanningConfig);
    }

    @Override
    protected OngoingResearchViewHolder createViewHolder(ViewGroup rootView,
                                                         Bundle savedInstanceState) {
        // Receives the current model m and the previous holder v; v may be null on first creation,
        // and casting null is allowed.
        SerdechkoOngoingResearchViewHolder viewHolder =
            new SerdechkoOngoingResearchViewHolder(rootView,
                (SerdechkoOngoingResearchModel)m, requireActivity(),
                (SerdechkoOngoingResearchViewHolder)v,
                this, this::getChildFragmentManager);
        // Restores the saved countdown start after recreation. A fresh start, or a bundle without
        // the key, passes 0.
        if(null != savedInstanceState && savedInstanceState.containsKey("countdownStart")) {
            viewHolder.startCountdown(savedInstanceState.getLong("countdownStart"));
        } else {
            viewHolder.startCountdown(0);
        }
        return viewHolder;
    }

    @Override
    public void handleSessionEvent(DongleResearchController controller,
                                   ResearchEvent event) {
        // Drops the presentation-data-delay event while the lanlavik is hidden; every other
        // event goes to the base handling.
        if(event == ResearchEvent.ExpectPresentationDataDelay && !v.isLanlavikVisible()) {
            return;
        }
        super.handleSessionEvent(controller, event);
    }

    @Override
    public void onResearchEvent(ResearchStatus sender, ResearchEvent event) {
        // The cast assumes every status sender is a DongleResearchController, and throws for any
        // other sender.
        handleSessionEvent((DongleResearchController)sender, event);
    }

    public SerdechkoStartConfig getConfig() {
        return ((SerdechkoOngoingResearchModel)m).getConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getConfig reads the model m, so this depends on m existing once super.onCreate returns.
        controller = getConfig().getRecord();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The instanceof check also covers a null v, when no view holder exists yet; in that case
        // no countdown start is saved.
        if(v instanceof SerdechkoOngoingResearchViewHolder) {
            outState.putLong("countdownStart", ((SerdechkoOngoingResearchViewHolder) v).getStartTime());
        }
    }
}
