package app.gl;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Process-wide cache of shader source text read from the app's assets, keyed by asset path. load
 * returns the cached text, or reads the asset and stores it. preload fills the cache with the
 * fixed set of vertex and fragment pairs. A ConcurrentHashMap lets several threads share the cache
 * without locks.
 */
public class ShaderSource {
    private static final ShaderSource INSTANCE = new ShaderSource();
    private final Map sources = new ConcurrentHashMap();

    public static ShaderSource getInstance() {
        return INSTANCE;
    }

    /**
     * Sizes a single buffer from available() and decodes it with the platform's default charset. A
     * null path or an IOException gives null.
     */
    private static String readAsset(Context context, String path) {
        String string = null;
        if (path == null) {
            return null;
        }
        try {
            InputStream inputStream = context.getAssets().open(path);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(buffer);
            os.close();
            inputStream.close();
            string = os.toString();
        } catch (IOException ignored) {
        }
        return string;
    }

    public String load(Context context, String path) {
        // A failed read is not cached; null is returned and a later call reads the asset again.
        if (sources.containsKey(path)) {
            return (String)sources.get(path);
        }
        String source = readAsset(context, path);
        if (source != null) {
            sources.put(path, source);
        }
        return source;
    }

    /**
     * Each shader comes as a .vert/.frag pair; TexturedProgram compiles the "textured" pair.
     */
    public void preload(Context context) {
        load(context, "shaders/zoom_aa_line.frag");
        load(context, "shaders/zoom_aa_line.vert");
        load(context, "shaders/textured.frag");
        load(context, "shaders/textured.vert");
        load(context, "shaders/zoom_aa_faded_line.frag");
        load(context, "shaders/zoom_aa_faded_line.vert");
        load(context, "shaders/feature_dot.frag");
        load(context, "shaders/feature_dot.vert");
        load(context, "shaders/feature_label.frag");
        load(context, "shaders/feature_label.vert");
        load(context, "shaders/main_dot.frag");
        load(context, "shaders/main_dot.vert");
    }
}
