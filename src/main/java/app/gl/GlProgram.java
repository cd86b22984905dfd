/*
 * Base for shader programs run as a GlTask. run loads the program once, through loadProgram and
 * the subclass's loadShaders. createProgram links the shaders and marks the program loaded, and
 * deleteProgram frees it so the next run reloads it.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import ru.ixrevia.common.lanlavik.gl.GlTask;

public abstract class GlProgram implements GlTask {

    protected final Context appContext;

    protected boolean loaded;

    public int programId;

    @Override
    public boolean isDone() {
        return loaded;
    }

    @Override
    public void run(Context context) throws GLException {
        // The loaded flag guards against relinking; only deleteProgram clears it.
        if (!loaded) {
            GlUtil.checkGlError("before load program " + this.getClass().getSimpleName());
            loadProgram(context, 2);
            GlUtil.checkGlError("after load program " + this.getClass().getSimpleName());
        }
    }

    /**
     * Загрузка шейдеров,привязка им атрибутов,локальных кэш
     */
    public void loadShaders() throws GLException {

    }

    /**
     * Both arguments are ignored here; subclasses that need them override this method instead of
     * loadShaders.
     */
    public void loadProgram(Context context, int glVersion) throws GLException {
        loadShaders();
    }

    public void createProgram(Context context, String vertex, String fragment) {
        programId = ShaderLoader.linkProgram(context, vertex, fragment);
        // loaded becomes true even when linking returned 0, so run will not retry a failed link.
        loaded = true;
    }

    public void deleteProgram() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        // Clearing loaded lets the next run rebuild the program.
        loaded = false;
    }

    public GlProgram(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * appContext stays null, so subclasses built this way must take the context from loadProgram.
     */
    public GlProgram() {
        this.appContext = null;
    }
}
