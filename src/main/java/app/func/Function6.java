package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a six-argument function; it declares no method.
 */
public interface Function6 extends FunctionBase {}
