/*
 * Card manager returned by AppDependencies.buildScreen. It creates the view for one card type
 * itself and leaves every other type to the base manager.
 */
package app.ui3;

import android.content.Context;
import android.view.View;

import java.util.List;

import app.research.cards.CardType;
import app.research.cards.ResearchCardManager;
import app.ui.card.DefaultCard;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;

/**
 * Card manager adapter supplying additional cards.
 */
class CustomPageAdapter extends ResearchCardManager {


    public CustomPageAdapter(List pages, FragmentManagerProvider activity) {
        super(pages, activity);
    }

    @Override
    protected View createCard(CardType card, Context context) {
        // A switch on an enum throws NullPointerException for a null card. The one type handled
        // here gets the view of a new DefaultCard built on the given context.
        switch (card) {
            case PayCardioCloudResearch:
                return new DefaultCard(context).getCard();
            default:
                return super.createCard(card, context);
        }
    }
}
