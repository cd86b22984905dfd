/*
 * Lists the stages of a recording and groups them. Ending covers Finishing, Finished, Terminating
 * and Terminated. Active is every state except None and Initialising. Saving covers Saving and
 * Finishing, so Finishing counts as both saving and ending.
 */
package app.ecg;

public enum RecordingState {
	
    None,

    Initialising,

    Showing,

    Saving,

    Finishing,

    Finished,

    Terminating,

    Terminated;
    
    public boolean isEnding() {
        switch (this) {
            case Finished:
            case Terminated:
            case Terminating:
            case Finishing:
                return true;
        }
        
        return false;
    }
    
    public boolean isActive() {
        switch (this) {
            case None:
            case Initialising:
                return false;
        }
        return true;
    }
    
    public boolean isSaving() {
        switch (this) {
            case Finishing:
            case Saving:
                return true;
        }
        
        return false;
    }
}
