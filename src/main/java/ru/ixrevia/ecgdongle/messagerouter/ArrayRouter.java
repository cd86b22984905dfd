/*
 * Inner node of a route tree that passes a message on to one child. Its path is the parent path
 * plus its own tag. route advances the message one segment, then hands it to the first child whose
 * tag equals the new current segment; with no match the message is dropped.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 *     Маршрутизатор, использующий массив детей.
 */
public class ArrayRouter
    implements
        PathRoute
{
    private final List<Route> children = new ArrayList<>();
    private final List<String> path;

    /**
     * Сконструировать маршрутизатор, использующий массив.
     * @param base - базовый путь
     * @param tag - тег/название для текущего сегмента роута
     */
    public ArrayRouter(List<String> base, String tag) {
        List<String> mutablePath = new ArrayList<>(base.size() + 1);
        mutablePath.addAll(base);
        mutablePath.add(tag);
        path = Collections.unmodifiableList(mutablePath);
    }

    private void routeToChild(RoutableMessage withNext) {
        for (Route child : children) {
            if (withNext.matchesCurrent(child.getRouteTag())) {
                child.route(withNext);
                break;
            }
        }
    }

    public void addChild(Route child) {
        if (!children.contains(child))
            children.add(child);
    }

    public void removeChild(Route child) {
        children.remove(child);
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public String getRouteTag() {
        return path.get(path.size() - 1);
    }

    /**
     * Whenever there are children, the message path needs a segment past this router's tag, since
     * matchesCurrent reads that index.
     */
    @Override
    public void route(RoutableMessage message) {
        RoutableMessage withNext = message.next();
        routeToChild(withNext);
    }
}
