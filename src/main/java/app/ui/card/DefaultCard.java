/*
 * Concrete card that adds nothing to its parent holder and only forwards the context.
 */
package app.ui.card;

import android.content.Context;

import ru.ixrevia.ecgdongle.view.card.CardioCloudResearchHolder;

public class DefaultCard extends CardioCloudResearchHolder {

    public DefaultCard(Context context) {
        super(context);
    }

}
