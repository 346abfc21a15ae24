/*
 * Loads the jnidemo native library when the class initializes and offers an instance native call
 * that takes a caller-chosen object alongside a listener with one argument. callSync blocks until
 * the listener marks the call done, and uses the ReturnData object as both the result holder and
 * the lock. main starts two asynchronous calls that share one ReturnData and one listener, then a
 * blocking call, and sleeps so the callbacks can print.
 */
package org.galvirio.ccs.subsystem.demo.jni;

/**
 *
 * Sample callback to show JNI and threads
 * 
 */

public class DemoCallbackWithUserData {
    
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
    
    public interface CallbackListener {    // interface to call when the callback includes data
        public void callback(Object userData);
    }
    
    public native void callNative(long minDelay, long maxDelay, Object userData, ReturnData returnData, CallbackListener l);

    public ReturnData callSync(long minDelay, long maxDelay) {
        final ReturnData r = new ReturnData();
        final boolean[] done = {false};
        CallbackListener l = new CallbackListener() {
            public void callback(Object userData) {
                synchronized (r) {
                    done[0] = true;
                    r.notify();
                }
            }
            
        };
        // Locking r before callNative stops a fast callback from notifying before wait starts,
        // since the listener needs the same lock.
        synchronized (r) {
            callNative(minDelay, maxDelay, "sync adapter", r, l);
            try {
                while (!done[0]) {
                    r.wait();
                }
            } catch (InterruptedException e) {
            }
        }
        return r;
    }
        
    public static void main(String[] args) {
        DemoCallbackWithUserData d = new DemoCallbackWithUserData();
        final ReturnData r = new ReturnData();
        CallbackListener l = new CallbackListener() {
            public void callback(Object userData) {
                // Both asynchronous calls share r, so each callback prints whatever x that shared
                // holder has at that moment.
                System.out.println(">> callback " + userData + " : " + r.x);
            }
        };
        System.out.println("calling native");
        // Each call is tagged with its own userData string, and the listener prints the value it
        // receives.
        d.callNative(10, 20, "call1", r, l);
        System.out.println("called native");
        d.callNative(0, 5, "call2", r, l);
        System.out.println("called native 2");
        ReturnData r2 =  d.callSync(30, 40);
        System.out.println("returned from sync " + r2.x);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
