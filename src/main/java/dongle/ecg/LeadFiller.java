/*
 * Clamps requested lengths to the output array and chunk size, then calls the chunk's own fill
 * methods starting at offset zero.
 */
package dongle.ecg;

/**
 * Util class to transform samples to lead values.
 */
public abstract class LeadFiller {

   public static void fillLead(DataChunk chunk, Lead l, int length, double[] output) {
      // Length 300, output 250 and chunk 200 fill 200 values.
      chunk.fillLeadDoubles(l, 0, Math.min(Math.min(length, output.length), chunk.length()), output, 0);
   }

   public static void fillAllLead(DataChunk chunk, Lead l, double[] output) {
      chunk.fillDoubles(l, output.length, output);
   }

   public static void fillAllLeadFloats(DataChunk chunk, Lead l, float[] out) {
      chunk.fillLeadFloats(l, 0, Math.min(out.length, chunk.length()), out, 0);
   }
}
