package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a nine-argument function; it declares no method.
 */
public interface Function9 extends FunctionBase {}
