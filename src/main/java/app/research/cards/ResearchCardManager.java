/*
 * Keeps at most one card view per CardType, creating cards lazily and wiring each one into a
 * shared message router. Cards enter through setCard, which swaps the router child and binds the
 * current view model and lifecycle owner. setViewModel and setLifecycleOwner must therefore run
 * before cards are created or set for those cards to receive them. saveCards writes one key per
 * visible card into a Bundle, and restoreCards reads those keys back, recreating each listed card
 * and passing it its nested state. Messages routed to the manager go to the router, which
 * dispatches them to the registered cards.
 */
package app.research.cards;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.ArrayRouter;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.ViewModelBindable;
import ru.ixrevia.ecgdongle.view.card.CardioCloudResearchHolder;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;
import ru.ixrevia.ecgdongle.view.card.RateUsCard;
import ru.ixrevia.ecgdongle.view.card.ResearchResultsCard2;
import ru.ixrevia.ecgdongle.view.card.SendResearchToCardioCloudCard;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCardPresenter;

public abstract class ResearchCardManager implements Route {

    /**
     * One slot per CardType, indexed by ordinal; a null slot means that card has not been created
     * or set.
     */
    View[] cardViews = new View[CardType.values().length];

    /**
     * Message routing configuration and execution.
     */
    protected final ArrayRouter messageRouter;

    protected final FragmentManagerProvider cardHost;

    private LifecycleOwner lifecycleOwner;
    private ResearchResultsViewModel viewModel;

    public ResearchCardManager(List routes, FragmentManagerProvider cardHost) {

        // The router is tagged with getRouteTag(), which returns "RRCM" unless a subclass
        // overrides it.
        this.messageRouter = new ArrayRouter(routes, getRouteTag());

        this.cardHost = cardHost;
    }

    /**
     * Prefers the primary bundle, then the fallback, and otherwise returns null; fallback must be
     * non-null whenever the primary lacks the tag. A tag stored as the boolean marker from
     * saveCards yields null from getBundle.
     */
    private Bundle findSavedState(Bundle savedState, String tag, Bundle fallback) {
        if (savedState != null && savedState.containsKey(tag)) {
            return savedState.getBundle(tag);
        } else if (fallback.containsKey(tag)) {
            return fallback.getBundle(tag);
        } else {
            return null;
        }
    }

    /**
     * Replaces the card in a slot: the old card, if it is a Route, leaves the router, and the new
     * one joins it. Binding uses the view model and lifecycle owner held at this moment, so later
     * setViewModel or setLifecycleOwner calls do not reach cards already set. Passing null empties
     * the slot.
     */
    private void setCard(CardType type, View card) {

        int idx = type.ordinal();

        // remove old card from message router
        View prev = cardViews[idx];
        if (prev instanceof Route) {
            messageRouter.removeChild((Route) prev);
        }

        cardViews[idx] = card;

        // add new card to message router
        if (card instanceof Route) {
            messageRouter.addChild((Route) card);
        }

        if(card instanceof ViewModelBindable)
        {
            ((ViewModelBindable)card).setViewModel(viewModel, lifecycleOwner);
        }
    }

    /**
     * Override this method to add support for other view types.
     *
     * @param cardType The enum constant of the requested card type.
     * @param context  Context to use when creating the view.
     * @return New view instance of the given type.
     */
    protected View createCard(CardType cardType, Context context) {

        // ResearchResults, ResearchResults2 and SendOmc fall to the default branch and throw
        // unless a subclass handles them.
        switch (cardType) {

            case RateUs:
                return new RateUsCard(context);
            case SendResearchToCardioCloud:
                return new SendResearchToCardioCloudCard(context);
            case PayCardioCloudResearch:
                return new CardioCloudResearchHolder(context).getCard();
            case Export:
                // The export card receives the router's path and the fragment manager provider.
                return ExportCardPresenter.create(context, messageRouter.getPath(), this.cardHost).getCardView();
            default:
                throw new IllegalArgumentException("createCard not implemented for card; "
                        + cardType.name());
        }
    }

    public View getCard(CardType type) {
        return cardViews[type.ordinal()];
    }

    public View getOrCreateCard(CardType cardType, Context context) {

        int idx = cardType.ordinal();
        // A card is created only while its slot is empty, so repeated calls return the same view.
        if (cardViews[idx] == null) {
            setCard(cardType, createCard(cardType, context));
        }
        return cardViews[idx];
    }

    public PayCardioCloudResearchCard getPayCardioCloudResearchCard() {
        // Returns null when the card has not been created; the cast assumes the slot holds a
        // PayCardioCloudResearchCard.
        return (PayCardioCloudResearchCard) getCard(CardType.PayCardioCloudResearch);
    }

    public SendResearchToCardioCloudCard getSendResearchToCardioCloudCard() {
        return (SendResearchToCardioCloudCard) getCard(CardType.SendResearchToCardioCloud);
    }

    @Override
    public String getRouteTag() {
        return "RRCM";
    }

    /**
     * Restores created cards based on saved state, and returns created saved instances.
     *
     * @param cardsSavedState Primary saved card states.
     * @param fallback        Fallback saved state.
     * @param ctx             Context to use when creating views.
     * @return All created and restored card views.
     */
    public View[] restoreCards(Bundle cardsSavedState, Bundle fallback, Context ctx) {
        // Without a primary bundle nothing is restored and null is returned; otherwise fallback
        // must be non-null.
        if (cardsSavedState == null) return null;
        CardType[] types = CardType.values();
        View[] cards = new View[types.length];
        for (int idx = 0; idx < types.length; idx++) {
            CardType type = types[idx];
            // Keys match those written by saveCards; for example, Export becomes "srf.c_Export".
            String key = "srf.c_" + type.name();
            if (cardsSavedState.containsKey(key) || fallback.containsKey(key)) {
                // card exists
                View card = getOrCreateCard(type, ctx);
                // A card recorded only by the boolean marker receives null state, because
                // findSavedState finds no Bundle under that key.
                if (card instanceof StatefulView) {
                    ((StatefulView) card).onRestoreInstanceState(
                            findSavedState(cardsSavedState, key, fallback));
                }
                // Types found in neither bundle leave null entries, so the returned array has one
                // entry per CardType.
                cards[idx] = card;
            }
        }
        return cards;
    }

    public void saveCards(Bundle outState) {
        CardType[] types = CardType.values();
        for (int idx = 0; idx < types.length; idx++) {
            CardType type = types[idx];
            View card = getCard(type);
            String key = "srf.c_" + type.name();
            // Only save currently shown (i.e. added) cards.
            if (card != null && card.getVisibility() == View.VISIBLE) {
                if (card instanceof StatefulView) {
                    Bundle cardSavedState = new Bundle();
                    ((StatefulView) card).onSaveInstanceState(cardSavedState);
                    outState.putBundle(key, cardSavedState);
                } else {
                    // Store a blank value to signify that the card has been instantiated.
                    outState.putBoolean(key, true);
                }
            }
            // card should not be instantiated
            else {
                // Removing the key stops an earlier entry in a reused outState from recreating a
                // hidden or absent card on restore.
                outState.remove(key);
            }
        }
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * Installs an externally built results card in the ResearchResults2 slot, registering and
     * binding it the same way as a created card.
     */
    public void setResultsCard(ResearchResultsCard2 resultsCard2) {
        setCard(CardType.ResearchResults2, resultsCard2);
    }

    public void setViewModel(ResearchResultsViewModel viewModel) {

        this.viewModel = viewModel;
    }

    @Override
    public void route(RoutableMessage msg) {
        messageRouter.route(msg);
    }
}
