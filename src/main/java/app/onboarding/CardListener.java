/*
 * Declares one boolean query, isAvailable, for implementers to answer.
 */
package app.onboarding;

public abstract interface CardListener {
  public abstract boolean isAvailable();
}
