/*
 * Root of the package-private Base, Middle, Leaf chain; it holds no state.
 */
package io;

class Base {
    public Base() {
    }
}
