package app.executor;

import java.util.concurrent.Executor;

/**
 * Executes Runnables on calling thread.
 */
final class DirectExecutor implements Executor {

    public static final DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor() {
        // do not instantiate; this is a singleton
    }

    /**
     * Runs the command synchronously on the caller's thread, so its exceptions reach the caller
     * directly.
     */
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
