/*
 * Stores raw fixed-point samples and calibrates them only on read, as raw plus the channel level
 * times a channel factor. The double path uses the channel coefficient and the float path the
 * channel scale factor, so the two agree only when those values match. A lead the band set stores
 * maps straight to its channel; I, aVR, aVL and aVF are built from channels 0 and 1, each
 * calibrated on its own before they are combined. Config must be set first, since every call reads
 * its device spec and channels.
 */
package dongle.ecg;

import android.util.Log;
import app.logging.Logger;
import app.util.GsonHolder;
import app.util.ObjectPool;
import dongle.api.Calibration;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed point sample chunk.
 */
public class IntChunk extends AbstractChunk {

   public IntChunk(final Calibration layout, ObjectPool pool) {
      super(layout, pool);
   }

   @Override
   public void fillLeadDoubles(final Lead l, final int offset, final int length, double[] out, int outOffset) {
      final Calibration spec = config.getDeviceSpec();
      int index = spec.getBandSet().getLeadIndex(l);
      if (index >= 0) {
         final int[] fixeds = this.samples[index];
         // With raw 100, level -50 and coefficient 0.01, a sample becomes 0.5.
         final double coeff = config.channels[index].getCoefficient();
         final double level = spec.getLevel(index);
         double temp;
         // length is an exclusive end index, so offset 10 and length 20 write ten values starting
         // at outOffset.
         for (int i = offset; i < length; ++i, outOffset++) {
            temp = fixeds[i];
            out[outOffset] = (temp + level) * coeff;
         }
      } else {
         // A one-channel block is reported with the config and chunk number before deriving; a
         // failure while reporting is only logged.
         if (samples.length == 1) {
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
         double temp;
         final int[] f1 = samples[0];
         final int[] f2 = samples.length > 1 ? samples[1] : f1;
         // Calibration for both channels is read once, before the loops, and applied to each
         // sample.
         final double coeff_l = config.channels[0].getCoefficient();
         final double coeff_r = config.channels[1].getCoefficient();
         final double level_l = spec.getLevel(0);
         final double level_r = spec.getLevel(1);
         switch (l) {
            case I:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  double b1 = (temp + level_l) * coeff_l;
                  temp = f2[i];
                  out[outOffset] = b1 - (temp + level_r) * coeff_r;
               }
               break;
            // aVR is half of channel 1 minus channel 0; 2.0 and 0.5 give -1.75.
            case aVR:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f2[i];
                  double b1 = (temp + level_r) * coeff_r / 2;
                  temp = f1[i];
                  out[outOffset] = b1 - (temp + level_l) * coeff_l;
               }
               break;
            // aVL is half of channel 0 minus channel 1; 2.0 and 0.5 give 0.5.
            case aVL:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  double b1 = (temp + level_l) * coeff_l / 2;
                  temp = f2[i];
                  out[outOffset] = b1 - (temp + level_r) * coeff_r;
               }
               break;
            // aVF is the mean of the two calibrated channels; 2.0 and 0.5 give 1.25.
            case aVF:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  double b1 = (temp + level_l) * coeff_l;
                  temp = f2[i];
                  b1 = b1 + (temp + level_r) * coeff_r;
                  out[outOffset] = b1 / 2;
               }
               break;
         }
      }
   }

   @Override
   public void fillLeadFloats(final Lead l, final int offset, final int length, float[] out, int outOffset) {
      final Calibration spec = config.getDeviceSpec();
      int index = spec.getBandSet().getLeadIndex(l);
      if (index >= 0) {
         final int[] fixeds = this.samples[index];
         // The scale factor is used here where the double path uses the coefficient.
         final float coeff = config.channels[index].getScaleFactor();
         // The level is narrowed to float so the whole calibration runs in float arithmetic.
         final float level = (float) spec.getLevel(index);
         float temp;
         for (int i = offset; i < length; ++i, outOffset++) {
            temp = fixeds[i];
            out[outOffset] = (temp + level) * coeff;
         }
      } else {
         // Falls back to the first lead when a second is missing, as the double path does.
         float temp;
         final int[] f1 = samples[0];
         final int[] f2 = samples.length > 1 ? samples[1] : f1;
         // Calibration is read for both channels up front, as in the double path.
         final float coeff_l = config.channels[0].getScaleFactor();
         final float coeff_r = config.channels[1].getScaleFactor();
         final float level_l = (float) spec.getLevel(0);
         final float level_r = (float) spec.getLevel(1);
         switch (l) {
            case I:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  float b1 = (temp + level_l) * coeff_l;
                  temp = f2[i];
                  out[outOffset] = b1 - (temp + level_r) * coeff_r;
               }
               break;
            case aVR:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f2[i];
                  float b1 = (temp + level_r) * coeff_r / 2;
                  temp = f1[i];
                  out[outOffset] = b1 - (temp + level_l) * coeff_l;
               }
               break;
            case aVL:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  float b1 = (temp + level_l) * coeff_l / 2;
                  temp = f2[i];
                  out[outOffset] = b1 - (temp + level_r) * coeff_r;
               }
               break;
            case aVF:
               for (int i = offset; i < length; ++i, outOffset++) {
                  temp = f1[i];
                  float b1 = (temp + level_l) * coeff_l;
                  temp = f2[i];
                  b1 = b1 + (temp + level_r) * coeff_r;
                  out[outOffset] = b1 / 2;
               }
               break;
         }
      }
   }
}
