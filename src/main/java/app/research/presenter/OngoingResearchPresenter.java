/*
 * Passes research callbacks on to a SampleBuffer and to the model's data store. bindData must run
 * first, because until it does, loaded results and shown items are dropped. Heart-rate readings
 * still reach the data store before that.
 */
package app.research.presenter;

import dongle.ecg.ChunkSink;
import dongle.ecg.DataChunk;

import ecg.chunksaver.ResearchFeatures;

import app.research.DongleResearchController;
import app.buffer.SampleBuffer;

import heartrate.HeartRateReading;

import java.util.List;

import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;
import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchModel;

public class OngoingResearchPresenter implements ResearchFeatures.ResearchListener {

    private final OngoingResearchModel model;

    private SampleBuffer view;

    public OngoingResearchPresenter(OngoingResearchModel model) {
        this.model = model;
    }

    @Override
    public void onFeatureValue(FeatureAnalyzer source, double value) {

    }

    @Override
    public void onResultsLoaded(List results) {
        if (this.view != null) {
            view.addAll(results);
        }
    }

    @Override
    public void onFeatureDetected(FeatureAnalyzer source) {

    }

    @Override
    public void forwardEvent(HeartRateReading event) {
        model.getDataStore().onSample(event);
    }

    @Override
    public void showItem(ChunkSink data) {
        // Only DataChunk instances are added; any other ChunkSink is ignored.
        if (view != null && data instanceof DataChunk) {
            view.add2(data);
        }
    }

    public SampleBuffer getView() {
        return view;
    }

    public void bindData(DongleResearchController controller) {

        // Recreate the buffer only when the controller's scan session has changed.
        if(this.view == null || this.view.getSource() != controller.getScanSession()) {
            this.view = new SampleBuffer(controller.getScanSession());
        }
    }
}
