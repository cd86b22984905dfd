/*
 * Reports whether a cached neighbour chunk may give up its slot.
 */
package dongle.ecg;

public interface Reclaimable {

   boolean isReclaimable();
}
