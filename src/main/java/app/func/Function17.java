package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a seventeen-argument function; it declares no method.
 */
public interface Function17 extends FunctionBase {}
