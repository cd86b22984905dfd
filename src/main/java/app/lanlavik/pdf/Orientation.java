/*
 * The two orientations that decide which A4 side counts as the width.
 */
package app.lanlavik.pdf;

@SuppressWarnings("unused")
public enum Orientation {
    Landscape, Portrait;

}
