/*
 * HandledException subtype with no message; it adds no state or behaviour.
 */
package ru.ixrevia.ecgdongle.util.exception;

import ru.ixrevia.common.HandledException;

public class UserReportResearchNotStartedException extends HandledException {
    public UserReportResearchNotStartedException() {
    }
}
