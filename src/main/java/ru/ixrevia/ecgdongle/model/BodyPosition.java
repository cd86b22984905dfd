/*
 * Three body postures, in the order Sit, Stay and Lay.
 */
package ru.ixrevia.ecgdongle.model;

public enum BodyPosition {
    Sit,
    Stay,
    Lay

}
