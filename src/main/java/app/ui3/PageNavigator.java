/*
 * Moves the main activity between pages. navigateTo either refreshes the visible page, pops back
 * to an existing back-stack entry, or has the router build a fragment and commits a transaction;
 * commitPendingTransactions then forces execution and retries on the main thread. After back-stack
 * changes, updateActionBar brings the toolbar, the background and the activity intent in line with
 * the visible page. The activity intent serves as the record of the current page.
 */
package app.ui3;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Logger;
import app.onboarding.BackHandler;
import app.onboarding.CardCallback;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageRouter;

/**
 * Navigates between the pages hosted by the main activity.
 */
public class PageNavigator {

    private final PageRouter router;
    private final MainActivityEcgStick activity;
    private final Handler handler;

    private ViewGroup container;

    /**
     * Counts consecutive failures to execute pending transactions; the first success resets it to
     * 0.
     */
    private int retryCount = 0;

    public PageNavigator(MainActivityEcgStick activity) {
        handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
        this.router = AppDependencies.instance.getRouter();
        container = activity.findViewById(R.id.container);
    }

    /**
     * Removes pages from the stack.
     *
     * @return {@code true} if the stack was popped back to an existing entry for the page.
     */
    private boolean popToPage(Page page, Fragment visibleFragment) {
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        // Skipping pages, and pages the router can reuse, clear the whole back stack and return
        // false, so the caller still adds a fragment.
        if (page.skipsStack() || this.router.canReuse(visibleFragment, page)) {
            popBackStackSafely();
            return false;
        }
        if (page.getPopCount() > 0) {
            // Pops are clamped to the stack size: popCount 5 with 3 entries pops 3 entries.
            int c = Math.min(page.getPopCount(), fragmentManager.getBackStackEntryCount());
            for (int i2 = 0; i2 < c; i2++) {
                fragmentManager.popBackStackImmediate();
            }
        } else if (page.getRemoveToTag() != null) {
            // Flag 1 is POP_BACK_STACK_INCLUSIVE, which also removes the named entry. This pop is
            // queued, not immediate.
            fragmentManager.popBackStack(page.getRemoveToTag(), page.isRemoveToTagInclusive() ? 1 : 0);
        } else if (page.isPopToTag()) {
            // pop back to the first back-stack entry with the page's tag
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            int toPop = -1;
            String tag = page.getTagName();
            int i3 = 0;
            while (true) {
                if (i3 >= backStackEntryCount) {
                    break;
                } else if (tag.equals(fragmentManager.getBackStackEntryAt(i3).getName())) {
                    // Counts the entries above the match: 4 entries with the tag at index 1 gives
                    // 4 - 1 - 1 = 2, which leaves the match on top.
                    toPop = (backStackEntryCount - i3) - 1;
                    break;
                } else {
                    i3++;
                }
            }
            // Only this branch returns true, even when toPop is 0 and nothing is popped.
            if (toPop >= 0) {
                int i4 = 0;
                while (true) {
                    int i5 = i4;
                    if (i5 < toPop) {
                        fragmentManager.popBackStackImmediate();
                        i4 = i5 + 1;
                    } else {
                        return true;
                    }
                }
            } else {
                popBackStackSafely();
                return false;
            }
        }
        return false;
    }


    /**
     * Commits pending transactions.
     */
    private void commitPendingTransactions() {
        FragmentManager manager = this.activity.getSupportFragmentManager();
        try {
            manager.executePendingTransactions();
            retryCount = 0;
        } catch (IllegalStateException e) {
            retryCount++;
            // The first failure sets the count to 1, so 63 retries 20 ms apart (about 1.26 s) run
            // before logging. The count is not reset after logging, so later failures are logged
            // at once until a success.
            if (retryCount < 0x40) {
                handler.postDelayed(this::commitPendingTransactions, 20);
            } else {
                Logger.logException(e);
            }
        }
    }

    private Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page);
    }

    private void replaceFragment(Page page, Page visible) {
        boolean reuse;

        FragmentManager fm = this.activity.getSupportFragmentManager();
        // An empty back stack means the first page: it is added, with no animation.
        if (fm.getBackStackEntryCount() == 0) {
            reuse = true;
        } else {
            reuse = false;
        }

        Fragment newFragment = this.router.createFragment(page, this.activity.getMessages());
        // A null fragment from the router leaves the screen and the back stack unchanged.
        if (newFragment != null) {
            if (newFragment instanceof FragmentHost) {
                AppDependencies.instance.getNavigator().setHost((FragmentHost) newFragment);
            }
            FragmentTransaction fragmentTransaction2 = this.activity.getSupportFragmentManager().beginTransaction();
            if (reuse) {
                // the first page is shown without animation
            } else if (visible == null || visible.getGroup() != page.getGroup()) {
                fragmentTransaction2.setCustomAnimations(R.anim.rider_in, R.anim.rider_home_out, R.anim.rider_home_in, R.anim.rider_out);
            } else {
                fragmentTransaction2.setCustomAnimations(R.anim.rider_fast_in, R.anim.rider_fast_out, R.anim.rider_fast_in, R.anim.rider_fast_out);
            }
            // Hidden pages are added over the current fragment instead of replacing it.
            if (this.router.isHidden(page) || reuse) {
                fragmentTransaction2.add(R.id.page, newFragment, page.getTagName());
            } else {
                fragmentTransaction2.replace(R.id.page, newFragment, page.getTagName());
            }
            // Every page is pushed under its tag, which the tag search in popToPage matches
            // against.
            fragmentTransaction2.addToBackStack(page.getTagName());

            // Plain commit throws IllegalStateException after state is saved, and navigateTo
            // catches that exception.
            if (page.isCommitImmediate()) {
                fragmentTransaction2.commitAllowingStateLoss();
            } else {
                fragmentTransaction2.commit();
            }
        }
    }

    protected void popBackStackSafely() {
        try {
            // Pops every entry asynchronously; a NullPointerException raised here is ignored.
            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void updateActionBar() {
        Fragment fragment = currentFragment();
        // Runs after each back-stack change. BackHandler fragments decide the toolbar state, and
        // the change is animated.
        if (fragment instanceof BackHandler) {
            boolean isHomeScreen = ((BackHandler) fragment).isFlagged();
            activity.animateToolbar(isHomeScreen, true);
        }
        if (fragment instanceof CardCallback) {
            CardCallback callback = (CardCallback) fragment;
            Page pendingPage = callback.getPage();
            if (pendingPage != null) {
                int tagColor = router.getTagColor(pendingPage, activity);
                container.setBackgroundColor(tagColor);
            }
            Page page = Page.fromIntent(activity.getIntent());
            // When the intent names a page with the same pageId, that page is forwarded so the
            // fragment gets its parameters.
            if (pendingPage != null && page != null && pendingPage.pageId == page.pageId) {
                // refresh parameters
                callback.onPageChanged(page);
            }
            // Resets the intent to the visible page, for example after a back press.
            if (pendingPage != null && !pendingPage.matchesIntent(activity.getIntent())) {
                activity.setIntent(pendingPage.toIntent(activity));
            }
        }
        ActionBar supportActionBar = this.activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(false);
            this.activity.getToolbar().setNavigationIcon(R.drawable.home_back);
        }
    }

    public void navigateTo(final Page page) {
        // A page with pageId 22 is ignored, and nothing is changed.
        if (page.pageId == 22) {
            return;
        }
        Fragment currentFragment = currentFragment();
        Page currentPage;
        if (currentFragment instanceof CardCallback) {
            currentPage = ((CardCallback) currentFragment).getPage();
        } else {
            currentPage = null;
        }
        // A request for the page already shown, without force, only refreshes it. currentPage is
        // set only for CardCallback fragments, and the cast below relies on that.
        if (!page.isForceNavigate() && page.equals(currentPage)) {
            // just refresh UI
            if (currentFragment instanceof BackHandler) {
                boolean isHomeScreen = ((BackHandler) currentFragment).isFlagged();
                activity.animateToolbar(isHomeScreen, false);
            }
            ((CardCallback) currentFragment).onPageChanged(page);
        } else {
            // The intent is set before any transaction, so it names the target page even if the
            // transaction fails.
            activity.setIntent(page.toIntent(this.activity));
            final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            try {
                // Reaching an existing entry only runs the pending pops; no fragment is added, no
                // retry is made and the store is not cleared.
                if (popToPage(page, currentFragment)) {
                    fragmentManager.executePendingTransactions();
                    return;
                }
                replaceFragment(page, currentPage);
            } catch (IllegalStateException ignored) {
                // An IllegalStateException keeps persistable pages in the store and returns before
                // cleanup.
                if (page.shouldPersist()) {
                    activity.setIntent(page.toIntent(this.activity));
                    PersistentPages.getInstance(activity).save(page, "MainActivityEcgStick.page");
                }
                return;
            } catch (Exception ex) {
                // Other failures are only logged; the transactions are still flushed and the
                // stored page is removed.
                Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
            }
            commitPendingTransactions();

            // Runs after every attempt not rejected with IllegalStateException, so an earlier
            // saved page is not restored again.
            PersistentPages.getInstance(activity).
                    remove("MainActivityEcgStick.page");
        }
    }

    public void navigateToCurrent() {
        navigateTo(AppDependencies.instance.getNavigator().buildStartPage());
    }
}
