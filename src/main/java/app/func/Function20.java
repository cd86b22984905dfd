package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a twenty-argument function; it declares no method.
 */
public interface Function20 extends FunctionBase {}
