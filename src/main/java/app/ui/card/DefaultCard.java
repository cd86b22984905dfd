package app.ui.card;

import android.content.Context;

import ru.ixrevia.ecgdongle.view.card.ResearchCard;

/**
 * Adds nothing to ResearchCard beyond exposing its context constructor.
 */
public class DefaultCard extends ResearchCard {

    public DefaultCard(Context context) {
        super(context);
    }

}
