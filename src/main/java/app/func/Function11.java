package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for an eleven-argument function; it declares no method.
 */
public interface Function11 extends FunctionBase {}
