package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a fifteen-argument function; it declares no method.
 */
public interface Function15 extends FunctionBase {}
