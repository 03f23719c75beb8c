// Stand-in for the game's native SDK core as HTTPNative's callbacks reach it: a Robolectric shadow of
// onHeader, onData and onComplete that keeps, per request handle, the headers, the body's bytes and
// the completion. onData refuses data for a request that a test's own call cancelled, which is the
// core's way to cancel.
package com.android.hotheadgames.stubs;

import com.android.hotheadgames.ballisticsdk.HTTPNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(HTTPNative.class)
public class ShadowHTTPNative
{
    public static final class Request
    {
        public final List<String> headers = new CopyOnWriteArrayList<>();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        public volatile boolean cancelled;
        /** The completion: null until onComplete, then (error, code). */
        public volatile Boolean error;
        public volatile int code;
        /** The thread that reported last: after a refused onData, it stops without completing. */
        public volatile Thread reporter;
        private final CountDownLatch mEnded = new CountDownLatch(1);

        /** Waits (10 s at most) until the request completes or, once cancelled, is refused its data. */
        public boolean await() throws InterruptedException
        {
            return mEnded.await(10, TimeUnit.SECONDS);
        }
    }

    private static final Map<Long, Request> sRequests = new ConcurrentHashMap<>();

    public static Request request(long handle)
    {
        return sRequests.computeIfAbsent(handle, h -> new Request());
    }

    /** For tests: from now on the core answers onData for this request with false. */
    public static void cancel(long handle)
    {
        request(handle).cancelled = true;
    }

    @Implementation
    protected static void onHeader(long request, byte[] data, int length)
    {
        Request r = request(request);
        r.reporter = Thread.currentThread();
        r.headers.add(new String(data, 0, length, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static boolean onData(long request, byte[] data, int length)
    {
        Request r = request(request);
        r.reporter = Thread.currentThread();
        if (r.cancelled)
        {
            r.mEnded.countDown();
            return false;
        }
        synchronized (r.body)
        {
            r.body.write(data, 0, length);
        }
        return true;
    }

    @Implementation
    protected static void onComplete(long request, boolean error, int responseCode)
    {
        Request r = request(request);
        r.reporter = Thread.currentThread();
        r.code = responseCode;
        r.error = error;
        r.mEnded.countDown();
    }
}
