/*
 * Maps page ids to fragments and tag colours for the dongle screens. Ids 18 to 20 get the
 * detection, research and results fragments, and 23 to 25 get the onboarding, blank and info
 * fragments. Ids 21 and 22 and any unknown id produce no fragment. Reuse is decided by the page
 * alone, and no page is ever hidden.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.onboarding.BlankPageFragment;
import ui.InfoFragment;
import app.onboarding.OnboardingFragment;

import app.research.cards.ResearchResultsFragment;

import java.util.List;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;

/**
 * Управляет переходами между окнами.
 */
public class DefaultPageRouter implements PageRouter {

	@Override
	public Fragment createFragment(Page page, List otherTags) {
		switch (page.pageId) {
			case 18: // WAIT_FOR_USB_STICK
				return DongleDetectionFragment.newInstance(page);
			case 19: // STICK_RESEARCH
				return ResearchFragment.newInstance(page, otherTags);
			case 20: // SEND_STICK_RESEARCH
				return ResearchResultsFragment.newInstance(page, otherTags);
			case 21: // VIEW_LATEST_RESEARCH
				// A null return means this id has no screen here, so callers must cope with null.
				return null;
			case 22: // PAY_WITH_GPLAY
				return null;
			case 23: // INSTRUCTIONS
				return new OnboardingFragment();
			case 24: // NO_DONGLE_HELP
				return new BlankPageFragment();
			case 25: // INFO
				return new InfoFragment();
			default: return null;
		}
	}

	@Override
	public int getTagColor(Page page, Context context) {
		switch (page.pageId) {
			case 18: case 23:
				return context.getResources().getColor(R.color.amountabove);
			case 19: case 20: case 21: case 22: case 24:
				return context.getResources().getColor(R.color.aqua);
			default:
				// Page 25 and unknown ids get this fixed ARGB colour instead of a resource colour.
				return 0xfff5f5f5;
		}
	}

	@Override
	public boolean canReuse(Fragment page, Page pageTag) {
		// The existing fragment is ignored, so reuse depends only on the Page's own reusable
		// setting.
		return pageTag.isReusable();
	}

	@Override
	public boolean isHidden(Page page) {
		return false;
	}
}
