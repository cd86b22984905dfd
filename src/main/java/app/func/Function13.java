/*
 * Empty marker type extending kotlin.Function; it declares no methods.
 */
package app.func;

import kotlin.Function;

public interface Function13 extends Function {}
