/*
 * Same routing as the array-based router, but the children sit in a copy-on-write list, so
 * addChild or clearChildren during a route call is allowed and the running loop keeps its
 * snapshot. Each message is moved one segment forward and goes to the first child whose tag
 * matches; unmatched messages are dropped.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 *     Маршрутизатор, использующий массив детей.
 */
public class ListRouter
    implements
        PathRoute
{
    private final List<Route> children = new CopyOnWriteArrayList<>();
    private final List<String> path;

    /**
     * Сконструировать маршрутизатор, использующий массив.
     * @param base - базовый путь
     * @param routeTag - тег/название для текущего сегмента роута
     */
    public ListRouter(List<String> base, String routeTag) {
        // The path is copied and wrapped unmodifiable, so later changes to base do not affect it;
        // its last element is the route tag.
        List<String> mutablePath = new ArrayList<>(base.size() + 1);
        mutablePath.addAll(base);
        mutablePath.add(routeTag);
        path = Collections.unmodifiableList(mutablePath);
    }

    public void addChild(Route child) {
        if (!children.contains(child))
            children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public String getRouteTag() {
        return path.get(path.size() - 1);
    }

    @Override
    public void route(RoutableMessage message) {
        RoutableMessage next = message.next();

        for (Route child : children) {
            if (next.matchesCurrent(child.getRouteTag())) {
                child.route(next);
                break;
            }
        }
    }
}
