/*
 * Empty abstract base type with no members or behavior.
 */
package ru.ixrevia.common.lanlavik.gl;

abstract public class GlBase {
}
