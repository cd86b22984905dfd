/*
 * Places a report can be sent to, each mapped to a title string resource id and a base address.
 */
package ru.ixrevia.ecgdongle.model;

public enum SendDestination {

    SendToCardioCloud, SendToMedArchive, SendToZdrav24, MyDoctorId,

    ;

    /**
     * Each constant has its own title resource id; a constant added without a case throws at
     * runtime.
     */
    public int getTitleResId() {
        switch (this) {
            case SendToMedArchive:
                return 2131886352;
            case SendToZdrav24:
                return 2131886353;
            case SendToCardioCloud:
                return 2131886351;
            case MyDoctorId:
                return 2131886350;
            default:
                throw new RuntimeException("not implemented topic" + name());
        }
    }

    //No ending slash
    public String getUrl() {
        // The address has no trailing slash, so callers append paths starting with one; MyDoctorId
        // returns null and needs a check first.
        switch (this) {
            case SendToMedArchive:
                return "https://medarhiv.ru";
            case SendToZdrav24:
                return "https://zdrav24.ru";
            case SendToCardioCloud:
                return "https://cardio-cloud.ru";
            case MyDoctorId:
                return null;
            default:
                throw new RuntimeException("not implemented topic" + name());
        }
    }
}
