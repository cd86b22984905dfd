package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a twelve-argument function; it declares no method.
 */
public interface Function12 extends FunctionBase {}
