/*
 * Loads the jnidemo native library when the class initializes, then starts native calls that
 * report completion through a listener with no arguments. callSync blocks the caller until that
 * listener fires and returns the ReturnData object, which also serves as the lock and wait point.
 * main runs asynchronous, blocking and back-to-back calls.
 */
package org.galvirio.ccs.subsystem.demo.jni;

/**
 *
 * Sample callback to show JNI and threads
 * 
 */

public class DemoCallbackNoUserData {
    
    static {
        System.out.println("**** Loading the library ");
        try {
            System.loadLibrary("jnidemo"); 
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("**** Done Loading the library ");                
    }
        
    public static class ReturnData {
        public long x;
    }
    
    public interface CallbackListener {    // interface to call when the callback carries no data
        public void callback();
    }
    
    public synchronized static native void callNative(long minDelay, long maxDelay,  ReturnData returnData, CallbackListener l);

    public synchronized static native void clearCallBack();
    
    public static ReturnData callSync(long minDelay, long maxDelay) {
        final ReturnData r = new ReturnData();
        // A one-element array lets the anonymous listener set a flag that the waiting thread
        // reads. Both sides touch it only while holding r's monitor.
        final boolean[] done = {false};
        CallbackListener l = new CallbackListener() {
            public void callback() {
                synchronized (r) {
                    done[0] = true;
                    r.notify();
                }
            }
            
        };
        // callNative runs while r's lock is held, so a callback that fires at once blocks until
        // wait releases the lock. Because of this the notify cannot be lost.
        synchronized (r) {
            callNative(minDelay, maxDelay, r, l);
            try {
                // The loop checks the flag again after each wakeup, so a spurious wakeup does not
                // return before the callback.
                while (!done[0]) {
                    r.wait();
                }
            } catch (InterruptedException e) {
                clearCallBack();
            }
        }
        return r;
    }
        
    public static void main(String[] args) {
        ReturnData r = new ReturnData();
        CallbackListener l = new CallbackListener() {
            public void callback() {
                System.out.println(">> callback ");
            }
        };
        System.out.println("calling native and wait");
        callNative(10, 20, r, l);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ReturnData r2 = callSync(5, 20);
        System.out.println("sync call return " + r2.x);
        r2 = callSync(3, 10);
        System.out.println("sync call return " + r2.x);
        System.out.println("called native twice in a row, should fail");
        callNative(10, 20, r, l);
        callNative(0, 5, r, l);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
