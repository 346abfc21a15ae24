/*
 * Tests DemoCallbackNoUserData, whose static calls allow one pending callback at a time. A second
 * async call made while one is pending is refused. An interrupted sync call returns without firing
 * later. main must finish both of its sync calls. Fixed sleeps give the native delays time to
 * elapse before listener calls are counted.
 */
package org.galvirio.ccs.subsystem.demo.jni;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvirio.ccs.subsystem.demo.jni.DemoCallbackNoUserData.CallbackListener;
import org.galvirio.ccs.subsystem.demo.jni.DemoCallbackNoUserData.ReturnData;
import org.junit.Test;

public class DemoCallbackNoUserDataTest {

    /**
     * Builds a listener that only counts its calls; the counter is an AtomicInteger since the
     * callback may run off the test thread.
     */
    static CallbackListener counting(final AtomicInteger calls) {
        return new CallbackListener() {
            public void callback() {
                calls.incrementAndGet();
            }
        };
    }

    @Test
    public void secondCallWhilePendingIsRefused() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        ReturnData r = new ReturnData();
        DemoCallbackNoUserData.callNative(20, 30, r, counting(first));
        // This call is issued while the first is still pending, so its listener must never run.
        DemoCallbackNoUserData.callNative(0, 5, new ReturnData(), counting(second));
        Thread.sleep(200);
        assertEquals(1, first.get());
        assertEquals(0, second.get());
        // The returned x must lie between the two arguments, here 20 to 30.
        assertTrue("x " + r.x, r.x >= 20 && r.x <= 30);
    }

    @Test
    public void interruptedCallSyncDropsItsCall() throws Exception {
        final ReturnData[] dropped = new ReturnData[1];
        Thread t = new Thread() {
            public void run() {
                dropped[0] = DemoCallbackNoUserData.callSync(300, 300);
            }
        };
        t.start();
        Thread.sleep(50);
        // The interrupt comes at 50 ms, well before the 300 ms call ends, so callSync returns with
        // x left at 0.
        t.interrupt();
        t.join(1000);
        assertFalse(t.isAlive());
        // Still pending when the dropped call wakes, which must not fire it.
        AtomicInteger next = new AtomicInteger();
        ReturnData r = new ReturnData();
        DemoCallbackNoUserData.callNative(400, 400, r, counting(next));
        Thread.sleep(600);
        assertEquals(0, dropped[0].x);
        assertEquals(1, next.get());
        assertEquals(400, r.x);
    }

    /**
     * Runs main with System.out sent to an autoflushing buffer; the finally block restores the
     * real stream even if main throws.
     */
    static String printedBy(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    // Both sync calls in a row: a pending slot left taken would make the second one hang.
    @Test(timeout = 10000)
    public void mainRunsToItsEnd() {
        String printed = printedBy(new Runnable() {
            public void run() {
                DemoCallbackNoUserData.main(new String[0]);
            }
        });
        // Expects two lines in order, the first with a number from 5 to 20 and the second from 3
        // to 10.
        assertTrue(printed, printed.matches(
                "(?s).*sync call return ([5-9]|1\\d|20)\n.*sync call return ([3-9]|10)\n.*"));
    }
}
