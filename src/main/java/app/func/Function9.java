/*
 * Empty marker type extending kotlin.Function; it declares no methods.
 */
package app.func;

import kotlin.Function;

public interface Function9 extends Function {}
