/*
 * Declares one boolean query, isFlagged, for implementers to answer.
 */
package app.onboarding;

public interface BackHandler {
  public abstract boolean isFlagged();
}
