package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a fourteen-argument function; it declares no method.
 */
public interface Function14 extends FunctionBase {}
