package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a ten-argument function; it declares no method.
 */
public interface Function10 extends FunctionBase {}
