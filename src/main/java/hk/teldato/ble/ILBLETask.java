/*
 * Subclasses supply the work, the stop check, the handler and the delay. The loop reads them
 * through the abstract handler() and interval() methods, not through the fields the constructor
 * stores.
 */
package hk.teldato.ble;

import android.os.Handler;

/**
 * Repeats task() on handler() every interval() until ifDoWork() returns true,
 * then reports completion through the callback.
 */
public abstract class ILBLETask implements Runnable{

    public interface ILBLETaskCallback{
        void onTaskFinished();
    }

    protected Handler handler;

    public abstract void task();
    public abstract boolean ifDoWork();

    public ILBLETaskCallback callback;

    protected long interval;
    protected long duration;

    /**
     * Private, so any subclass has to go through the four-argument constructor.
     */
    private ILBLETask(){
    }

    public ILBLETask(ILBLETaskCallback callback, Handler handler, long interval, long duration){
        this.callback = callback;
        this.handler = handler;
        this.interval = interval;
        this.duration = duration;
    }

    public abstract Handler handler();
    public abstract long interval();

    @Override
    public void run() {
        // Each cycle first posts a wrapper, then reposts this task after interval(), so every
        // round is a delay followed by one more post.
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The stop check comes before the work, so a task already done on the first run
                // never calls task() and the callback, which must not be null, fires at once.
                if(!ifDoWork()){
                    task();
                    handler().postDelayed(ILBLETask.this, interval());
                }else{
                    callback.onTaskFinished();
                }
            }
        });
    }
}
