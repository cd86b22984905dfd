package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a twenty-one-argument function; it declares no method.
 */
public interface Function21 extends FunctionBase {}
