package dongle.ecg;

/**
 * ECG samples in chunk format.
 */
public interface Chunk {
   int getChunkNum();

   void fillFloats(Lead l, float[] out);

   int getSampleRate();

   /**
    * Number of samples in this chunk.
    */
   int length();

   int getUsage();

   boolean isDirty();

   long getBaseTime();

   void markDirty();

   /**
    * Sets this chunk's time stamp from the base time of the given chunk.
    */
   void syncTimeFrom(Chunk c);

   /**
    * Start index of this chunk's samples.
    */
   int getOffset();
}
