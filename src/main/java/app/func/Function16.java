package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a sixteen-argument function; it declares no method.
 */
public interface Function16 extends FunctionBase {}
