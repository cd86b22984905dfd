/*
 * Marker interface for a Drawable2 drawn as a quad; it adds no methods.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

public interface QuadDrawable extends Drawable2 {}
