/*
 * Inert sink command carrying a Lead, always with mode ChangeAnalyzeLead.
 */
package app.dallenex;

import dongle.ecg.Lead;

public class ChangeLeadCommand extends NoOpAnalyzer {
    private final Lead lead;
    public ChangeLeadCommand(Lead tabIndex) {
        super(AnalyzerCommand.ChangeAnalyzeLead);
        lead = tabIndex;
    }

    public Lead getLead() {
        return lead;
    }
}
