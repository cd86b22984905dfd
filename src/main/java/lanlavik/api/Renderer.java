/*
 * Contract for a renderer: reset, frame and options access, item list and release.
 */
package lanlavik.api;

import java.util.List;

public interface Renderer {
    void reset();

    Frame getFrame();

    void setItems(List items);

    void release();

    Options getOptions();
}
