/*
 * Carries one set of display parameters (data buffer, speed, voltage scale, leads and their
 * selection, and flags) from a settings source to LanlavikView.applyParams.
 */
package ru.ixrevia.common.lanlavik;

import dongle.ecg.Lead;

import app.buffer.SampleBuffer;

public class LanlavikParams implements Cloneable {



    public final SampleBuffer dataProcessor;
    public int speed;
    public float voltageScale;
    public boolean[] selectedLeads;
    public boolean fromStart;
    public final Lead[] leads;
    public boolean scrolling;
    public boolean showLabels;
    public boolean active;

    public LanlavikParams(SampleBuffer dataProcessor, int speed, float voltageScale,
                            Lead[] leads, boolean[] selectedLeads, boolean scrolling, boolean fromStart, boolean active){
        this.dataProcessor = dataProcessor;
        this.speed = speed;
        this.scrolling=scrolling;
        this.voltageScale = voltageScale;
        this.selectedLeads = selectedLeads;
        this.fromStart = fromStart;
        // A null leads array falls back to the buffer's outputChannels, which then requires a
        // non-null dataProcessor.
        this.leads = leads!=null?leads:dataProcessor.outputChannels;
        this.active=active;
    }


    @Override
    protected LanlavikParams clone() throws CloneNotSupportedException {
        return (LanlavikParams) super.clone();
    }
    /**
     * Shallow copy: the leads and selectedLeads arrays are shared with the original, so changing
     * an element shows in both; clone cannot fail because the class is Cloneable, so the checked
     * exception is only wrapped.
     */
    public LanlavikParams copy() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
