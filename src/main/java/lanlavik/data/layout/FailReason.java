/*
 * Names the failure causes; FailedIntIndices is the single constant.
 */
package lanlavik.data.layout;

public enum FailReason {
    FailedIntIndices
}
