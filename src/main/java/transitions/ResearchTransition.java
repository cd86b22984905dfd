/*
 * Transition set for the research screen's controls, made of one fade out, one bounds change and
 * one fade in.
 */
package transitions;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

/**
 * Transition for the controls of the ongoing-research screen: views that go away fade out, moved
 * or resized views change bounds and new views fade in, all at the same time.
 */
public class ResearchTransition extends TransitionSet {
    public ResearchTransition() {
        // ORDERING_TOGETHER starts all three at once rather than one after another, so fading and
        // moving overlap.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new Fade(Fade.OUT))
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN));
    }
}
