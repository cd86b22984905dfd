package app.func;

import app.base.FunctionBase;

/**
 * Marker interface for a four-argument function; it declares no method.
 */
public interface Function4 extends FunctionBase {}
