/*
 * Middle link between Base and Leaf; it adds no fields or behavior.
 */
package io;

class Middle extends Base {
    public Middle() {
    }
}
