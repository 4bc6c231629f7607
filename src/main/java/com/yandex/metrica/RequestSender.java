/*
 * Sends NetworkTask requests over HTTP one at a time on its own thread. enqueue adds a task and
 * starts or wakes the thread. run takes tasks in FIFO order, lets each one prepare its request,
 * then connects, writes an optional body, reads the response and hands it back to the task,
 * retrying with waits in between. When the queue runs dry, the thread parks on idleLock until the
 * next enqueue. cancel clears the queue and sets stopped, which ends both the retries and the run
 * loop.
 */
package com.yandex.metrica;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

class RequestSender extends Thread {

    /**
     * FIFO queue guarded by its own monitor.
     */
    private final Queue<NetworkTask> pendingRequests = new LinkedList();
    private volatile boolean stopped = false;
    /**
     * Set by the thread when it finds the queue empty after a task; enqueue clears it to release
     * the thread.
     */
    private volatile boolean idle = false;
    private final Object idleLock = new Object();
    /**
     * Waited on between attempts; cancel notifies it to cut a retry wait short.
     */
    private final Object retryLock = new Object();

    /**
     * A task already queued (by equals) is not added again. Enqueuing also clears the stopped
     * state.
     */
    public void enqueue(NetworkTask task) {
        this.stopped = false;
        synchronized (this.pendingRequests) {
            if (!this.pendingRequests.contains(task)) {
                this.pendingRequests.add(task);
            }
        }
        if (!isAlive()) {
            start();
        }
        if (idle) {
            synchronized (idleLock) {
                idle = false;
                idleLock.notifyAll();
            }
        }
    }

    /**
     * After cancel, the run loop ends: the queue is empty and stopped is set, and both waits are
     * woken so the thread notices.
     */
    public void cancel() {
        this.stopped = true;
        synchronized (this.pendingRequests) {
            this.pendingRequests.clear();
        }
        if (isAlive()) {
            synchronized (this.retryLock) {
                this.retryLock.notifyAll();
            }
        }
        if (idle) {
            synchronized (idleLock) {
                idleLock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        while ((!stopped) || (!pendingRequests.isEmpty())) {
            NetworkTask task;
            synchronized (this.pendingRequests) {
                task = pendingRequests.poll();
            }
            if (null != task) {
                // Tasks that prepare no request are dropped.
                boolean needRetry = task.prepareRequest();
                byte[] output = null;
                int attempt = 0;
                // At most four attempts: attempt counts from 1 to 4, and the check after each call
                // stops retrying once it exceeds 3. Any exception leaves needRetry true, so
                // network errors are retried as well.
                while ((!this.stopped) && (needRetry)) {
                    attempt++;
                    BufferedOutputStream outputWriter = null;
                    BufferedInputStream responseReader = null;
                    OutputStream outputStream = null;
                    InputStream inputStream = null;
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setDoInput(true);

                        // A body is sent only in state 2 with a non-empty payload. Both encoding
                        // headers take their value from getEncoding().
                        if ((2 == task.getState() )
                                && (null != (output = task.getPayload()))
                                && (output.length > 0)) {
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Accept-Encoding", task.getEncoding());
                            connection.setRequestProperty("Content-Encoding", task.getEncoding());
                            outputStream = connection.getOutputStream();
                            outputWriter = new BufferedOutputStream(outputStream, task.getPayload().length);
                            outputWriter.write(task.getPayload());
                            outputWriter.flush();
                            SystemHelper.closeQuietly(outputStream);
                        }
                        int responseCode = connection.getResponseCode();

                        task.setResponseCode(responseCode);
                        // A 400 response ends all attempts for this task at once.
                        if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                            // A bad request is not retried.
                            task.handleResponse();
                            break;
                        } else {
                            // On 500 the body is not read, and handleResponse() alone decides on a
                            // retry.
                            if (HttpURLConnection.HTTP_INTERNAL_ERROR != responseCode) {
                                inputStream = connection.getInputStream();
                                responseReader = new BufferedInputStream(inputStream, 8000);
                                task.setResponse(IoUtils.readBytes(responseReader));
                                SystemHelper.closeQuietly(inputStream);
                            }
                            needRetry = !task.handleResponse();
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        SystemHelper.closeQuietly(outputWriter);
                        SystemHelper.closeQuietly(responseReader);
                        SystemHelper.closeQuietly(outputStream);
                        SystemHelper.closeQuietly(inputStream);
                        if (null != connection) {
                            connection.disconnect();
                        }
                    }
                    if (attempt > 3) {
                        needRetry = false;
                    }
                    // The wait is 5 s after attempts 1 and 2 and 15 s after attempt 3, chosen by
                    // attempt % 3; a cancel ends the wait at once.
                    if (needRetry) {
                        try {
                            synchronized (this.retryLock) {
                                this.retryLock.wait(attempt % 3 != 0 ? 5000 : 15000);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // idle is set only if no task arrived meanwhile. The check and the set run under the
            // queue's monitor, the same one enqueue holds while adding.
            synchronized (this.pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    idle = true;
                }
            }
            // Parks until enqueue clears idle or cancel sets stopped; the loop guards against
            // spurious wake-ups, and an interrupt also ends the wait.
            synchronized (this.idleLock) {
                try {
                    while ((idle) && (!stopped)) {
                        idleLock.wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
