/*
 * Wraps a Handler so that the messages and runnables sent to it run in batches at most once per
 * interval instead of at once. Every send or post becomes a ScheduledMessage in a priority queue
 * ordered by time. Each enqueue or removal calls reschedule, which keeps a single empty trigger
 * message on the inner DrainHandler. When that trigger arrives, the drain loop runs every entry
 * that is due. All queue access and the processing fields are guarded by locking on the queue.
 */
package com.aldedor.valterex.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Printer;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * <code>BufferedHandler</code> is a class for processing messages using
 * a fixed interval as a buffer.
 *
 * <p>While <code>Handler</code> gives prompt response to incoming
 * messages, <code>BufferedHandler</code> buffers consecutive messages
 * so that they are processed on constant interval, which is a positive
 * long value specified on its construction. Buffered messages are
 * processed in order of scheduled time.
 *
 * <p>Base implementation of this class is the same as <code>Handler</code>;
 * its application programmers can easily change their Handler class to
 * be the BufferedHandler subclass like this:
 *
 * <ul class="empty-marker">
 *   <li> original code:
 *     <pre class="snippet">
 *     public class MyHandler extends Handler {
 *         ...
 *     }</pre></li>
 *
 *   <li> changed code:
 *     <pre class="snippet">
 *     public class MyHandler extends BufferedHandler {
 *         // change constructor call if necessary
 *         // e.g. to set its buffering interval
 *         public MyHandler() {
 *             super(100);
 *         }
 *         ...
 *     }</pre></li>
 * </ul>
 *
 * <p><code>dispatchMessage()</code> is called just before message
 * processing; a message is only processed if the base implementation
 * of <code>dispatchMessage()</code> has been called for it.
 */
public class BufferedHandler {

  /**
   * Pairs a message, and an optional runnable, with its absolute uptime; a null runnable means the
   * message goes to the callback or handleMessage.
   */
  private static class ScheduledMessage implements Comparable {
    public final Message message;
    public final Runnable runnable;
    public final long time;

    public ScheduledMessage(Message message, long time) {
      this(message, null, time);
    }

    public ScheduledMessage(Message message, Runnable runnable, long time) {
      this.message = message;
      this.runnable = runnable;
      this.time = time;
    }

    @Override public int compareTo(Object other) {
      return this.compareTime((ScheduledMessage) other);
    }

    /**
     * Compares instead of subtracting, so the negative times used for run-first entries order
     * correctly. PriorityQueue gives no fixed order among equal times.
     */
    public int compareTime(ScheduledMessage other) {
      if (this.time < other.time)
        return -1;
      else if (this.time == other.time)
        return 0;
      return 1;
    }
  }

  @SuppressLint("HandlerLeak") private class DrainHandler extends Handler {
    public DrainHandler() {
      super();
    }

    public DrainHandler(Looper looper) {
      super(looper);
    }

    /**
     * Runs each due entry in turn, taking the lock only to peek and remove, so a dispatched entry
     * can send or remove messages without deadlock.
     */
    @Override public void handleMessage(Message msg) {
      while (true) {
        ScheduledMessage next;
        synchronized (queue) {
          // Stays true while entries run, so enqueues made during dispatch skip reschedule and are
          // picked up by this loop.
          isProcessing = true;
          next = queue.peek();
          long now = SystemClock.uptimeMillis();
          if (next == null || next.time > now) {
            // The next trigger keeps the spacing. With interval 100, a drain at 1100 and the next
            // entry at 1150, the trigger is posted for max(1150, 1200) = 1200.
            if (next != null)
              super.sendMessageAtTime(obtainMessage(),
                      Math.max(next.time, now + interval));
            // Records the end of this drain, which reschedule adds the interval to.
            lastProcessingTime = now;
            isProcessing = false;
            return;
          }
          // Removes the head it peeked while still holding the lock, so another thread cannot
          // change which entry is taken.
          queue.remove();
        }
        dispatchEvent(next);
      }
    }
  }

  private final Handler handler;
  private final Handler.Callback callback;
  /**
   * Positive minimum gap in milliseconds between drains, checked by both constructors that set it.
   */
  private final long interval;
  private final Queue<ScheduledMessage> queue = new PriorityQueue<ScheduledMessage>();
  /**
   * Set by the base dispatchMessage and cleared by dispatchEvent, which lets an override veto an
   * entry by not calling super.
   */
  private boolean dispatchCalled;
  private boolean isProcessing;
  /**
   * Starts at zero, so the first trigger usually fires at the entry's own time.
   */
  private long lastProcessingTime;

  private static void throwIfInvalidInterval(long interval) {
    if (interval <= 0)
      throw new IllegalArgumentException("Invalid interval " + interval
              + ": must be a positive value");
  }

  public void handleMessage(Message msg) {
  }

  /**
   * Subclasses that override this must call super, or the entry is dropped without running.
   */
  public void dispatchMessage(Message msg) {
    this.dispatchCalled = true;
  }

  /**
   * Runs a runnable if there is one. Otherwise the callback runs first, and handleMessage only
   * runs when there is no callback or it returns false.
   */
  private void dispatchEvent(ScheduledMessage message) {
    Message msg = message.message;
    this.dispatchMessage(msg);
    if (this.dispatchCalled) {
      this.dispatchCalled = false;
      if (message.runnable != null)
        message.runnable.run();
      else
        if (this.callback == null || !this.callback.handleMessage(msg))
          this.handleMessage(msg);
    }
  }

  /**
   * Uses the Looper of the current thread, as a plain Handler constructor does.
   */
  public BufferedHandler(long interval) {
    this((Handler.Callback) null, interval);
  }

  public BufferedHandler(Looper looper, long interval) {
    this(looper, null, interval);
  }

  public BufferedHandler(Handler.Callback callback, long interval) {
    throwIfInvalidInterval(interval);

    this.handler = new DrainHandler();
    this.callback = callback;
    this.interval = interval;
  }

  public BufferedHandler(Looper looper, Handler.Callback callback,
                         long interval) {
    throwIfInvalidInterval(interval);

    this.handler = new DrainHandler(looper);
    this.callback = callback;
    this.interval = interval;
  }

  public String getMessageName(Message message) {
    return this.handler.getMessageName(message);
  }

  public final Message obtainMessage() {
    return this.handler.obtainMessage();
  }

  public final Message obtainMessage(int what) {
    return this.handler.obtainMessage(what);
  }

  public final Message obtainMessage(int what, Object obj) {
    return this.handler.obtainMessage(what, obj);
  }

  public final Message obtainMessage(int what, int arg1, int arg2) {
    return this.handler.obtainMessage(what, arg1, arg2);
  }

  public final Message obtainMessage(int what, int arg1, int arg2,
                                     Object obj) {
    return this.handler.obtainMessage(what, arg1, arg2, obj);
  }

  public final boolean post(Runnable runnable) {
    return this.postAtTime(runnable, SystemClock.uptimeMillis());
  }

  /**
   * Negative delays are clamped to zero, so the entry is due now rather than in the past.
   */
  public final boolean postDelayed(Runnable runnable, long delayMillis) {
    return this.postAtTime(runnable,
            SystemClock.uptimeMillis() + Math.max(0l, delayMillis));
  }

  public final boolean postAtTime(Runnable runnable, long uptimeMillis) {
    return this.enqueueMessage(new ScheduledMessage(obtainMessage(),
            runnable, uptimeMillis));
  }

  /**
   * The token is stored as the obj of a what-0 message, which is what removeCallbacks(runnable,
   * token) and removeCallbacksAndMessages match on.
   */
  public final boolean postAtTime(Runnable runnable, Object token,
                                  long uptimeMillis) {
    return this.enqueueMessage(new ScheduledMessage(obtainMessage(0, token),
            runnable, uptimeMillis));
  }

  /**
   * A time of zero is moved ahead of the whole queue by enqueueMessage.
   */
  public final boolean postAtFrontOfQueue(Runnable runnable) {
    return this.postAtTime(runnable, 0l /* run first */);
  }

  /**
   * Matches by reference. A null runnable returns without touching the queue.
   */
  public final void removeCallbacks(Runnable runnable) {
    if (runnable == null)
      return;
    synchronized (this.queue) {
      for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
        if (i.next().runnable == runnable)
          i.remove();
      }
      this.reschedule();
    }
  }

  /**
   * With a null token this falls back to matching the runnable alone. With a null runnable and a
   * non-null token, nothing is removed.
   */
  public final void removeCallbacks(Runnable runnable, Object token) {
    if (token == null)
      this.removeCallbacks(runnable);
    else if (runnable != null) {
      synchronized (this.queue) {
        for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
          ScheduledMessage message = i.next();
          if (message.runnable == runnable
                  && message.message.obj == token)
            i.remove();
        }
        this.reschedule();
      }
    }
  }

  public final boolean sendMessage(Message msg) {
    return this.sendMessageDelayed(msg, 0l);
  }

  public final boolean sendEmptyMessage(int what) {
    return this.sendMessage(this.obtainMessage(what));
  }

  public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
    return this.sendMessageDelayed(this.obtainMessage(what), delayMillis);
  }

  public final boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
    return this.sendMessageAtTime(this.obtainMessage(what), uptimeMillis);
  }

  public final boolean sendMessageDelayed(Message msg, long delayMillis) {
    return this.sendMessageAtTime(msg, SystemClock.uptimeMillis()
            + Math.max(0l, delayMillis));
  }

  /**
   * Buffers the message rather than handing it to a Looper. It returns false only when posting the
   * trigger fails.
   */
  public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
    return this.enqueueMessage(new ScheduledMessage(msg, uptimeMillis));
  }

  public final boolean sendMessageAtFrontOfQueue(Message msg) {
    return this.sendMessageAtTime(msg, 0l /* run first */);
  }

  private boolean enqueueMessage(ScheduledMessage message) {
    synchronized (this.queue) {
      // Any time of zero or less means run first. The new entry takes min(0, head time − 1): for
      // example, a head at 0 gives −1, so the latest front-of-queue entry runs before earlier
      // ones.
      if (message.time <= 0) {
        ScheduledMessage first = this.queue.peek();
        long runFirstTime = (first == null) ? 0l : Math.min(0l, first.time - 1l);
        if (message.time != runFirstTime)
          message = new ScheduledMessage(message.message, message.runnable, runFirstTime);
      }
      this.queue.add(message);
      return this.reschedule();
    }
  }

  /**
   * Returns true when there is nothing to post or the drain loop is running, otherwise the result
   * of posting the trigger.
   */
  private boolean reschedule() {
    synchronized (this.queue) {
		    /*
		     * While messages are being processed nothing is rescheduled.
		     * Otherwise an empty trigger message is posted for the message
		     * whose time is earliest, delayed until at least the last
		     * processing time + the interval.
		     * If there are no pending messages, nothing is posted.
		     */
      if (this.isProcessing)
        return true;
      // The trigger is always an empty what-0 message, so this removes the old trigger before the
      // new one is posted, leaving one at most.
      this.handler.removeMessages(0);
      ScheduledMessage next;
      // With interval 100, last drain at 1000 and head at 1020, the trigger goes to max(1020,
      // 1100) = 1100.
      return ((next = this.queue.peek()) == null
              || this.handler.sendMessageAtTime(obtainMessage(),
              Math.max(next.time, this.lastProcessingTime
                      + this.interval)));
    }
  }

  /**
   * Posted runnables also carry what 0, so removeMessages(0) removes them as well.
   */
  public final void removeMessages(int what) {
    synchronized (this.queue) {
			/* delete all messages whose what are specified by what */
      for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
        if (i.next().message.what == what)
          i.remove();
      }
      this.reschedule();
    }
  }

  /**
   * The obj is matched by reference. A null object widens this to every message with the given
   * what.
   */
  public final void removeMessages(int what, Object object) {
    if (object == null)
      this.removeMessages(what);
    else
      synchronized (this.queue) {
				/* delete all messages as same as removeMessage(int)
				 * except for making their object the same as
				 * object */
        for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
          Message msg = i.next().message;
          if (msg.what == what && msg.obj == object)
            i.remove();
        }
        this.reschedule();
      }
  }

  /**
   * A null token clears every pending message and runnable. Otherwise only entries whose message
   * obj is that exact object are removed.
   */
  public final void removeCallbacksAndMessages(Object token) {
    synchronized (this.queue) {
      if (token == null)
        this.queue.clear();
      else {
        for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
          if (i.next().message.obj == token)
            i.remove();
        }
      }
      this.reschedule();
    }
  }

  /**
   * Only looks at entries still queued. An entry already taken by the drain loop no longer counts.
   */
  public final boolean hasMessages(int what) {
    synchronized (this.queue) {
      for (ScheduledMessage message : this.queue)
        if (message.message.what == what)
          return true;
      return false;
    }
  }

  public final boolean hasMessages(int what, Object object) {
    if (object == null)
      return this.hasMessages(what);
    else
      synchronized (this.queue) {
        for (Iterator<ScheduledMessage> i = this.queue.iterator(); i.hasNext(); ) {
          Message msg = i.next().message;
          if (msg.what == what && msg.obj == object)
            return true;
        }
        return false;
      }
  }

  /**
   * Matches by reference, like removeCallbacks.
   */
  public final boolean hasCallbacks(Runnable runnable) {
    synchronized (this.queue) {
      for (ScheduledMessage message : this.queue)
        if (message.runnable == runnable)
          return true;
      return false;
    }
  }

  public final Looper getLooper() {
    return this.handler.getLooper();
  }

  public final void dump(Printer printer, String prefix) {
    this.handler.dump(printer, prefix);
  }

  /**
   * Shows the runtime subclass name and the identity hash in hex, not the queue contents.
   */
  @Override public String toString() {
    return "BufferedHandler (" + this.getClass().getName() + ") {"
            + Integer.toHexString(System.identityHashCode(this)) + "}";
  }
}
