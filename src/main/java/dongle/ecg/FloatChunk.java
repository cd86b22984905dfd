/*
 * Keeps a float copy of every lead beside the int block inherited from AbstractChunk. The fill
 * methods read the floats directly: a lead the band set stores is copied, while I, aVR, aVL and
 * aVF are derived from the first two stored channels. getSamples turns the floats into ints
 * lazily, once per reuse cycle, because reset2 clears the converted flag.
 */
package dongle.ecg;

import android.util.Log;
import app.logging.Logger;
import app.util.GsonHolder;
import app.util.ObjectPool;
import dongle.api.Band;
import dongle.api.Calibration;

import java.util.HashMap;
import java.util.Map;

public abstract class FloatChunk extends AbstractChunk {
   /* sample data block */
   protected final float[][] floatData;
   /* true if converted */
   protected boolean converted = false;

   public FloatChunk(final Calibration layout, ObjectPool pool) {
      super(layout, pool);
      floatData = new float[leadCount][sampleCount];
   }

   @Override
   public void reset2()
   {
      super.reset2();
      this.converted = false;
   }

   /**
    * Each float is divided by its band scale and reduced by the band level, then rounded; 2.5 with
    * scale 0.5 and level 1 gives 4.
    */
   @Override
   public int[][] getSamples() {
      if (!converted) {
         final Band[] bands = config.getChannels();
         for (int l = 0; l < leadCount; l++) {
            final int[] fixeds = this.samples[l];
            final float[] floats = floatData[l];
            final float band_off = bands[l].getLevel();
            final float scale = bands[l].getScaleFactor();
            for (int i = 0; i < fixeds.length; i++) {
               float value = floats[i] / scale - band_off;
               fixeds[i] = Math.round(value);
            }
         }
         converted = true;
      }
      return super.getSamples();
   }

   @Override
   public void fillLeadDoubles(final Lead l, final int offset, final int length, double[] out, int outOffset) {
      // A negative index means the band set holds no channel for this lead, which selects the
      // derived path below.
      int index = config.getDeviceSpec().getBandSet().getLeadIndex(l);
      if (index >= 0) {
         final float[] fl = floatData[index];
         // The loop treats length as an exclusive end index, not a count, while outOffset advances
         // in step with i.
         for (int i = offset; i < length; ++i, outOffset++) {
            out[outOffset] = fl[i];
         }
      } else {
         // With a single channel the second input falls back to the first, so derived leads are
         // computed anyway after a report; any failure while reporting is caught, so the fill
         // still runs.
         if (floatData.length == 1) {
            // DEBUG
            try {
               RuntimeException exception = new RuntimeException("floatData.length == 1, requesting lead " + l.name());
               Map<String, String> map = new HashMap<>();
               map.put("config", GsonHolder.getGson().toJson(config));
               map.put("chunkNum", Integer.toString(chunkNum));
               Logger.recordException(exception, map, 200);
            } catch (Throwable e) {
               Log.e("dongleTransport", "error reporting error", e);
            }
         }
         final float[] f1 = floatData[0];
         final float[] f2 = floatData.length >= 2 ? floatData[1] : f1;
         switch (l) {
            case I:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = f1[i] - f2[i];
               }
               break;
            case aVR:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f2[i] / 2) - f1[i];
               }
               break;
            case aVL:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f1[i] / 2) - f2[i];
               }
               break;
            case aVF:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f1[i] + f2[i]) / 2;
               }
               break;
         }
      }
   }

   @Override
   public void fillLeadFloats(Lead l, int offset, int length, float[] out, int outOffset) {
      int index = config.getDeviceSpec().getBandSet().getLeadIndex(l);
      if (index >= 0) {
         // Copies length minus offset values, matching the end-index meaning of length used by the
         // loops.
         System.arraycopy(floatData[index], offset, out, outOffset, length - offset);
      } else {
         // Derives leads with the same formulas as the double path, without the single-channel
         // report.
         final float[] f1 = floatData[0];
         final float[] f2 = floatData.length >= 2 ? floatData[1] : f1;
         switch (l) {
            case I:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = f1[i] - f2[i];
               }
               break;
            case aVR:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f2[i] / 2) - f1[i];
               }
               break;
            case aVL:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f1[i] / 2) - f2[i];
               }
               break;
            case aVF:
               for (int i = offset; i < length; ++i, outOffset++) {
                  out[outOffset] = (f1[i] + f2[i]) / 2;
               }
               break;
         }
      }
   }

}
