/*
 * Supplies zip writer options from the session's record: a recording counts as short while its
 * saved time is under 600000 ms, and the file is always kept open.
 */
package ecg.chunksaver;

import app.renneza.zip.WriterOptions;

import app.research.DongleResearchController;

import ru.ixrevia.ecgdongle.model.ResearchRecord;

public class ShortRecordingPolicy implements WriterOptions {
  private final DongleResearchController session;

  public ShortRecordingPolicy(DongleResearchController session) {
    this.session = session;
  }

  @Override
  public boolean isShortRecording() {
    return getDuration() < 600000;
  }

  @Override
  public boolean isKeepOpen() {
    return true;
  }

  private long getDuration() {
    ResearchRecord model = session.getModel();
    // With no model the duration is -1, which counts as short; 599999 ms is short and 600000 ms is
    // not.
    if (model == null) return -1;
    else return model.getSavedMillis();
  }
}
