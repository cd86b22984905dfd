package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 *     Маршрут, отдающий сообщение по окончании цепочки вызовом коллбэка.
 */
public class CallbackRoute
    implements
            PathRoute
{
    private final List<String> path;

    private final MessageCallback callback;

    /**
     * Сконструировать коллбэк для выдачи сообщения.
     * @param path - путь для роута
     * @param callback - коллбэк для вызова по окончании маршрута
     */
    public CallbackRoute(List<String> path, MessageCallback callback) {
        this.path = Collections.unmodifiableList(path);
        this.callback = callback;
    }

    /**
     * Коллбэк который вызывается в конце пути
     */
    public interface MessageCallback {
        void deliver(RoutableMessage m);
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    /**
     * The route tag is the last path segment; an empty path throws.
     */
    @Override
    public String getRouteTag() {
        return path.get(path.size() - 1);
    }

    @Override
    public void route(RoutableMessage message) {
        // The callback receives the message advanced past this route's own segment.
        callback.deliver(message.next());
    }

    /**
     * Сконструировать коллбэк для выдачи сообщения.
     * @param path - путь для роута
     * @param callback - коллбэк для вызова по окончании маршрута
     */
    public CallbackRoute(List<String> path, String callbackTag, MessageCallback callback) {
        List<String> mutablePath = new ArrayList<>(path.size() + 1);
        mutablePath.addAll(path);
        mutablePath.add(callbackTag);
        this.path = Collections.unmodifiableList(mutablePath);
        this.callback = callback;
    }
}
