/*
 * Serialises BLE operations through one shared queue. submit wraps each operation, records the
 * wrapper under its device address and posts it to a single worker thread. A wrapper first takes
 * the one permit of a fair semaphore and does not give it back after its operation runs, so the
 * next wrapper blocks until unlock is called. abortJob cancels an address's pending wrappers and
 * releases the permit if that address currently holds it.
 */
package hk.teldato.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Singleton class for maintaining queue for BluetoothGatt
 *
 * Description:
 * All BLE operations are run by one worker thread, one at a time, in submission order.
 * A task holds the lock until unlock() is called.
 */
public class ILBLETaskQueue {
    private static final String TAG = "ILBLETaskQueue";
    /**
     * Created on the first getDefaultQueue call and shared from then on.
     */
    private static ILBLETaskQueue queue = null;

    /**
     * When set, the next wrapper to take the permit skips its operation, releases the permit and
     * the finally block clears the flag.
     */
    boolean mNeedAbortCurrentTask = false;

    /**
     * Per-address wrappers posted but not yet finished, kept so abortJob can cancel them.
     */
    Map<String, ArrayList<Runnable>> mRunnableMap = new ConcurrentHashMap<>();
    String mWorkingDevice = null;

    Semaphore mHandlerAvailable = new Semaphore(1, true);
    private boolean mIsWorking = false;


    Handler mWorkerHandler;
    HandlerThread mWorkerThread = new HandlerThread(TAG);
    private ILBLETaskQueue(){
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    static ILBLETaskQueue getDefaultQueue(){
        if(queue == null){
            queue = new ILBLETaskQueue();
        }
        return queue;
    }

    static int logSubmitCount = 0;
    static int logAfterRunnableCount = 0;
    static int logRemoveCount = 0;

    void submit(final String ad, final Runnable r){
        logSubmitCount++;
        Runnable realRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the worker thread itself, so while one operation holds the permit,
                    // every later posted wrapper waits behind this one.
                    mHandlerAvailable.acquire();
                    mIsWorking = true;
                    mWorkingDevice = ad;
                    Log.d(TAG, "working device : " + ad);
                    if (mNeedAbortCurrentTask) {
                        throw new InterruptedException();
                    }
                    Log.d(TAG, "r.run() before");
                    r.run();
                    logAfterRunnableCount++;
                    Log.d(TAG, "r.run() after");
                    synchronized (mRunnableMap){
                        ArrayList<Runnable> rs = mRunnableMap.get(ad);
                        if(rs!=null){
                            Log.d(TAG, "remove runnable");
                            // The wrapper removes itself after its operation, but the permit stays
                            // taken until unlock is called.
                            rs.remove(this);
                            logRemoveCount++;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(TAG, "unlock in interrupted exception");
                    // An aborted wrapper releases the permit and returns without removing itself
                    // from the map; the finally block still runs after the return.
                    unlock();
                    return;
                } finally {
                    mIsWorking = false;
                    mNeedAbortCurrentTask = false;
                }
            }
        };

        synchronized (mRunnableMap){
            ArrayList<Runnable> runnables = mRunnableMap.get(ad);
            if(runnables==null){
                runnables = new ArrayList<Runnable>();
                mRunnableMap.put(ad, runnables);
            }
            // Recorded before posting, so abortJob can find the wrapper as soon as it is queued.
            runnables.add(realRunnable);
        }
        mWorkerHandler.post(realRunnable);
    }


    /**
     * 簡單檢查一下當前隊列有沒有正在運行的元素
     * @return
     */
    public boolean isWorking() {
        return mIsWorking;
    }

    /**
     * Releases the lock so the next queued task can run; keeps at most one permit.
     */
    void unlock(){
        Log.i(TAG, "unlock " + mWorkingDevice);
        mWorkingDevice = null;
        mHandlerAvailable.release();
        // Extra unlock calls could push the count above one; for example 2 permits leads to
        // acquire(1), leaving 1.
        int permits = mHandlerAvailable.availablePermits();
        if(permits>1){
            try {
                mHandlerAvailable.acquire(permits-1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void abortAll(){
        // The ConcurrentHashMap key set tolerates abortJob removing entries during this loop.
        for(String ad : mRunnableMap.keySet()){
            abortJob(ad);
        }
    }
    /**
     * clear all the runnables associated with the address
     * @param ad
     */
    void abortJob(String ad){
        synchronized (mRunnableMap){
            ArrayList<Runnable> runnables = mRunnableMap.get(ad);
            if(runnables!=null){
                for(Runnable r : runnables){
                    // Only wrappers still waiting in the handler queue are removed; one already
                    // blocked in acquire on the worker thread still runs.
                    mWorkerHandler.removeCallbacks(r);
                }
                mRunnableMap.remove(ad);
            }
        }
        Log.i(TAG, "abort job");
        // The permit is released only when this address holds it; ad must not be null here.
        if(ad.equals(mWorkingDevice)){
            Log.i(TAG, "unlock in abort");
            unlock();
        }
    }
}
