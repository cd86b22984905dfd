/*
 * Contract for cards: report their Page and receive the newly shown page when it changes.
 */
package app.onboarding;

import ru.ixrevia.ecgdongle.router.Page;

public abstract interface CardCallback {
  public abstract void onPageChanged(Page newPage);
  public abstract Page getPage();
}
