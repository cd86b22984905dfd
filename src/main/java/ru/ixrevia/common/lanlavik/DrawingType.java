/*
 * Selects which view ActiveResearchJoinedViews builds: a DrawingLanlavikView or a GlLanlavikView.
 */
package ru.ixrevia.common.lanlavik;

public enum DrawingType {
    RegularDrawing,
    GlDrawing
}
