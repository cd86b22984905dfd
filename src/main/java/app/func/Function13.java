package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a thirteen-argument function; it declares no method.
 */
public interface Function13 extends FunctionBase {}
