/*
 * Serialises access to a device by handing out one worker at a time, and records the results of
 * connection attempts. acquire hands out a DeviceWorker only when no other worker is outstanding.
 * whenReady either delivers a worker at once on the caller's Handler thread or queues the callback
 * together with its Handler. When the holder calls execute on its worker, the device passes to the
 * oldest queued callback. connect creates a DongleSession whose callback ends in finishConnect,
 * which stores the returned info and settings under the object's lock.
 */
package ru.ixrevia.transport.device;

import dongle.api.DeviceIdentity;
import dongle.api.DeviceWorker;
import dongle.api.Transaction;
import dongle.transport.DongleSession;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DeviceBase implements IDevice {

    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Holds Pair entries of (ReadyCallback, Handler) in arrival order, each waiting for the
     * outstanding worker to be released.
     */
    private final Deque pending = new LinkedList();
    protected boolean connected = false;
    protected boolean connecting = false;
    /**
     * True while a worker from acquire is outstanding; only dispatchNext clears it.
     */
    private boolean busy;

    protected DeviceIdentity settings;

    protected Transaction info;

    private static void notifyReady(
            final ReadyCallback callback,
            DeviceWorker worker) {

        callback.onReady(worker);
    }

    private static void deliverPending(
            Pair p, DeviceWorker w) {

        ((ReadyCallback) p.first)
                .onReady(w);
    }

    /**
     * A null info or settings keeps the previous value. connected uses |=, so a successful attempt
     * stays recorded even if a later one fails. The callback is called only after the lock is
     * released.
     */
    private void finishConnect(
            final ConnectCallback callback,
            Transaction info,
            DeviceIdentity settings,
            final Exception error) {

        synchronized (this) {
            if (info != null)
                this.info = info;
            if (settings != null)
                this.settings = settings;

            connected |= error == null;
            connecting = false;
        }

        callback.onConnected(this, error);
    }

    /**
     * Runs when the current holder calls execute on its worker. It clears busy, takes the oldest
     * waiting pair and posts a fresh worker to that pair's Handler. If no worker can be had, the
     * pair goes back to the head of the queue so the order is kept.
     */
    private synchronized void dispatchNext() {
        busy = false;
        Pair p = (Pair) pending.poll();
        if (p == null) return;

        DeviceWorker w = acquire();
        if (w == null) {
            pending.offerFirst(p);
            return;
        }

        ((Handler) p.second)
                .post(() -> deliverPending(p, w));
    }

    @Override
    public boolean isAvailable(Context context) {

        return true;
    }

    @Override
    public void connect(
            Context context,
            boolean keepConnected,
            final ConnectCallback callback) {

        synchronized (this) {
            if (this.connecting)
                return;
        }

        final DeviceBase self = this;
        DongleSession session = new DongleSession(
                context, this, keepConnected,
                (info, settings, error) ->
                        self.finishConnect(
                                callback, info,
                                settings, error
                        )
        );

        session.stop();
    }

    @Override
    public synchronized Transaction getInfo() {
        return this.info;
    }

    @Override
    public void whenReady(
            final ReadyCallback callback,
            final Handler h) {

        synchronized (this) {
            DeviceWorker worker;

            // Checking and queueing under the same lock as dispatchNext means a callback cannot be
            // queued just after the worker is freed and then be missed.
            worker = this.acquire();
            if (worker == null)
                this.pending.offer(
                        new Pair(callback, h)
                );

            if (worker == null) return;

            // When the caller already runs on the Handler's thread, the callback runs
            // synchronously while this object's lock is still held; otherwise it is posted.
            if (h.getLooper().getThread().equals(
                    Thread.currentThread())) {

                callback.onReady(worker);
                return;
            }

            h.post(() -> DeviceBase
                    .notifyReady(callback, worker));
        }
    }

    @Override
    public synchronized DeviceIdentity getSettings() {
        return this.settings;
    }

    /**
     * Example: the first call sets busy and returns a worker; a second call before that worker's
     * execute returns null.
     */
    public synchronized DeviceWorker acquire() {
        if (this.busy)
            return null;

        this.busy = true;
        DeviceWorker worker =
                new DeviceWorker(this) {

            @Override
            public void execute() {
                DeviceBase.this
                        .dispatchNext();
            }
        };

        return worker;
    }

    @Override
    public synchronized void setSettings(DeviceIdentity settings) {
        this.settings = settings;
    }

    /**
     * Each call adds one to the atomic counter.
     */
    protected void recordAttempt() {
        this.counter.incrementAndGet();
    }
}
