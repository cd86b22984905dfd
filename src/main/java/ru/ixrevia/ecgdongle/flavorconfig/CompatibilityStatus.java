/*
 * Three-valued result of a device compatibility check, including Unknown.
 */
package ru.ixrevia.ecgdongle.flavorconfig;

public enum CompatibilityStatus {
    Unknown, Compatible, NonCompatible
}
