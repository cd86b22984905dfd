/*
 * Hosts the page container and works as the bridge between Android callbacks and the page
 * navigator. onCreate wires services, the navigator and back-stack listeners, and on a fresh start
 * shows the first page and routes a message from the starting intent. Later intents go through
 * onNewIntent the same way. The toolbar menu, the back key and device events read the page shown
 * in R.id.page and react to it. Dialogs go into one registry, which is emptied in onDestroy.
 */
package ru.ixrevia.ecgdongle;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.List;

import app.core.DialogRegistry;
import app.core.PermissionHelper;
import app.onboarding.CardCallback;
import app.onboarding.CardListener;
import app.ui3.AppDependencies;
import app.ui3.AppStartup;
import app.ui3.BackStackListener;
import app.ui3.PageNavigator;
import app.ui3.PersistentPages;

import base.DialogHost;

import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.RouterMarker;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.services.ServiceLocator;

/**
 * The launcher activity: a toolbar over the page container, in which app.ui3.PageNavigator shows
 * the pages that the flavor's navigator asks for. It takes a page ("ecg.page") and a routed
 * message ("messageRouter.message") from the intents that start it.
 */
public class MainActivityEcgStick extends AppCompatActivity implements RouterMarker, DialogHost {
    /** Key under which PageNavigator stores a page whose transaction failed. */
    private static final String SAVED_PAGE_KEY = "MainActivityEcgStick.page";
    /** Root segment of the message routes of the pages. */
    private static final List<String> ROOT_ROUTE = Collections.singletonList("/");
    /**
     * Page id compared with the shown page in onPrepareOptionsMenu to decide whether the start
     * menu group is visible.
     */
    private static final int START_PAGE = 18;

    /**
     * Dialogs shown here are registered so that onDestroy can dismiss them all together.
     */
    private final DialogRegistry dialogs = new DialogRegistry();
    private PageNavigator navigator;
    /**
     * Built in onCreate with this activity and handed out by getBackgroundExecutor.
     */
    private PermissionHelper backgroundExecutor;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backgroundExecutor = new PermissionHelper(this, true, true);
        // The application has already initialized ServiceLocator with itself; this call passes the
        // activity.
        ServiceLocator.instance.initialize(this);
        AppStartup.onCreateActivity(this);

        navigator = new PageNavigator(this);
        FragmentManager fm = getSupportFragmentManager();
        // The navigator is told of every back-stack change, so pages popped by back are tracked.
        fm.addOnBackStackChangedListener(new BackStackListener(navigator));
        // The menu is rebuilt after each change so onPrepareOptionsMenu re-checks whether the
        // start page is shown.
        fm.addOnBackStackChangedListener(this::invalidateOptionsMenu);
        // Hands this activity to the flavor's navigator, the one that reports device events and
        // picks the start page.
        AppDependencies.instance.getNavigator().setStick(this);
        AppStartup.scheduleOnResume(this);

        // Only on a fresh start: after recreation the fragment manager restores the pages, and the
        // starting intent was already handled, so handling it again would push the page a second
        // time.
        if (savedInstanceState == null) {
            showFirstPage(getIntent());
            routeMessage(getIntent());
        } else {
            // The restored page is not navigated to again, so only the action bar is brought in
            // line with it.
            navigator.updateActionBar();
        }
    }

    /**
     * The page named by the intent, else a page stored after a failed transaction, else the start
     * page that the flavor's navigator picks.
     */
    private void showFirstPage(Intent intent) {
        Page page = Page.fromIntent(intent);
        if (page == null) {
            // Falls back to the page stored when a transaction failed, so that page is shown on
            // the next start.
            page = PersistentPages.getInstance(this).load(SAVED_PAGE_KEY);
        }
        if (page != null) {
            navigator.navigateTo(page);
        } else {
            navigator.navigateToCurrent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Page page = Page.fromIntent(intent);
        if (page != null) {
            // A page named by the new intent wins over the USB check below.
            navigator.navigateTo(page);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // A detached USB device makes the navigator choose its current page again; any other
            // intent leaves the shown page as it is.
            navigator.navigateToCurrent();
        }
        // Runs for every new intent, even one that changed no page.
        routeMessage(intent);
    }

    /**
     * Hands a routed message to the page whose tag is the segment after the root.
     */
    private void routeMessage(Intent intent) {
        RoutableMessage message = RoutableMessageIntentShooter.fromIntent(intent);
        // Only messages whose current segment is the root "/" are handled; anything else is
        // dropped.
        if (message == null || !message.matchesCurrent(ROOT_ROUTE.get(0))) {
            return;
        }
        // next() moves the message one segment on, so its current segment is the one that has to
        // match a page's route tag.
        RoutableMessage next = message.next();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The first fragment whose tag matches gets the message and the search stops; when
            // none matches, the message is dropped.
            if (fragment instanceof Route && next.matchesCurrent(((Route) fragment).getRouteTag())) {
                ((Route) fragment).route(next);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a shown dialog from outliving the activity's window.
        dialogs.dismissAll();
        if (isFinishing()) {
            // Connections are shut down only when the activity really ends, not when it is
            // recreated for a configuration change.
            AppStartup.shutdownConnections(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page);
        // An available card takes the back key, and nothing else happens.
        if (fragment instanceof CardListener && ((CardListener) fragment).isAvailable()) {
            return;
        }
        // With one entry or none left, popping would leave an empty container, so the activity
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_start, menu);
        return true;
    }

    /**
     * The help pages are offered on the start page only.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page);
        // A fragment that is not a CardCallback gives no page, which hides the group.
        Page page = fragment instanceof CardCallback ? ((CardCallback) fragment).getPage() : null;
        boolean onStartPage = page != null && page.pageId == START_PAGE;
        menu.setGroupVisible(R.id.menu_group_start, onStartPage);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_instructions) {
            navigateTo(new Page(23));
        } else if (id == R.id.menu_no_dongle_help) {
            navigateTo(new Page(24));
        } else if (id == R.id.menu_info) {
            navigateTo(Page.info());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void navigateTo(Page page) {
        navigator.navigateTo(page);
    }

    /**
     * Shows what the flavor's navigator reports about a device: 5 = the phone is charging while a
     * paired dongle is in use, 6 = the device is not compatible.
     */
    public void onDeviceEvent(int what, IDevice device) {
        int message;
        switch (what) {
            case 5:
                message = R.string.device_event_charging;
                break;
            case 6:
                message = R.string.device_event_incompatible;
                break;
            default:
                // Other event codes show nothing.
                return;
        }
        if (isFinishing()) {
            // No dialog is shown on an activity that is finishing.
            return;
        }
        // Registering lets onDestroy dismiss the dialog, as it has no handler of its own; OK just
        // closes it.
        register(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    /**
     * Route of the activity, the parent route of the pages' message routers.
     */
    public List<String> getMessages() {
        return ROOT_ROUTE;
    }

    public PermissionHelper getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Home pages have a flat toolbar; other pages lift it above the page.
     */
    public void animateToolbar(boolean isHome, boolean animate) {
        // Elevation is applied as translationZ, so the layout's own elevation is left unchanged.
        float z = isHome ? 0f : getResources().getDimension(R.dimen.toolbar_raised_elevation);
        if (animate) {
            toolbar.animate().translationZ(z).start();
        } else {
            toolbar.setTranslationZ(z);
        }
    }

    @Override
    public void register(DialogInterface dialog) {
        dialogs.register(dialog);
    }
}
