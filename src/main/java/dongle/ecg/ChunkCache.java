/*
 * Keeps a fixed array of neighbour chunks indexed by position, placing each arrival at its index
 * or, when taken, in the nearest empty slot.
 */
package dongle.ecg;

import java.util.Arrays;

/**
 * Neighbor Cache.
 */
public class ChunkCache {
   public final Reclaimable[] slots;

   public ChunkCache(final int samples) {
      slots = new Reclaimable[samples];
   }

   /**
    * Scans upward from index 0, otherwise downward, wrapping at either end; with 4 slots, idx 2,
    * slot 1 full and slot 0 empty it returns 0, and it returns idx itself when every slot is full.
    */
   private int findFreeSlot(int idx) {
      int step = idx == 0 ? 1 : -1;
      int num = idx + step;
      while( (slots[num] != null) && (num != idx) ) {
         num += step;
         if(num == -1) {
            num = slots.length - 1;
         }
         if(num == slots.length) {
            num = 0;
         }
      }
      return num;
   }

   /**
    * A reclaimable arrival takes the slot and pushes the old entry to a free slot; otherwise the
    * arrival goes to a free slot, and with no free slot the displaced or new entry is dropped.
    */
   public void putSlot(int idx, Reclaimable chunk) {
      if(idx >= slots.length) {
         idx = slots.length - 1;
      }
      if(slots[idx] == null) {
         slots[idx] = chunk;
      } else {
         if(chunk.isReclaimable()) {
            Reclaimable c = slots[idx];
            slots[idx] = chunk;
            int free_idx = findFreeSlot(idx);
            if(free_idx != idx) {
               slots[free_idx] = c;
            }
         } else {
            int free_idx = findFreeSlot(idx);
            if(free_idx != idx) {
               slots[free_idx] = chunk;
            }
         }
      }
   }

   public void clear()
   {
      Arrays.fill(slots, null);
   }
}
