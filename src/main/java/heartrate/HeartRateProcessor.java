/*
 * Routes classified peaks to one of two monitors, for R-peaks and S-peaks, and serves readings and
 * a posted beat count from them. start enables secondary detectors in both monitors, resets their
 * beat counts and marks the processor started. reset clears those detectors. stop makes onPeak
 * ignore further peaks until the next start. Once S-peaks are selected, useSecondary stays on
 * until start runs again, and currentReading and publish then use whichever monitor has counted
 * more beats.
 */
package heartrate;

import androidx.lifecycle.MutableLiveData;
import ecg.qrs.BeatKind;
import ecg.qrs.PeakType;

public class HeartRateProcessor {

    public HeartRateProcessor() {
    }

    private boolean started = false;
    private volatile boolean stopped;
    private boolean useSecondary;


    // Selected peak type
    private PeakType peakType = PeakType.R_PEAKS;

  private final HeartRateMonitor speakMonitor = new HeartRateMonitor();
  private final HeartRateMonitor rpeakMonitor = new HeartRateMonitor();
  private final MutableLiveData<Integer> liveRate = new MutableLiveData<>();

    public void onPeak(BeatKind kind, long time) {
        if (stopped) {
            return;
        }
        switch (kind) {
            case RPEAK_BIG:
            case RPEAK_SMALL:
                rpeakMonitor.onBeat(time);
                break;
            case SPEAK_BIG:
            case SPEAK_SMALL:
                speakMonitor.onBeat(time);
                break;
            // Any other peak kind is ignored.
            default:
                break;
        }
    }

    //Range sensitivity
    public void configure(Bounds bounds) {
        speakMonitor.configure(bounds);
        rpeakMonitor.configure(bounds);

    }

    public HeartRateReading currentReading() {
        if (useSecondary) {
            int rp = rpeakMonitor.getBeatCount();
            int sp = speakMonitor.getBeatCount();
            // A tie goes to the R-peak monitor.
            HeartRateMonitor monitor = sp > rp ? speakMonitor : rpeakMonitor;
            return monitor.buildReading();
        }

        return rpeakMonitor.buildReading();
    }

  //Reading for the selected peak type
  public HeartRateReading selectedReading() {
    switch (peakType) {
      case S_PEAKS:
        speakMonitor.updateSnapshot();
        // Returns the monitor's own reading object, which later snapshots overwrite in place.
        return speakMonitor.reading;

      case R_PEAKS:
      default:
        rpeakMonitor.updateSnapshot();
        return rpeakMonitor.reading;
    }
  }

  public void stop() {
    this.stopped = true;
  }

  public void publish() {
    // Nothing is posted before start or after reset.
    if (!started) return;
    int count;
    if (useSecondary) {
      int rp = rpeakMonitor.getBeatCount();
      int sp = speakMonitor.getBeatCount();
      count = Math.max(sp, rp);
    } else {
      count = rpeakMonitor.getBeatCount();
    }
    // postValue hands the value to the main thread, so this can run on any thread.
    liveRate.postValue(count);
  }

  public void reset() {
    speakMonitor.clearSecondary();
    rpeakMonitor.clearSecondary();
    this.started = false;
  }


  public void start() {
    this.stopped = false;
    // start clears the S-peak choice even if peakType is still S_PEAKS, so setPeakType must be
    // called again to restore it.
    this.useSecondary = false;
    speakMonitor.enableSecondary();
    rpeakMonitor.enableSecondary();
    liveRate.postValue(0);
    this.started = true;
  }

  public void setPeakType(PeakType peakType){
        this.peakType = peakType;
        if (peakType== PeakType.S_PEAKS){
            this.useSecondary = true;
        }
  }
}
