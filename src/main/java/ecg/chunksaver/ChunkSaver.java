/*
 * Writes ECG data chunks from a research controller into a zip analysis file on its own
 * HandlerThread, and stores the finished research record. The constructor starts the thread and
 * posts initialize. enqueueChunk and enqueueChunks post saveChunk and saveChunks, and
 * requestFinish and finishIfReady post finish, so these tasks run one at a time on that thread in
 * the order they were queued. The stopped flag and fileWriter are shared with caller threads and
 * read or changed under this object's lock. finish stops the analysis, completes the zip, saves
 * the research, waits until its first file can be read, posts ResearchStored and ends the thread.
 */
package ecg.chunksaver;

import heartrate.HeartRateProcessor;
import heartrate.HeartRateReading;

import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;

import app.ecg.RecordingSession;
import app.ecg.RecordingState;

import app.renneza.zip.ChunkEntry;
import app.renneza.zip.RecordHeader;
import app.renneza.zip.RecordReader;
import app.renneza.zip.ZipAnalysisWriter;

import app.logging.Logger;
import app.research.DongleResearchController;
import app.util.Resource;

import app.ui3.BuildFlags;

import dongle.ecg.Chunk;
import dongle.ecg.ChunkSink;
import dongle.ecg.DataChunk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.manager.CardioCloudNotifier;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.common.db2.DaoProvider;

public class ChunkSaver implements ResearchObserver {
  private final DongleResearchController researchSession;
  private final RecordingSession channelSettings;
  private final Research research;
  private File unfilteredFile;
  private UnfilteredDataWriter unfilteredWriter;
  /**
   * Set by setAnalyzer; when it is null at finish, the writer is finished without analysis
   * results.
   */
  private FeatureAnalyzer analyzer;
  private HeartRateProcessor processor;
  private ZipAnalysisWriter fileWriter;
  private LanlavikFile currentFile;
  private final HandlerThread saverThread;
  private final Handler handler;
  private final Context appContext;
  /**
   * Sum of the sample rates of chunks that saveChunks could not write because no writer was open;
   * above 10000 the research is reset.
   */
  private volatile int lostValues = 0;
  private int lastChunkNum = -1;
  /**
   * Chunk number of the first chunk, set by initialize; chunks numbered below it are not written.
   */
  private int firstChunkNum;
  /** Time of the first saved chunk, in ms from the session start, as chunk durations count. */
  private long firstChunkMs;
  /**
   * Set once by finish under the lock; it makes later finish calls return at once and makes both
   * save methods drop their chunks.
   */
  private boolean stopped = false;
  /**
   * Counter shared by all instances, used only to give each saver thread a distinct name such as
   * #1 or #2.
   */
  private static int threadNumber;

  /**
   * Registers as an observer of the controller and starts the saver thread; initialize is posted
   * before any chunk can be queued, so it sets firstChunkNum and fileWriter before the save tasks
   * read them.
   */
  public ChunkSaver(DataChunk firstChunk, Context context, DongleResearchController research) {
    researchSession = research;
    channelSettings = research.getScanSession();
    this.research = research.getResearch();
    appContext = context.getApplicationContext();
    research.addObserver(this);
    String threadName = String.format(Locale.US, "dongle chunk saver thread #%d", ++threadNumber);
    saverThread = new HandlerThread(threadName);
    saverThread.start();
    Looper looper = saverThread.getLooper();
    handler = new Handler(looper);
    handler.post(() -> initialize(firstChunk, context, research));
  }

  /**
   * Runs on the saver thread. Copies the writer, analyzer, processor, research and unfiltered
   * writer under the lock, so a second queued finish sees stopped and returns, and the rest of the
   * work uses one consistent set of objects.
   */
  private void finish() {
    ZipAnalysisWriter writer;
    FeatureAnalyzer analyzer;
    HeartRateProcessor hrProcessor;
    Research research;
    UnfilteredDataWriter unfilteredWriter;
    synchronized (this) {
      if (stopped) return;
      stopped = true;
      writer = fileWriter;
      analyzer = this.analyzer;
      hrProcessor = this.processor;
      research = this.research;
      unfilteredWriter = this.unfilteredWriter;
    }
    // When initialize could not open the writer, nothing is written, but the observer is still
    // removed and ResearchStored is still posted.
    if (writer != null) {
      try {
        if (analyzer != null) {
          analyzer.stop();
        }
        if (hrProcessor != null) {
          hrProcessor.stop();
        }
        // The encoder is flushed first, then the unfiltered file is closed and copied into the zip
        // as its own entry before the zip is completed.
        writer.flushEncoder();
        if (unfilteredWriter != null) {
          unfilteredWriter.close();
          unfilteredWriter.addToZip(writer.getZip());
        }
        // Without an analyzer the zip is just finished; otherwise writeAll adds the analyzer and
        // heart rate results together with the research.
        if (analyzer == null) {
          writer.finish();
        } else {
          analyzer.stop();
          writer.writeAll(analyzer, hrProcessor, research);
        }
      } catch (IOException e) {
        Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
        Logger.logException(e);
        return;
      }

      // short pause before the written file is scanned
      try {
        synchronized (this) {
          // wait releases the lock while it pauses, so callers of finishIfReady are not blocked
          // during the 200 ms.
          this.wait(200);
        }
      } catch (Exception e) {
      }
      try {
        writer.scanFile(appContext);
        research.setLocation(ServiceLocator.instance.getLocationProvider().getLastLocation());
        ChunkEntry lastChunk = writer.getLastChunk();
        // Duration counts from the first saved chunk: with a last chunk duration of 65000 and a
        // firstChunkMs of 5000, 60000 ms is stored.
        Long recordingDuration = lastChunk.getDuration() - firstChunkMs;
        research.setDurationMillis(recordingDuration);
        if (hrProcessor != null) {
          // Heart rate fields are filled only when a processor was set, and computeHrvStats runs
          // after both values are in place.
          HeartRateReading reading = hrProcessor.currentReading();
          research.setHrv(reading.estimate);
          research.setHr(reading.peakRate);
          research.computeHrvStats();
        }

        DaoProvider.getInstance().getResearchDao().saveResearch(research);
        CardioCloudNotifier.getInstance().restartSync();

        // Clearing fileWriter makes finishIfReady stop posting finish.
        synchronized (this) {
          fileWriter = null;
        }
      } catch (IOException e) {
        Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
        Logger.logException(e);
        return;
      }
    }

    try {
      // The observer is removed before waiting for the file, and awaitFirstFile runs only when a
      // writer existed; quitting the looper last means later posts to the handler are not
      // delivered.
      researchSession.removeObserver(this);
      if (writer != null) {
        awaitFirstFile();
      }
      researchSession.postEvent(ResearchEvent.ResearchStored);
      saverThread.quit();
    } catch (IOException e) {
      Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
      Logger.logException(e);
    }
  }

  /**
   * Runs on the saver thread for one chunk. Unlike saveChunks, a chunk before firstChunkNum or one
   * that arrives with no writer is dropped without being counted in lostValues; Resource chunks
   * are released after writing and write errors are only logged.
   */
  private void saveChunk(DataChunk chunk) {
    synchronized (this) {
      if (stopped) return;
    }
    try {
      updateLastChunk(chunk);
      ZipAnalysisWriter writer = fileWriter;
      if (chunk.getChunkNum() >= firstChunkNum && writer != null) {
        writer.append(chunk);
        UnfilteredDataWriter unfilteredWriter = this.unfilteredWriter;
        if (unfilteredWriter != null) {
          unfilteredWriter.writeChunk(chunk);
        }
      }
      if (chunk instanceof Resource) ((Resource) chunk).release();
    } catch (IOException e) {
      Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * Runs on the saver thread for one queued batch. Entries that are not DataChunk are skipped;
   * each DataChunk that is a Resource is released whether or not it was written, and a failed
   * append is logged while the loop moves on.
   */
  private void saveChunks(List<ChunkSink> chunks) {
    synchronized (this) {
      if (stopped) return;
    }
    for (int i = 0; i < chunks.size(); i++) {
      ChunkSink chunkSink = chunks.get(i);
      if (chunkSink instanceof DataChunk) {
        DataChunk chunk = (DataChunk) chunkSink;
        if (chunk.getChunkNum() >= firstChunkNum) {
          updateLastChunk(chunkSink);
          try {
            ZipAnalysisWriter writer = fileWriter;
            if (writer == null) {
              // With a sample rate of 500 per chunk, 21 chunks arriving with no writer reach
              // 10500.
              lostValues += chunk.getSampleRate();
            } else {
              writer.append(chunkSink);
              writeUnfiltered(chunkSink);
            }
          } catch (IOException e) {
            Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
          }
        }
        if (chunk instanceof Resource) ((Resource) chunk).release();
      }
    }
    // The check runs after each batch, so one ResetResearch event and one log entry are produced
    // per batch while the total stays above 10000.
    if (lostValues > 10000) {
      researchSession.postEvent(ResearchEvent.ResetResearch);
      Logger.logException(new IllegalStateException(
          String.format(Locale.US,
              "got too many lost values, chunkNum: %d, firstChunkNum: %d, lost: %d ms, channels : %d",
              chunks.get(chunks.size() - 1).getChunkNum(), firstChunkNum, lostValues, channelSettings.getAllLeads().length)
      ));
    }
  }

  /**
   * Runs first on the saver thread. Records the start time and status from the first chunk, saves
   * the research, creates the record header and registers its file with the research and the
   * database, then opens the zip writer with ShortRecordingPolicy. If opening throws, the error is
   * logged and fileWriter may stay null, after which saveChunk drops chunks, saveChunks counts
   * them as lost and finish writes nothing.
   */
  private void initialize(DataChunk chunk, Context context, DongleResearchController research) {
    this.research.setStartTime(chunk.getBaseTime());
    channelSettings.setStatus(chunk.getChunkNum());
    DaoProvider.getInstance().getResearchDao().saveResearch(this.research);

    RecordHeader header = RecordHeader.create(context, this.research, channelSettings, "research", RecordHeader.Mode.Joined, BuildFlags.VERSION, 1);
    currentFile = new LanlavikFile(header.getPath(), -1);
    this.research.addFile(currentFile);
    DaoProvider.getInstance().getResearchDao().addFile(currentFile);
    firstChunkNum = chunk.getChunkNum();
    firstChunkMs = channelSettings.getDurationMs(chunk);
    try {
      fileWriter = new ZipAnalysisWriter(header, new ShortRecordingPolicy(research));
      fileWriter.recomputeChannels(chunk.getChunkNum());

      if (unfilteredFile != null) {
        unfilteredWriter = new UnfilteredDataWriter(unfilteredFile);
      }
    } catch (IOException e) {
      Log.e(ChunkSaver.class.getSimpleName(), e.getMessage(), e);
      Logger.logException(e);
    }
  }

  private void writeUnfiltered(ChunkSink chunk) throws IOException {
    if (unfilteredWriter != null && chunk instanceof DataChunk) {
      unfilteredWriter.writeChunk((DataChunk) chunk);
    }
  }

  private void updateLastChunk(Chunk chunk) {
    lastChunkNum = chunk.getChunkNum();
  }

  // retries until the first file of the research can be opened, then scans all files
  private void awaitFirstFile() throws IOException {
    RecordReader reader = null;
    while (reader == null) {
      try {
        reader = new RecordReader(((LanlavikFile) research.getFiles().get(0)).getPath());
        // A reader without a header counts as not ready; this and any other exception lead to a
        // 100 ms wait and another try, with no limit on attempts.
        if (reader.getHeader() == null) {
          reader = null;
          throw new IOException("first research file not readable yet");
        }
        reader.close();
      } catch (Exception ignored) {
        try {
          synchronized (this) {
            this.wait(100);
          }
        } catch (InterruptedException e) {
        }
      }
    }
    for (LanlavikFile file : (List<LanlavikFile>) research.getFiles()) {
      file.scanMedia(appContext);
    }
  }

  /**
   * Both observer callbacks cast the status to DongleResearchController and forward to public
   * hooks that do nothing in this class.
   */
  @Override
  public void onResearchEvent(ResearchStatus session, ResearchEvent event) {
    onResearchState((DongleResearchController) session, event);
  }

  @Override
  public void onResearchStateChanged(ResearchStatus report, RecordingState oldState, RecordingState newState) {
    onChannelsChanged((DongleResearchController) report, oldState, newState);
  }


  public void onResearchState(DongleResearchController state, ResearchEvent event) {
  }

  public void onChannelsChanged(DongleResearchController state, RecordingState oldState, RecordingState newState) {
  }

  /**
   * finish reads these under the lock when it starts, so they must be set before then to be used;
   * without an analyzer finish calls writer.finish instead of writeAll.
   */
  public void setAnalyzer(FeatureAnalyzer analyzer, HeartRateProcessor processor) {
    this.analyzer = analyzer;
    this.processor = processor;
  }

  /**
   * reset is called on the caller's thread before the chunk is queued; saveChunk calls release
   * after it has written the chunk.
   */
  public void enqueueChunk(DataChunk chunk) {
    if (chunk instanceof Resource) ((Resource) chunk).reset();
    handler.post(()->saveChunk(chunk));
  }

  /**
   * The whole list is posted as one task, so saveChunks checks lostValues once for it.
   */
  public void enqueueChunks(List<ChunkSink> chunks) {
    for (int i = 0; i < chunks.size(); i++) {
      ChunkSink chunkSink = chunks.get(i);
      if (chunkSink instanceof Resource) ((Resource) chunkSink).reset();
    }
    handler.post(() -> saveChunks(chunks));
  }

  /**
   * Posts finish unconditionally, after any chunks already queued; repeated requests return early
   * on the stopped flag.
   */
  public void requestFinish() {
    handler.post(this::finish);
  }

  /**
   * Queues finish on the saver thread, after any pending chunks, and only while a writer exists.
   */
  public void finishIfReady() {
    ZipAnalysisWriter writer;
    synchronized (this) {
      writer = fileWriter;
    }
    if (writer == null) return;
    handler.post(this::finish);
  }

}
