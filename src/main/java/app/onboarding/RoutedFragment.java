/*
 * Base for fragments that carry a parent route in their arguments. From that route and their own
 * tag they build a ListRouter, which then supplies the route tag and receives routed messages.
 */
package app.onboarding;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.ListRouter;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;

public abstract class RoutedFragment extends Fragment implements Route {
    protected ListRouter route;

    /**
     * Bundle needs an ArrayList, so an ArrayList is stored as is and any other List is copied into
     * a new one.
     */
    protected static void putParentRoute(Bundle args, List<String> parentRoute) {
        ArrayList<String> arrayParentRoute;
        if(parentRoute instanceof ArrayList) {
            arrayParentRoute = (ArrayList<String>)parentRoute;
        } else {
            arrayParentRoute = new ArrayList<>(parentRoute);
        }
        args.putStringArrayList("parentRoute", arrayParentRoute);
    }

    /**
     * Leaves route null when there are no arguments or no "parentRoute" entry. Subclasses must
     * call this before route() is used.
     */
    protected void initRoute(String tag) {
        Bundle args = getArguments();
        if(null != args) {
            ArrayList<String> parentRoute = args.getStringArrayList("parentRoute");
            if(null != parentRoute) {
                route = new ListRouter(parentRoute, tag);
            }
        }
    }

    @Override
    public String getRouteTag() {
        // Falls back to the fragment's own tag, then to the class's simple name, so a tag is
        // returned even without a route.
        return null != route ? route.getRouteTag() :
            null != getTag() ? getTag() : getClass().getSimpleName();
    }

    @Override
    public void route(RoutableMessage rm) {
        // Only works after initRoute found a parent route; otherwise route is null here.
        route.route(rm);
    }
}
