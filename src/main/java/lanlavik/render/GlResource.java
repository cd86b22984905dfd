/*
 * A GL task that can also build its GL object directly through create.
 */
package lanlavik.render;

import ru.ixrevia.common.lanlavik.gl.GlTask;

public interface GlResource extends GlTask {
    void create();
}
