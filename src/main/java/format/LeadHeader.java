/*
 * Mutable holder of one signal's header values, filled by setters and read field by field by
 * SignalHeader.writeTo. In EDF the physical range maps linearly onto the digital range, so a
 * sample of minOffset means minLevel and one of sampleLimit means maxLevel.
 */
package format;

/**
 * Header of one signal of an EDF file: label, physical range and units, the digital range that
 * maps onto it, prefiltering and the number of samples in each data record.
 */
public class LeadHeader {
    /**
     * When this is set, getLabel prefixes the stored label with the type name.
     */
    private SignalType signalType;
    private String label;
    private String units;
    private float minLevel;
    private float maxLevel;
    private int minOffset;
    private int sampleLimit;
    /**
     * SignalData.writeTo pads or cuts each record's samples to this count, so it fixes how many
     * bytes this signal takes in every record.
     */
    private int blockSamples;
    private String filterDescription;

    public void setSignalType(SignalType signalType) {
        this.signalType = signalType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Physical value of the digital maximum.
     */
    public void setMaxLevel(float maxLevel) {
        this.maxLevel = maxLevel;
    }

    /**
     * Physical value of the digital minimum.
     */
    public void setMinLevel(float minLevel) {
        this.minLevel = minLevel;
    }

    /**
     * Digital maximum.
     */
    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    /**
     * Digital minimum.
     */
    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setBlockSamples(int blockSamples) {
        this.blockSamples = blockSamples;
    }

    public void setFilterDescription(String filterDescription) {
        this.filterDescription = filterDescription;
    }

    public String getLabel() {
        // Type ECG with label "II" gives "ECG II". Without a type the label comes back as set,
        // possibly null, and EdfText.write turns null into spaces.
        return signalType == null ? label : signalType.labelFor(label);
    }

    public String getUnits() {
        return units;
    }

    public float getMinLevel() {
        return minLevel;
    }

    public float getMaxLevel() {
        return maxLevel;
    }

    public int getMinOffset() {
        return minOffset;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public String getFilterDescription() {
        // A null description is written as an 80-space field.
        return filterDescription;
    }

    /**
     * Samples of this signal in each data record.
     */
    public int getSampleCount() {
        return blockSamples;
    }
}
