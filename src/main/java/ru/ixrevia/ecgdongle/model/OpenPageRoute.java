/*
 * Navigator whose bindHost ignores the given host and instead shows page 18 built with withFlagT.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageNavigator;

public class OpenPageRoute extends PageNavigator {
    public OpenPageRoute(Context ctx) {
        super(ctx);
    }

    @Override
    public void bindHost(FragmentHost activity) {
        showPage(new Page(18).withFlagT());
    }
}
