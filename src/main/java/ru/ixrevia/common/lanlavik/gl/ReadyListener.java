/*
 * A single callback, which the renderer posts through a main-looper handler.
 */
package ru.ixrevia.common.lanlavik.gl;

/**
 * Told on the main thread once the GL renderer has drawn its first frame with data.
 */
public interface ReadyListener {
    void onReady();
}
