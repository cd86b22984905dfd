/*
 * Device that also accepts a ResearchStatus as its output.
 */
package dongle.api;

import device.ResearchStatus;

public interface StreamDevice extends Device {

        void setOutput(ResearchStatus output);
}
