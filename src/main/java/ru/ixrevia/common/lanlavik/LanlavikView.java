/*
 * Contract for every drawing view, so the host can apply full params, forward single setting
 * changes and relay its pause and resume.
 */
package ru.ixrevia.common.lanlavik;

import app.research.DongleResearchController;

public interface LanlavikView{
    void applyParams(LanlavikParams newParams);
    void setVoltageScale(float v);
    void setSpeed(int speed);
    void setShowLabels(boolean show);
    void setScrollingLanlavik(boolean newValue);
    void setObservableResearchStatus(DongleResearchController observable);

    void onPause();
    void onResume();
}
