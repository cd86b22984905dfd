/*
 * An immutable value holder for one pager slide: every field is final and set once in the
 * constructor, and imageRes is the picture's resource id.
 */
package onboarding;

/**
 * One slide of the instructions pager: its number, text and picture.
 */
public class OnboardingSlide {
    public final int number;
    public final String text;
    public final int imageRes;
    /** The slide's card balances the heights of its parts to fit the screen. */
    public final boolean fitHeights;

    public OnboardingSlide(int number, String text, int imageRes, boolean fitHeights) {
        this.number = number;
        this.text = text;
        this.imageRes = imageRes;
        this.fitHeights = fitHeights;
    }
}
