package dongle.ecg;

/**
 * In-memory ECG samples.
 */
public interface DataChunk extends Chunk {

   /**
    * In the float chunk this also converts pending float data into the returned block.
    */
   int[][] getSamples();

   short[][] getShortSamples();

   void loadSamples(int[][] shorts);

   /** fill lead value */
   void fillLeadDoubles(Lead l, int offset, int length, double[] out, int outOffset);

   /** fill all value */
   void fillDoubles(Lead l, int length, double[] out);

   /**
    * Copy given lead data into a float array.
    * @param lead lead to be filled.
    * @param offset source offset.
    * @param length copy to length.
    * @param array float target array.
    * @param offset2 target offset
    */
   void fillLeadFloats(Lead lead, int offset, int length, float[] array, int offset2);

   /**
    * Fill all floats.
    * @param l lead.
    * @param out output array.
    */
   @Override
   void fillFloats(Lead l, float[] out);
}
