package mobi.valterex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs added requests on worker threads, higher priority first: each is sent through the
 * processor, tried again by its retry policy while no HTTP answer came, parsed, and its result or
 * error is delivered on the main thread.
 */
public class RequestQueue {
    /**
     * Up to four requests run at once. The threads are daemons, so they do not keep the process
     * alive.
     */
    private static final int THREAD_COUNT = 4;

    private final PriorityBlockingQueue<Request<?>> queue = new PriorityBlockingQueue<>(11,
            new Comparator<Request<?>>() {
                @Override
                public int compare(Request<?> a, Request<?> b) {
                    // b before a reverses the enum order. Equal priorities fall back to arrival
                    // order, lower sequence first.
                    return a.getPriority() != b.getPriority()
                            ? b.getPriority().compareTo(a.getPriority()) : a.sequence - b.sequence;
                }
            });
    private final AtomicInteger sequence = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RequestProcessor processor;

    public RequestQueue(RequestProcessor processor) {
        this.processor = processor;
        for (int i = 0; i < THREAD_COUNT; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "RequestQueue-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public <T> Request<T> add(Request<T> request) {
        // Set before the add so the comparator sees it when the request is placed in the queue.
        request.sequence = sequence.incrementAndGet();
        queue.add(request);
        return request;
    }

    private void work() {
        while (true) {
            Request<?> request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends this worker, and no worker is started again.
                return;
            }
            // Cancellation is checked only here. A request canceled after this still gets its
            // result delivered.
            if (!request.isCanceled()) {
                process(request);
            }
        }
    }

    private <T> void process(final Request<T> request) {
        Response<T> parsed;
        try {
            // Parsing runs on this worker thread. A VolleyError from sending becomes the error
            // response.
            parsed = request.parseNetworkResponse(send(request));
        } catch (VolleyError e) {
            parsed = Response.error(e);
        }
        final Response<T> response = parsed;
        // Both result and error are delivered on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }

    /**
     * An HTTP error answer ends the request at once; a failure without an answer is retried until
     * the policy throws.
     */
    private NetworkResponse send(Request<?> request) throws VolleyError {
        while (true) {
            try {
                return processor.execute(request);
            } catch (VolleyError e) {
                // An error that carries an answer fails the request without a retry. retry()
                // throws when no attempt is left, which ends the loop.
                if (e.networkResponse != null) {
                    throw e;
                }
                request.getRetryPolicy().retry(e);
            }
        }
    }
}
