package app.ecg;

import dongle.ecg.Lead;

/**
 * Interface for lead index mapping
 *
 */
@SuppressWarnings("unused")
public interface LeadMapper {

    /**
     * Lead index to be shown
     * 
     * @param lead Lead, which is chosen and connected
     * @return index of the lead's channel
     */
    int getLeadChannel(Lead lead);
    
    /**
     * @param lead Lead, which is chosen and connected
     * @return index of the lead
     */
    int getLeadIndex(Lead lead);

    /**
     *Array of leads to choose from in app
     * 
     * @return array of available leads 
     */
    Lead[] getLeads();

    /**
     *Array of all possible leads to choose from
     * 
     * @return array of available leads
     */
    Lead[] getAllLeads();

    /**
     * Mixes samples in one channel
     * 
     * @param source Source sample data
     * @param sourceOffset Offset in the source, from which data is required
     * @param target Array to fill with the data
     * @param targetOffset Offset of array
     * @param size Number of samples
     */
    void mixSamples(float[][] source, int sourceOffset, float[][] target, int targetOffset, int size);
}
