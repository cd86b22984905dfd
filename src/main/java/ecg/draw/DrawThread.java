/*
 * Runs its own loop that locks the SurfaceHolder's canvas, has a LanlavikRenderer draw one frame
 * into it and posts the canvas back. Every setter forwards to the current renderer. Pausing uses a
 * volatile suspended flag: while it is set, run waits on monitor, and setSuspended(false) wakes it
 * with notifyAll. stopDrawing clears running and then resumes, so a waiting loop wakes, sees
 * running is false and returns.
 */
package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import app.buffer.SampleBuffer;

public class DrawThread extends Thread {

    private volatile boolean suspended;
    private volatile boolean running = true;
    private long lastDrawTime;
    private final Object monitor = new Object();
    private final SurfaceHolder holder;
    /**
     * Shared by all instances only to number thread names; each constructor call uses the current
     * value and then increments it.
     */
    static int threadCount = 1;
    LanlavikRenderer renderer;

    public DrawThread(SurfaceHolder holder, SampleBuffer resources, DisplayMetrics metrics) {
        super(String.format("joined graph draw thread #%d", threadCount++));
        this.holder = holder;
        renderer = new LanlavikRenderer(holder, resources, metrics);
        setPriority(7);
    }

    public void stopDrawing() {
        running = false;
        setSuspended(false);
    }

    public ScaleConfig getSettings() {
        return renderer.settings;
    }

    public int getContentHeight() {
        return renderer.getContentHeight();
    }

    public void setSettings(ScaleConfig settings) {
        renderer.setSettings(settings);
    }

    public void setOverlayText(String text) {
        renderer.setOverlayText(text);
    }

    /**
     * A new renderer is built only when a different buffer is passed. It starts with no settings,
     * so its drawFrame returns without drawing until setSettings is called on it.
     */
    public void setResources(SampleBuffer resources, DisplayMetrics metrics) {
        if (renderer.resources != resources) {
            setSuspended(true);
            renderer = new LanlavikRenderer(holder, resources, metrics);
            setSuspended(false);
        }
    }

    public void setLeadEnabled(boolean[] enabled) {
        renderer.setLeadEnabled(enabled);
    }

    public void setFiltered(boolean value) {
        renderer.setFiltered(value);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (!suspended) {
            synchronized (monitor) {
                try {
                    monitor.notifyAll();
                } catch(Exception e) {

                }
            }
        }
    }

    public void setShowFps(boolean show) {
        renderer.setShowFps(show);
    }

    public void setMatrix(Matrix matrix) {
        renderer.setMatrix(matrix);
    }

    public void togglePause() {
        renderer.togglePause();
    }

    @Override
    public void run() {
        while (running) {

            while(suspended){
                if(!running){ // Проверяем работаем ли мы после вайта
                    return; // Если нет - завершаем поток
                }

                // Ждём возобновления
                synchronized (monitor) {
                    try {
                        // Rechecked under the monitor so that a resume landing between the outer
                        // check and this block does not leave the thread waiting with no notify to
                        // come.
                        if (suspended && running) {
                            monitor.wait();
                        }
                    } catch(InterruptedException ignored) {
                    }
                }
            }
            if (lastDrawTime == 0) {
                lastDrawTime = System.currentTimeMillis();
            }




            // check if frame rate is too fast
            long currentTime = System.currentTimeMillis();

            // Keeps at least one millisecond between frames: if the last frame ended in the same
            // millisecond, sleep 1 ms and read the time again.
            if (currentTime - lastDrawTime < 1) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {

                    ex.printStackTrace();

                }
                currentTime = System.currentTimeMillis();
            }

            Canvas canvas = null;

            try {

                canvas = holder.lockCanvas(null);

                if (canvas == null) {
                    // Skips this pass without updating lastDrawTime; the finally block still runs
                    // but has no canvas to post.
                    continue;

                }

                long nanoTime = System.nanoTime();
                renderer.drawFrame(canvas, nanoTime);
            } catch (Exception e) {
                synchronized (holder) {
                    Log.e("Renneza_tag", e.getMessage(), e);

                }

            } finally {

                if (canvas != null) {

                    // Posting in finally releases the locked canvas even when drawFrame throws.
                    holder.unlockCanvasAndPost(canvas);

                }

            }

            lastDrawTime = currentTime;
        }
    }
}
