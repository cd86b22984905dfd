/*
 * Maps leads to stored channels for one- or two-channel devices. forChannels picks fixed lead
 * arrays. getLeadIndex and getLeadChannel search only the first channels entries of allLeads, and
 * mixSamples copies rows from allLeads order into getLeads order. The arrays are returned as they
 * are, not copied.
 */
package app.ecg;

import dongle.ecg.Lead;

/**
 * Leads of a device with one or two stored channels. Stored leads come first in the full list,
 * in channel order (channel 0 is lead II, channel 1 lead III), followed by the leads derived from
 * them; the display list keeps the usual limb-lead order.
 */
public class BandSet implements LeadMapper {
    private static final Lead[] SINGLE = {Lead.II};
    private static final Lead[] DUAL_ALL = {Lead.II, Lead.III, Lead.I, Lead.aVR, Lead.aVL, Lead.aVF};

    private final int channels;
    private final Lead[] leads;
    private final Lead[] allLeads;

    private BandSet(int channels, Lead[] leads, Lead[] allLeads) {
        this.channels = channels;
        this.leads = leads;
        this.allLeads = allLeads;
    }

    /**
     * One channel gives lead II only; two give II and III and the four leads derived from them.
     */
    public static BandSet forChannels(int channels) {
        // Zero or negative counts are treated as one channel, and any count above two as two.
        if (channels <= 1)
            return new BandSet(1, SINGLE, SINGLE);
        return new BandSet(2, Lead.ALL, DUAL_ALL);
    }

    /**
     * Channel holding the lead; derived leads are shown on channel 0's timing.
     */
    @Override
    public int getLeadChannel(Lead lead) {
        int index = getLeadIndex(lead);
        // A derived or missing lead (-1) falls back to channel 0.
        return index < 0 ? 0 : index;
    }

    /**
     * Stored channel of the lead, or -1 when the lead is derived or not available.
     */
    @Override
    public int getLeadIndex(Lead lead) {
        // Only the first channels entries are stored. With two channels, Lead.I sits at index 2 of
        // allLeads, so it is derived and gets -1.
        for (int i = 0; i < channels; i++) {
            if (allLeads[i] == lead)
                return i;
        }
        return -1;
    }

    @Override
    public Lead[] getLeads() {
        return leads;
    }

    @Override
    public Lead[] getAllLeads() {
        return allLeads;
    }

    /**
     * Source rows follow getAllLeads, target rows follow getLeads.
     */
    @Override
    public void mixSamples(float[][] source, int sourceOffset, float[][] target, int targetOffset, int size) {
        for (int i = 0; i < leads.length; i++) {
            // Each getLeads entry is looked up in allLeads; for example, a lead at index 2 there
            // copies source row 2. source must therefore hold a row for every allLeads entry that
            // is reached, derived leads included.
            int row = indexOf(allLeads, leads[i]);
            System.arraycopy(source[row], sourceOffset, target[i], targetOffset, size);
        }
    }

    private static int indexOf(Lead[] list, Lead lead) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == lead)
                return i;
        }
        return -1;
    }
}
