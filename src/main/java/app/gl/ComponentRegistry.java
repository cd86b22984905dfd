package app.gl;

import android.content.Context;

import ru.ixrevia.common.lanlavik.gl.TaskProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches one GlProgram per class key for the registry's lifetime; a key is created at most once
 * and later calls return the same instance.
 */
public class ComponentRegistry implements TaskProvider {
    private final Context context;
    private HashMap components = new HashMap();

    public ComponentRegistry(Context context) {
        this.context = context;
    }

    public GlProgram get(Class aClass) {
        if (components.containsKey(aClass)) {
            return (GlProgram) components.get(aClass);
        }
        try {
            // Needs a public no-arg constructor; any reflection failure is rethrown unchecked.
            Constructor ctor = aClass.getConstructor();
            GlProgram component = (GlProgram) ctor.newInstance();
            components.put(aClass, component);
            return component;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public GlProgram getOrCreate(Class aClass, Factory factory) {
        if (components.containsKey(aClass)) {
            return (GlProgram) components.get(aClass);
        }
        // The factory runs only on a cache miss, so it is not called again for a key already
        // present, even one created by get().
        GlProgram component = factory.create(context);
        components.put(aClass, component);
        return component;
    }

    @Override
    public Collection getTasks() {
        List tasks = new ArrayList();
        // Only programs not yet done are reported, so finished ones drop out of the task list.
        for (Map.Entry entry : (Set<Map.Entry>)components.entrySet()) {
            if (!((GlProgram)entry.getValue()).isDone()) {
                tasks.add(entry.getValue());
            }
        }
        return tasks;
    }

    public void recycleAll() {
        for (Map.Entry entry : (Set<Map.Entry>)components.entrySet()) {
            // Deletes only programs whose isDone() is false; entries stay in the map after
            // deletion.
            if (!((GlProgram)entry.getValue()).isDone()) {
                ((GlProgram)entry.getValue()).deleteProgram();
            }
        }
    }

    public interface Factory {
        GlProgram create(Context context);
    }
}
