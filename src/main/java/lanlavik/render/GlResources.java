/*
 * Static helper that initialises a GL resource by calling its create method.
 */
package lanlavik.render;

import android.content.Context;

public abstract class GlResources {
    public static void initResource(GlResource res, Context context) {
        res.create();
    }
}
