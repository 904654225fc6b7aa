/*
 * Starts a handler thread and returns its Looper; getLooper waits until the new thread has
 * prepared it.
 */
package mobi.valterex.sdk;

import android.os.HandlerThread;
import android.os.Looper;

public class LooperThread extends HandlerThread  {

    public LooperThread(String name) { super(name); }
    public Looper startAndGetLooper() {
        start();
        return getLooper();
    }
}
