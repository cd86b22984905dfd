package ru.ixrevia.ecgdongle.messagerouter;

/**
 * A node matched by its tag, which then receives the message through route.
 */
public interface Route {
    String getRouteTag();
    void route(RoutableMessage message);
}
