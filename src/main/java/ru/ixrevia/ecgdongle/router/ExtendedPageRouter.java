/*
 * Replaces the fragments for page ids 18, 19 and 20 with alternative screens. All other ids, and
 * every colour, reuse and hidden decision, fall through to DefaultPageRouter.
 */
package ru.ixrevia.ecgdongle.router;

import androidx.fragment.app.Fragment;

import app.onboarding.ExportDialogFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OngoingResearchFragment;

import java.util.List;

/**
 * Управляет переходами между окнами.
 */
public class ExtendedPageRouter extends DefaultPageRouter {
	@Override
	public Fragment createFragment(Page page, List otherTags) {
		switch (page.pageId) {
			case 18: // WAIT_FOR_USB_STICK
				return LanlavikFragment.newInstance();
			case 19: // STICK_RESEARCH
				return OngoingResearchFragment.newInstance2(page, otherTags);
			case 20: // SEND_STICK_RESEARCH
				return ExportDialogFragment.newInstance(page, otherTags);
			default:
				return super.createFragment(page, otherTags);
		}
	}
}
