/*
 * Drives per-frame native callbacks from a dedicated looper thread, using the platform
 * Choreographer on API 16 and later and a self-reposting 16 ms runnable below that. createAndStart
 * picks the subclass, starts the thread and blocks until run() has built the handler and called
 * init(). requestFrame and stop only post messages to that handler, so onRequestFrame, onStop and
 * the frame callbacks all run on the looper thread and share hasFrameRequest, stopping and
 * lastRequest there. Frames continue only while requests keep arriving: once REQUEST_TIMEOUT ms
 * pass without one, the chain ends until the next request.
 */
package com.torbedor.shell;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Choreographer;

import com.torbedor.util.Conditions;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

abstract class VSyncHandler implements Runnable
{
protected static Logger logger = Loggers.getLogger("VSyncHandler");
protected Thread thread;

protected FrameHandler handler;

/**
 * True while a frame callback chain is armed; it keeps repeat requests from posting a second
 * chain.
 */
protected boolean hasFrameRequest = false;
protected boolean stopping = false;
/**
 * Uptime in ms of the latest frame request, compared with REQUEST_TIMEOUT on every frame.
 */
protected long lastRequest = 0;

protected static final int MSG_REQUEST = 1;
protected static final int MSG_STOP = 2;
/**
 * Milliseconds after the last request during which frames continue; e.g. one request at t=0 with
 * 16 ms frames gives about 62 frames before the chain stops.
 */
protected static final int REQUEST_TIMEOUT = 1000;


protected VSyncHandler() {

}

public static VSyncHandler createAndStart() {
    // Create VSync handler
    VSyncHandler vsync;
    if (Build.VERSION.SDK_INT >= 16) {
        vsync = new VSyncHandler_Choreographer();
    } else {
        vsync = new VSyncHandler_NoChoreographer();
    }
    // Wait for VSync handler to initialize
    synchronized(vsync) {
        vsync.thread = new Thread(vsync);
        vsync.thread.start();
        try {
            vsync.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return vsync;
    }
}

public synchronized void stop() {
    try {
        Conditions.checkNotNull(handler);
        handler.sendEmptyMessage(MSG_STOP);
        // Waits at most 5000 ms for the looper thread to handle MSG_STOP and quit.
        thread.join(5000);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
}

public synchronized void requestFrame() {
    Conditions.checkNotNull(handler);
    handler.sendEmptyMessage(MSG_REQUEST);
}

@Override
public void run() {
    // Initialize looper
    Looper.prepare();

    // Create message handler
    synchronized(this) {
        // Created after Looper.prepare(), so the handler binds to this thread's looper and every
        // message it receives is handled here.
        handler = new FrameHandler();
        // init() runs on the looper thread, where Choreographer.getInstance() needs a looper, and
        // before the waiting creator is released.
        init();
        notifyAll();
    }

    // Run looper
    Looper.loop();
}

protected abstract void init();

protected abstract void postCallback();

protected abstract void removeCallback();

private void onRequestFrame() {
    // After a stop no chain is started; while one is already armed, a request only refreshes
    // lastRequest.
    if (!stopping) {
        lastRequest = SystemClock.uptimeMillis();
        if (!hasFrameRequest) {
            hasFrameRequest = true;
            postCallback();
            logger.d("START");
        }
    }
}

private void onStop() {
    stopping = true;
    if (hasFrameRequest) {
        hasFrameRequest = false;
        removeCallback();
        logger.d("STOP");
    }
}

protected class FrameHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_REQUEST:
            onRequestFrame();
            break;
        case MSG_STOP:
            onStop();
            getLooper().quit();
            break;
        }
    }

}

protected static native void onVSync(long frameTimeNanos);

final static class VSyncHandler_Choreographer
extends VSyncHandler
implements Choreographer.FrameCallback
{
    private Choreographer choreographer;

    public VSyncHandler_Choreographer() {

    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (hasFrameRequest) {
            long now = SystemClock.uptimeMillis();
            // The callback is re-posted before the native call, so the next vsync is already
            // booked; when stopping or past the timeout it is not re-posted and the flag clears,
            // letting the next request start a new chain.
            if (!stopping && (now - lastRequest < REQUEST_TIMEOUT)) {
                choreographer.postFrameCallback(this);
                onVSync(frameTimeNanos);
            } else {
                hasFrameRequest = false;
                logger.d("TIMEOUT");
            }
        }
    }

    @Override
    protected void init() {
        choreographer = Choreographer.getInstance();
    }

    @Override
    protected void postCallback() {
        choreographer.postFrameCallback(this);
    }

    @Override
    protected void removeCallback() {
        choreographer.removeFrameCallback(this);
    }

}

final static class VSyncHandler_NoChoreographer extends VSyncHandler {
    private Runnable emulateVSync = new Runnable() {
        @Override
        public void run() {
            callVSync();
        }
    };

    public VSyncHandler_NoChoreographer() {
        if (Build.VERSION.SDK_INT >= 16) {
            // createAndStart chooses this class only below API 16.
            throw new RuntimeException("Incorrect execution path");
        }
    }

    private void callVSync() {
        if (hasFrameRequest) {
            long now = SystemClock.uptimeMillis();
            if (!stopping && (now - lastRequest < REQUEST_TIMEOUT)) {
                // Re-arms itself 16 ms later to emulate a vsync period; the time passed on is
                // elapsedRealtime in ms times 1000000, i.e. nanoseconds with millisecond
                // resolution.
                handler.postDelayed(emulateVSync, 16);
                onVSync(SystemClock.elapsedRealtime() * 1000000);
            } else {
                hasFrameRequest = false;
                logger.d("TIMEOUT");
            }
        }
    }

    @Override
    protected void init() {
    }

    @Override
    protected void postCallback() {
        // The first frame runs at once inside the request instead of after a delay.
        callVSync();
    }

    @Override
    protected void removeCallback() {
        handler.removeCallbacks(emulateVSync);
    }
}

}
