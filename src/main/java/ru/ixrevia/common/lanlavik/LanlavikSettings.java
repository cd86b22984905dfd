/*
 * Declares a readable set of display settings that can also receive changes, since it extends the
 * setter interface, plus fallback values in LanlavikDefaults for when no settings object is
 * attached.
 */
package ru.ixrevia.common.lanlavik;

import dongle.ecg.Lead;

import app.resources4.ColorPalette;

import java.util.Arrays;

public interface LanlavikSettings extends LanlavikSettingsListener {

    boolean isActive();
    boolean isScrolling();
    Lead[] getAllLeads();
    boolean[] getSelectedLeads();
    int getSpeed();
    float getVoltageScale();
    boolean isShowingLabels();
    void setLanlavikSettings(LanlavikSettings other);
    void setListener(LanlavikSettingsListener listener);
    class LanlavikDefaults {

        public static int defaultSpeed(){
            // The second entries of the palette tables serve as the default speed and voltage
            // scale.
            return ColorPalette.speeds[1];
        }
        public static float defaultVoltageScale(){

            return ColorPalette.voltageScales[1];
        }
        public static boolean defaultScrolling(){

            return false;
        }
        public static boolean defaultShowLabels(){

            return true;
        }
        /**
         * Returns a fresh array with one true per lead; an empty lead array gives an empty result.
         */
        public static boolean[] allLeadsSelected(Lead[] leads){
            boolean[] newSelected = new boolean[leads.length];
            Arrays.fill(newSelected, true);
            return newSelected;
        }

        public static boolean defaultActive() {
            return false;
        }
    }
}
