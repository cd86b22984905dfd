/*
 * The collection is raw, so callers cast each element to GlTask themselves.
 */
package ru.ixrevia.common.lanlavik.gl;

import java.util.Collection;

/**
 * Something that owns GL tasks; getTasks lists the ones not done yet, so the renderer can run
 * them on the GL thread before drawing.
 */
public interface TaskProvider {
    Collection getTasks();
}
