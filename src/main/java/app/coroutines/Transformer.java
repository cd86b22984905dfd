package app.coroutines;

import async.ResumeCallback;

/**
 * Maps an input to an output, with a continuation for resuming asynchronously.
 */
public interface Transformer {
    Object transform(Object input, ResumeCallback continuation);
}
