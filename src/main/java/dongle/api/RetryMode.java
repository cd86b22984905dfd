/*
 * Four named retry modes, from No to SingleCommandIgnoreBadReplies.
 */
package dongle.api;

public enum RetryMode {
    No,
    SingleCommand,
    DuplicateReplies,
    SingleCommandIgnoreBadReplies
}
