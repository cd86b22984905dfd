/*
 * Receives single setting changes: speed, voltage scale, scrolling and label visibility.
 */
package ru.ixrevia.common.lanlavik;

public interface LanlavikSettingsListener {
    void setSpeed(int newSpeed);
    void setVoltageScale(float newScale);
    void setScrollingLanlavik(boolean newValue);
    void setShowLabels(boolean newValue);
}
