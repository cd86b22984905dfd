/*
 * Runs all dongle work for one DongleRunner on a dedicated HandlerThread, one message at a time,
 * so transport operations never overlap. Each request method posts an integer code, and
 * handleMessage maps that code to a runner call. While a message runs, busySince holds its start
 * time, which lets isStalled report a call blocked for longer than 1500 ms. quit posts a message
 * that stops the looper and also interrupts the thread to break a blocking call.
 */
package ru.ixrevia.transport.device;

import ru.ixrevia.transport.filter.TransportFilter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class DongleIoHandler
        extends Handler {

    private final DongleRunner runner;
    private volatile long busySince;
    /**
     * Field initialisers run after the super constructor, so getLooper already returns the new
     * HandlerThread's looper here.
     */
    private final Thread thread =
            this.getLooper().getThread();

    /**
     * The handle only labels the thread, e.g. handle 3 gives the name "Usb Dongle IO thread 3".
     */
    DongleIoHandler(
            final DongleRunner runner,
            int handle) {

        super(DongleIoHandler.createThread(handle)
                .getLooper());

        this.runner = runner;
    }

    private static HandlerThread createThread(
            int handle) {

        String name = "Usb Dongle IO thread " +
                Integer.toString(handle);

        HandlerThread t =
                new HandlerThread(name);

        t.start();

        return t;
    }

    /**
     * Example: busySince 10000 and current time 11600 give 1600 > 1500, so the thread counts as
     * stalled. A value of zero means no message is running.
     */
    public boolean isStalled() {
        return this.busySince != 0 &&
                System.currentTimeMillis() -
                this.busySince > 1500;
    }

    public void requestClose() {
        if (this.thread.isAlive())
            this.sendMessage(
                    this.obtainMessage(13));
    }

    public void requestResult() {
        this.sendMessage(
                this.obtainMessage(10));
    }

    public void requestDescriptor() {
        this.sendMessage(
                this.obtainMessage(11));
    }

    public void requestReady() {
        this.sendMessage(
                this.obtainMessage(1));
    }

    public void requestPoll() {
        this.sendMessage(
                this.obtainMessage(5));
    }

    public void requestAuthenticate() {
        this.sendMessage(
                this.obtainMessage(2));
    }

    /**
     * Opens the transport on the caller's thread first, then queues the enable step for the IO
     * thread.
     */
    public void requestReopen() {
        this.runner.transport.open();
        if (this.thread.isAlive())
            this.sendMessage(
                    this.obtainMessage(3));
    }

    @Override
    public void handleMessage(Message msg) {
        int id = msg.what;
        // If a runner call throws, the reset to zero below is skipped and busySince keeps this
        // start time, so isStalled turns true after 1500 ms.
        this.busySince = System.currentTimeMillis();

        switch (id) {
            case 1:
                this.runner.waitForDevice();
                break;
            case 2:
                if (this.runner.isActive())
                    this.runner.authenticate();
                break;
            case 3:
                this.runner.enable();
                break;
            case 5:
                this.runner.poll();
                break;
            // msg.obj carries the TransportFilter passed to requestFilter.
            case 8:
                this.runner.applyFilter((TransportFilter) msg.obj);
                break;
            case 7:
                this.runner.stop();
                break;
            case 9:
                Log.d("ResearchStatus", String.format(
                        "Dongle thread \"%s\" stopped",
                        this.thread.getName()));

                // Looper.quit discards messages still queued, so no later request is handled after
                // this one.
                this.getLooper().quit();
                break;
            case 10:
                this.runner.readResult();
                break;
            case 11:
                this.runner.readDescriptor();
                break;
            case 12:
                this.runner.readConfig();
                break;
            case 13:
                this.runner.close();
                break;
            // msg.obj, when present, is a Runnable that runs on the main thread 500 ms after
            // clearDfu returns.
            case 14:
                this.runner.clearDfu();
                Runnable r = (Runnable) msg.obj;
                if (r == null) break;

                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(r, 500);
                break;
        }

        this.busySince = 0;
    }

    /**
     * The interrupt wakes a transport call that is blocking the thread, so the queued quit message
     * can be reached.
     */
    public void quit() {
        this.sendMessage(this.obtainMessage(9));
        this.thread.interrupt();
    }

    public void requestStop() {
        if (this.thread.isAlive())
            this.sendMessage(this.obtainMessage(7));
    }

    public void requestFilter(TransportFilter filter) {
        this.sendMessage(this.obtainMessage(8, filter));
    }
}
