/*
 * Abstract RecyclerView holder whose item view must be a CardView, kept in a typed field so
 * subclasses and callers need no cast.
 */
package app.ui.card;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder для CardView.
 *
 */
public abstract class CardViewHolder extends RecyclerView.ViewHolder {
    protected final CardView cardView;

    public CardViewHolder(CardView itemView) {
        super(itemView);
        cardView = itemView;
    }

    public CardView getCardView() {
        return cardView;
    }
}
