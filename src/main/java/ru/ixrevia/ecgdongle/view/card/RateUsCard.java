/*
 * A card inviting the user to rate the app, whose decisions are stored in default shared
 * preferences under three keys. Its visibility is decided once in the constructor by
 * shouldShowCard. The rate button opens the store listing, "later" records a timestamp and "never"
 * sets a flag; each click hides the card.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.ecgdongle.R;

public class RateUsCard extends CardView implements View.OnClickListener {
    public RateUsCard(Context context) {
        this(context, null);
    }

    public RateUsCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateUsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUseCompatPadding(true);
        inflate(getContext(), R.layout.card_invite_rate, this);
        setCardElevation(2);
        setCardBackgroundColor(getResources().getColor(R.color.cardBgColor));
        rateButton = findViewById(R.id.invite_rate_button);
        laterButton = findViewById(R.id.invite_later_button);
        neverButton = findViewById(R.id.invite_never_button);
        rateButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        neverButton.setOnClickListener(this);
        // Visibility is evaluated only here, so preference changes take effect the next time the
        // card is created.
        setVisibility(shouldShowCard() ? VISIBLE : GONE);
    }

    /**
     * The checks run in order. A done or never flag hides the card. A saved later timestamp shows
     * it only after more than 259,200,000 ms (3 days) have passed. Otherwise it shows once at
     * least one cloud research or at least ten researches are stored.
     */
    private boolean shouldShowCard() {//don't show if not needed
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(pf.getBoolean("rateUs.Done", false))
            return false;
        if(pf.getBoolean("rateUs.Never", false))
            return false;

        long lastShownDate = pf.getLong("rateUs.Later", 0);
        // A stored timestamp decides on its own, so the research-count condition is not checked
        // again after "later" was chosen.
        if(lastShownDate > 0)
            return System.currentTimeMillis() - lastShownDate > 1000*60*60*24*3;//3 days

        return DaoProvider.getInstance().getCardioCloudResearchDao().count()>=1
                || DaoProvider.getInstance().getResearchDao().count()>=10;
    }

    Button laterButton;
    Button neverButton;
    Button rateButton;
    @Override
    public void onClick(View v) {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (v.getId()){
            case R.id.invite_rate_button:{
                String id = getContext().getPackageName();
                Uri uri = Uri.parse("market://details?id=" + id);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(goToMarket);
                    // The done flag is written only after the launch succeeds. If no store app
                    // handles the intent, a toast is shown and the card is still hidden, but it
                    // can reappear next time.
                    pf.edit().putBoolean("rateUs.Done", true).apply();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "unable to find market app",Toast.LENGTH_LONG).show();
                }
                setVisibility(GONE);
            }
            break;

            case R.id.invite_later_button:
                // Stores the current time, which shouldShowCard measures the three-day delay from.
                pf.edit().putLong("rateUs.Later", System.currentTimeMillis()).apply();
                setVisibility(GONE);
            break;

            case R.id.invite_never_button:
                pf.edit().putBoolean("rateUs.Never", true).apply();
                setVisibility(GONE);
            break;
        }
    }
}
