/*
 * Turns a callback-style asynchronous call into a blocking one. runAndWait hands a fresh one-count
 * latch to the callback, then waits, with no timeout, until something counts it down.
 */
package tk.zalrofen.preventpatch.util;

import java.util.concurrent.CountDownLatch;

public class LatchRunner {
    public interface LatchCallback {
        void run(CountDownLatch latch);
    }

    // Waits until the callback counts the latch down
    public static void runAndWait(LatchCallback callback) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        callback.run(latch);
        latch.await();
    }
}
