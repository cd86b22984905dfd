/*
 * Wraps one lanlavik drawing view, picked by the static drawingType, in a FrameLayout and acts as
 * both its settings source and its settings sink. Setters forward straight to the drawing view,
 * while getters read the attached settings storage, or LanlavikDefaults and Lead.ALL_LEADS until
 * setLanlavikSettingsStorage is called. setDataProcessor takes a snapshot of all current getter
 * answers as a LanlavikParams and hands it to the view, so a storage must be attached first if its
 * values are to reach that snapshot. GL-only calls check the view type and, for other views, do
 * nothing or return null or 5.
 */
package ru.ixrevia.common.lanlavik;

import dongle.ecg.Lead;

import lanlavik.data.layout.SkinMaker;

import app.buffer.SampleBuffer;
import app.research.DongleResearchController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.android.grafika.gles10.EglConfigInfo;

import ru.ixrevia.common.lanlavik.drawing.DrawingLanlavikView;
import ru.ixrevia.common.lanlavik.gl.GlLanlavikView;
import ru.ixrevia.common.lanlavik.gl.GlConfig;
import ru.ixrevia.common.lanlavik.gl.ReadyListener;

/**
 * Hosts one lanlavik view chosen at construction and answers settings queries from the attached
 * storage, or from the defaults while none is attached.
 */
public class ActiveResearchJoinedViews extends FrameLayout  implements LanlavikSettings {
    /**
     * Fixed at GlDrawing, so the constructor builds a GlLanlavikView and each instanceof
     * GlLanlavikView check in this class holds.
     */
    private final static DrawingType drawingType = DrawingType.GlDrawing;
    /**
     * Assigned once in the constructor; every setter and lifecycle call is forwarded to it.
     */
    private final LanlavikView lanlavikView;

    @Override
    public void setListener(LanlavikSettingsListener listener) {

    }

    /**
     * The host must relay its own pause and resume here, since the drawing view gets them only
     * through these two methods.
     */
    public void onPause(){

        lanlavikView.onPause();
    }
    public void onResume(){

        lanlavikView.onResume();
    }

    @Override
    public boolean isActive() {
        if(settings == null){
            return LanlavikSettings.LanlavikDefaults.defaultActive();
        }
        return settings.isActive();
    }


    public void configureGl(GlConfig config, boolean showSwitch){
        if(lanlavikView instanceof GlLanlavikView) {
            GlLanlavikView glView = (GlLanlavikView)lanlavikView;
            glView.applyConfig(config,  showSwitch);
        }

    }

    @Override
    public void setSpeed(int speed) {
        lanlavikView.setSpeed(speed);

    }

    @Override
    public boolean isScrolling() {
        if(settings == null){
            return LanlavikSettings.LanlavikDefaults.defaultScrolling();
        }
        return settings.isScrolling();
    }

    @Override
    public Lead[] getAllLeads() {
        if(settings == null){
            return Lead.ALL_LEADS;
        }
        return settings.getAllLeads();
    }

    public EglConfigInfo getEglConfig(){
        if(lanlavikView instanceof GlLanlavikView) {
            return ((GlLanlavikView) lanlavikView).getEglConfig();
        }
        return null;
    }
    public EglConfigInfo[] getEglConfigs(){
        if(lanlavikView instanceof GlLanlavikView) {
            return ((GlLanlavikView) lanlavikView).getEglConfigs();
        }
        return null;
    }

    /**
     * A non-GL view reports a fixed level of detail of 5.
     */
    public int getLod(){
        if(lanlavikView instanceof GlLanlavikView) {
            return ((GlLanlavikView) lanlavikView).getLod();
        }
        return 5;
    }

    @Override
    public boolean[] getSelectedLeads() {
        if(settings == null){
            // With no storage, every entry of Lead.ALL_LEADS is marked selected, so the length
            // matches what getAllLeads returns in that case.
            return LanlavikSettings.LanlavikDefaults.allLeadsSelected(Lead.ALL_LEADS);
        }
        return settings.getSelectedLeads();
    }

    @Override
    public int getSpeed() {
        if(settings == null){
            return LanlavikSettings.LanlavikDefaults.defaultSpeed();
        }
        return settings.getSpeed();
    }

    @Override
    public float getVoltageScale() {
        if(settings == null){
            return LanlavikSettings.LanlavikDefaults.defaultVoltageScale();
        }
        return settings.getVoltageScale();
    }

    @Override
    public void setVoltageScale(float newScale) {
        lanlavikView.setVoltageScale(newScale);

    }

    @Override
    public boolean isShowingLabels() {
        if(settings == null){
            return LanlavikSettings.LanlavikDefaults.defaultShowLabels();
        }
        return settings.isShowingLabels();
    }

    @Override
    public void setScrollingLanlavik(boolean scrolling) {

        lanlavikView.setScrollingLanlavik(scrolling);
    }

    /**
     * Pushes another source's four values into the drawing view through this class's setters; it
     * does not change which storage the getters read.
     */
    @Override
    public void setLanlavikSettings(LanlavikSettings settings) {
        setSpeed(settings.getSpeed());
        setVoltageScale(settings.getVoltageScale());
        setScrollingLanlavik(settings.isScrolling());
        setShowLabels(settings.isShowingLabels());
    }
    LanlavikSettings settings;
    /**
     * Order matters: the storage first copies this object's current answers (the previous
     * storage's, or the defaults), those values are then pushed into the drawing view, and only
     * after that do the getters read the new storage. includeInLayout adds the storage to this
     * layout only when it is itself a View, and finally the storage gets this object as its
     * listener.
     */
    public void setLanlavikSettingsStorage(LanlavikSettings settings, boolean includeInLayout) {
        settings.setLanlavikSettings(this);

        setLanlavikSettings(settings);
        this.settings = settings;
        if(includeInLayout && settings instanceof View){
            View settingsView = (View)settings;
            // Index 0 puts the settings view below the lanlavik view, which was added first.
            addView(settingsView, 0);
        }
        settings.setListener( this);

    }

    @Override
    public void setShowLabels(boolean showLabels) {
        lanlavikView.setShowLabels(showLabels);
    }

    public ActiveResearchJoinedViews(Context context) {

        this(context, null);
    }
    /**
     * The one chosen view is both added as a child and kept as lanlavikView; the local lets the
     * final field be set once, after the switch.
     */
    public ActiveResearchJoinedViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView view = null;
        LanlavikView lanlavikView1 = null;

        switch (drawingType){
            case RegularDrawing:
                DrawingLanlavikView drawingLanlavikView = new DrawingLanlavikView(getContext());
                lanlavikView1 = drawingLanlavikView;
                view = drawingLanlavikView;
                break;
            case GlDrawing:
                GlLanlavikView glLanlavikView=new GlLanlavikView(getContext());
                lanlavikView1 = glLanlavikView;
                view = glLanlavikView;
                break;
            default:
                break;
        }
        addView(view);
        lanlavikView=lanlavikView1;
    }

    private SampleBuffer dataProcessor;
    public void setDataProcessor(SampleBuffer dataProcessor) {
        // Passing the same buffer again returns early, so the view's params are not rebuilt.
        if(this.dataProcessor == dataProcessor) return;
        this.dataProcessor=dataProcessor;
        // fromStart is always false here; the other values are the current getter answers, so with
        // no storage they are the defaults with every lead of Lead.ALL_LEADS selected.
        LanlavikParams newParams = new LanlavikParams(this.dataProcessor,
                getSpeed(), getVoltageScale(),
                getAllLeads(), getSelectedLeads(),
                isScrolling(), false, isActive());
        // showLabels is not a constructor argument, so it is set on the new params before they are
        // applied.
        newParams.showLabels = isShowingLabels();
        lanlavikView.applyParams(newParams);

    }

    public void setObservableResearchStatus(DongleResearchController observable) {

        lanlavikView.setObservableResearchStatus(observable);
    }

    /**
     * Only a GL view can report that drawing has started; for other views the listener is dropped.
     */
    public void setOnDrawingStartedCallback(ReadyListener readyListener){
        if(lanlavikView instanceof GlLanlavikView) {
            GlLanlavikView glLanlavikView=(GlLanlavikView)lanlavikView;
            glLanlavikView.setOnDrawingStartedCallback(readyListener);
        }

    }
    public void setSkinMaker(SkinMaker listener){
        if(lanlavikView instanceof GlLanlavikView) {
            GlLanlavikView glLanlavikView=(GlLanlavikView)lanlavikView;
            glLanlavikView.setSkinMaker(listener);
        }

    }
}
