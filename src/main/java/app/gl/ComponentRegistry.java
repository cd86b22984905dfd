/*
 * Keeps one GlProgram per class and reports which ones still need loading. get builds a program
 * through its public no-argument constructor, and getOrCreate through a factory given the stored
 * Context. Both return the stored instance once a class has one. getTasks hands programs that are
 * not done to the TaskProvider caller, and recycleAll deletes the loaded ones.
 */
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

public class ComponentRegistry implements TaskProvider {
    private final Context context;
    private HashMap components = new HashMap();

    public ComponentRegistry(Context context) {
        this.context = context;
    }

    /**
     * Needs a public no-argument constructor. TexturedProgram only has a Context constructor, so
     * it must go through getOrCreate. Reflection errors are rethrown as RuntimeException.
     */
    public <T extends GlProgram> T get(Class<T> aClass) {
        if (components.containsKey(aClass)) {
            return (T) components.get(aClass);
        }
        try {
            Constructor ctor = aClass.getConstructor();
            T component = (T) ctor.newInstance();
            components.put(aClass, component);
            return component;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The factory runs only when the class has no entry. Its result is cast to T unchecked, so it
     * must be an instance of aClass, or the caller gets a ClassCastException.
     */
    public <T extends GlProgram> T getOrCreate(Class<T> aClass, Factory factory) {
        if (components.containsKey(aClass)) {
            return (T) components.get(aClass);
        }
        T component = (T) factory.create(context);
        components.put(aClass, component);
        return component;
    }

    @Override
    public Collection getTasks() {
        // A fresh list each call, in HashMap iteration order, not insertion order.
        List tasks = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>)components.entrySet()) {
            if (!((GlProgram)entry.getValue()).isDone()) {
                tasks.add(entry.getValue());
            }
        }
        return tasks;
    }

    public void recycleAll() {
        for (Map.Entry entry : (Set<Map.Entry>)components.entrySet()) {
            // Deletes the loaded programs; entries stay in the map after deletion, so the next
            // getTasks offers them for loading again.
            if (((GlProgram)entry.getValue()).isDone()) {
                ((GlProgram)entry.getValue()).deleteProgram();
            }
        }
    }

    public interface Factory {
        GlProgram create(Context context);
    }
}
