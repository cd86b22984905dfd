/*
 * Bottom of the Base and Middle chain; it declares only an empty constructor.
 */
package io;

class Leaf extends Middle {

    public Leaf() {
    }
}
