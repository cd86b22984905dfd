package ru.ixrevia.common.lanlavik;

import app.buffer.DataSnapshot;
import app.buffer.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.FrameStats;

/**
 * Turns elapsed frame time into a number of samples to take from the buffer, at most 100 per
 * frame.
 */
public class LanlavikSampler {

    static final int RUNNING = 0;
    static final int PAUSED = 1;
    static final int STOPPED = 2;

    /** Frame time up to which samples have been consumed. */
    private long lastFrameTime;

    /** Current pipeline state — see {@link #RUNNING}/{@link #PAUSED}/{@link #STOPPED}. */
    private int state = RUNNING;

    /** While true, frames also take up samples buffered ahead of drawing. */
    private boolean paused = true;

    public final SampleBuffer dataProcessor;

    /** Timing of the drain and fill phases of each frame. */
    private final FrameStats clock;
    private final DataSnapshot sampleBuffer;
    private final ru.ixrevia.common.lanlavik.gl.SampleBuffer lanlavikBuffer;

    double sampleInterval;
    public LanlavikSampler(SampleBuffer dataProcessor, FrameStats clock ){

        this.dataProcessor = dataProcessor;
        this.clock = clock;
        sampleBuffer = new DataSnapshot(dataProcessor.getSource().getLeadMapper(), 100);
        lanlavikBuffer = new ru.ixrevia.common.lanlavik.gl.SampleBuffer(dataProcessor.getSource(), 100);

        sampleInterval = lanlavikBuffer.samplePeriod;
    }
    public void flush(){
        dataProcessor.reset();
    }

    public int getMaxSamples(){
        return 100;
    }
    /**
     * While more than 80 samples are buffered, adds the surplus over 80 to the
     * requested count, capped at 100 and at what is available, and moves the
     * frame time back for the extra samples taken. Otherwise, once data is
     * available, catching up ends.
     */
    private int catchUpSamples(int samples, long frameTimeNanos) {

        int buffered = dataProcessor.getBufferedCount();
        // Example: buffered 120, requested 10, so target = min(120+10-80, 100) = 50; lastFrameTime
        // goes back by 40 intervals so that the extra samples are covered.
        if(buffered > 80){
            int target = buffered+samples-80 > 100?100:buffered+samples-80;
            target = Math.min(target, dataProcessor.getAvailable());
            int diff = target-samples;
            if(diff>0) {
                lastFrameTime -= diff * sampleInterval;
            }
            samples = target;
        }
        else if(dataProcessor.getAvailable()>0){
            paused = false;
        }
        return samples;
    }
    public ru.ixrevia.common.lanlavik.gl.SampleBuffer advance(long frameTimeNanos) {
        // The first frame, or a clock that did not move forward, only sets the time base.
        if(lastFrameTime == 0 || frameTimeNanos <= lastFrameTime){
            lastFrameTime = frameTimeNanos;
            lanlavikBuffer.startNewFrame();
            return lanlavikBuffer;
        }
        // Rounded to the nearest whole sample: elapsed time divided by sampleInterval, plus one
        // half.
        int samples = (int) (((frameTimeNanos-lastFrameTime)+sampleInterval/2)/sampleInterval);

        if(state == STOPPED){

            // Drawing restarts only after more than 50 samples have built up, so playback resumes
            // with a reserve.
            if(dataProcessor.getBufferedCount()>50) {
                state = RUNNING;
                lanlavikBuffer.dirty=true;
            }
            lastFrameTime = frameTimeNanos;
            lanlavikBuffer.startNewFrame();
            return lanlavikBuffer;
        }
        if(samples <= 0){

            lanlavikBuffer.startNewFrame();
            return lanlavikBuffer;
        }

        if(paused){
            samples = catchUpSamples(samples, frameTimeNanos);
        }
        int target = samples > 100?100:samples;
        clock.beginGet();
        dataProcessor.drainTo(target, sampleBuffer);
        clock.endGet();
        clock.beginFill();

        // An empty drain moves PAUSED to STOPPED and moves the time base up to now, so the gap is
        // not counted as backlog.
        if(sampleBuffer.copiedCount==0){
            if(state==PAUSED){
                state=STOPPED;
            }
            lastFrameTime = frameTimeNanos;
            lanlavikBuffer.startNewFrame();
            return lanlavikBuffer;
        }

        // The time advances only by the samples actually drawn, so any shortfall carries over to
        // the next frame.
        lastFrameTime +=  sampleInterval*sampleBuffer.copiedCount;

        lanlavikBuffer.appendFrame(sampleBuffer);
        clock.endFill();

        return lanlavikBuffer;
    }
    private int catchUpCount = 0;






    public void resume(){
        if(state==PAUSED){
            state=STOPPED;
        }
    }
    public void pause(){
        state= PAUSED;
    }
    public void setSpeed(int speed){

        lanlavikBuffer.setCapacity(speed);
    }

    public void tick(long frameTimeNanos) {

        // Passes frameTimeNanos on to advance.
        advance(frameTimeNanos);
    }
}
