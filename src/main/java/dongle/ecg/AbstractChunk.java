/*
 * Holds one pooled, reference-counted block of ECG samples as a leads-by-samples int array sized
 * from the Calibration (channel count by rate), plus a neighbour-slot cache of the same width.
 * Subclasses supply fillLeadDoubles and fillLeadFloats; the fill methods here route through
 * LeadFiller, which clamps lengths before calling them. reset2 returns fields to a fresh state for
 * reuse, acquire and release drive the reference count, and release hands the chunk back to the
 * pool when the count reports it is done. setTarget must come before getDuration, getSampleRate,
 * syncTimeFrom or a fill, since those read config.
 */
package dongle.ecg;

import app.ecg.RecordingSession;
import app.logging.Logger;
import app.util.ObjectPool;
import app.util.Releasable;
import dongle.api.Calibration;
import dongle.api.ManagedChunk;
import dongle.transport.DefaultsHolder;

import java.util.Locale;

public abstract class AbstractChunk implements ManagedChunk {
   /* sequence number */
   protected int chunkNum;
   /* time stamp */
   protected long timestamp;
   /* the config active for this chunk */
   protected RecordingSession config;
   /* true if modified */
   protected boolean dirty;
   /* reference count */
   protected final Releasable refCount = DefaultsHolder.defaultImpl.create();
   /* basis time */
   protected long baseTime;
   /* prepared ? */
   protected boolean prepared = false;

   protected int usage = 0;
   /* is still valid? */
   protected boolean valid = true;
   /* device layout */
   protected final Calibration layout;
   /**
    * Both sizes come from the layout once and fix the sample array shape for the chunk's whole
    * life.
    */
   protected final int leadCount;
   protected final int sampleCount;
   /* sample data block */
   protected int[][] samples;
   /**
    * May be null; release then simply drops the chunk instead of recycling it.
    */
   private final ObjectPool pool;
   protected final ChunkCache slots;

   public AbstractChunk(Calibration layout, ObjectPool pool) {
      this.layout = layout;
      this.leadCount = layout.getChannels();
      this.sampleCount = layout.getRate();
      // Allocated only here, so the same rows are reused across pool cycles and loadSamples copies
      // into them rather than replacing them.
      this.samples = new int[leadCount][sampleCount];
      this.pool = pool;
      this.slots = new ChunkCache(sampleCount);
   }
   
   /**
    * Prepares a recycled chunk for reuse; the sample values are not cleared and stay until
    * loadSamples overwrites them.
    */
   public void reset2()
   {
      this.chunkNum = 0;
      this.baseTime = 0;
      this.timestamp = 0;
      this.config = null;
      this.usage = 0;
      this.refCount.begin();

      this.dirty = false;
      this.valid = true;

      if (this.slots != null) {
         this.slots.clear();
      }
   }

   public void setChunkNum(int chunkNum) {
      this.chunkNum = chunkNum;
   }

   public void setValid(boolean valid) {
      this.valid = valid;
   }

   public void setBaseTime(long baseTime) {
      this.baseTime = baseTime;
   }

   @Override
   public int getChunkNum() {
      return this.chunkNum;
   }

   @Override
   public boolean isRunning() {
      return valid;
   }

   @Override
   public void reset() {
      // Only stops the reference counter; unlike reset2 it leaves sequence, times, config and
      // slots as they are.
      refCount.stop();
   }
   
   @Override
   public void fillFloats(Lead l, float[] buffer) {
      LeadFiller.fillAllLeadFloats(this, l, buffer);
   }

   @Override
   public int getSampleRate() {
      return this.config.getChannels()[0].getPeriodBufferSize() / 1000;
   }

   @Override
   public void setTarget(RecordingSession config) {
      this.config = config;
   }

   @Override
   public int getState() {
      return chunkNum;
   }

   @Override
   public int[][] getSamples() {
      return this.samples;
   }

   @Override
   public long getDuration() {
      return config.getDurationMs(this);
   }

   @Override
   public void placeInSlot(int host_slot_idx, int nbr_slot_idx, Reclaimable chunk) {
      // Only the neighbour index is used, and putSlot clamps it to the last slot when it is too
      // large.
      slots.putSlot(nbr_slot_idx, chunk);
   }

   @Override
   public short[][] getShortSamples() {
      // Callers must cope with null, since no short copy is kept here.
      return null;
   }

   @Override
   public ChunkCache getSlots() {
      return slots;
   }

   @Override
   public int length() {
      // Equals sampleCount, because the constructor gives every lead row that length.
      return this.samples[0].length;
   }

   @Override
   public int getUsage() {
      return this.usage;
   }

   @Override
   public void fillFromConfig(double[] buffer) {
      // With no config the buffer is left untouched and the problem is only logged, so callers
      // keep running.
      if(this.config == null) {
         Logger.logWithKeyValue(new NullPointerException("config is null"), "chunkNum", Integer.toString(chunkNum), 200);
      } else {
         fillAllDoubles(this.config.getCurrentLead(), buffer);
      }
   }

   /**
    * Clears dirty because the block now mirrors the input; each input row is copied into the
    * existing row, so a row longer than sampleCount or extra rows throw, while shorter rows leave
    * the old tail values in place.
    */
   @Override
   public void loadSamples(int[][] i) {
      this.dirty = false;
      for (int num_lead = 0, max_lead = i.length; num_lead < max_lead; ++num_lead) {
         int[] buffer = i[num_lead];
         //noinspection SuspiciousSystemArraycopy
         System.arraycopy(buffer, 0, this.samples[num_lead], 0, buffer.length);
      }
   }

   @Override
   public boolean isDirty() {
      return dirty;
   }

   @Override
   public void flagPrepared(boolean prepared) {
      this.prepared = true;
   }

   @Override
   public long getBaseTime() {
      return baseTime;
   }

   @Override
   public void release() {
      // Recycles only when the counter's release returns true, so earlier releases just lower the
      // count.
      if (refCount.release()) {
         if (this.pool != null) {
            this.pool.recycle(this);
         }
      }
   }

   @Override
   public void markDirty() {
      this.dirty = true;
   }

   @Override
   public void fillDoubles(Lead l, int length, double[] out) {
      LeadFiller.fillLead(this, l, length, out);
   }

   public void fillAllDoubles(Lead l, double[] out) {
      LeadFiller.fillAllLead(this, l, out);
   }

   public int getSampleCount() {
      return this.sampleCount;
   }

   @Override
   public void syncTimeFrom(Chunk c) {
      // Integer division applies, so a base time of 5000 with a period of 4000 gives 5004.
      this.timestamp = c.getBaseTime() + (this.config.getDeviceSpec().getPeriod() / 1000);
   }

   @Override
   public void acquire() {
      refCount.begin();
   }

   @Override
   public int getOffset() {
      return 0;
   }

   @Override
   public String toString() {
      // A chunk of class IntChunk numbered 12 prints as "IntChunk : #12".
      return String.format(Locale.US, "%s : #%d", this.getClass().getSimpleName(), chunkNum);
   }
}
