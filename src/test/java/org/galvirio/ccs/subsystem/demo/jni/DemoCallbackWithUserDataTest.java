/*
 * Tests DemoCallbackWithUserData through one instance. Overlapping async calls must each give
 * their own user data, null included, to the listener. main must print its sync result.
 */
package org.galvirio.ccs.subsystem.demo.jni;

import static org.junit.Assert.*;

import java.util.*;

import org.galvirio.ccs.subsystem.demo.jni.DemoCallbackWithUserData.CallbackListener;
import org.galvirio.ccs.subsystem.demo.jni.DemoCallbackWithUserData.ReturnData;
import org.junit.Test;

public class DemoCallbackWithUserDataTest {

    final DemoCallbackWithUserData d = new DemoCallbackWithUserData();

    @Test
    public void overlappingCallsKeepTheirOwnUserData() throws Exception {
        // Synchronized because callbacks may arrive off the test thread; the order of adds is the
        // order in which the callbacks fired.
        final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        CallbackListener l = new CallbackListener() {
            public void callback(Object userData) {
                got.add(userData);
            }
        };
        ReturnData slow = new ReturnData(), fast = new ReturnData();
        d.callNative(60, 80, "slow", slow, l);
        d.callNative(0, 20, null, fast, l);
        Thread.sleep(300);
        // The fast call (0 to 20) ends before the slow one (60 to 80), so its null comes first.
        assertEquals(Arrays.asList(null, "slow"), got);
        assertTrue("x " + slow.x, slow.x >= 60 && slow.x <= 80);
        assertTrue("x " + fast.x, fast.x <= 20);
    }

    @Test
    public void mainRunsToItsEnd() {
        String printed = DemoCallbackNoUserDataTest.printedBy(new Runnable() {
            public void run() {
                DemoCallbackWithUserData.main(new String[0]);
            }
        });
        // The sync result must be a number from 30 to 40.
        assertTrue(printed, printed.matches("(?s).*returned from sync (3\\d|40)\n.*"));
    }
}
