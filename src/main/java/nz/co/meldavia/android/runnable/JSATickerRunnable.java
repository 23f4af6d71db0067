package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.Looper;

/**
 * {@link Runnable} that calls {@link #tick()} every interval, from {@link #start()} until
 * {@link #stop()}. The first tick comes one interval after start, so the ticker also serves as a
 * timeout that stops itself in its first tick.
 * <p/>
 * The ticks run on the UI thread, or on the thread that created the ticker, which must then have a
 * {@link Looper}.
 */
public abstract class JSATickerRunnable implements Runnable {

    /**
     * The interval between ticks, in milliseconds.
     */
    private final long mInterval;

    /**
     * The handler of the thread the ticks run on.
     */
    private final Handler mHandler;

    /**
     * True from start until stop. Read on the tick thread, set from any thread.
     */
    private volatile boolean mRunning;

    /**
     * Ticks on the thread that creates the ticker.
     *
     * @param interval The interval between ticks, in milliseconds.
     */
    public JSATickerRunnable(long interval) {
        this(interval, false);
    }

    /**
     * @param interval The interval between ticks, in milliseconds.
     * @param runOnUiThread True to tick on the UI thread, false to tick on the thread that creates
     * the ticker.
     */
    public JSATickerRunnable(long interval, boolean runOnUiThread) {
        mInterval = interval;
        mHandler = new Handler(runOnUiThread ? Looper.getMainLooper() : Looper.myLooper());
    }

    /**
     * Called every interval while the ticker runs. It may call {@link #stop()}.
     */
    public abstract void tick();

    /**
     * Starts ticking, the first tick one interval from now. Starting a running ticker restarts
     * the interval.
     */
    public void start() {
        mHandler.removeCallbacks(this);
        mRunning = true;
        mHandler.postDelayed(this, mInterval);
    }

    /**
     * Stops ticking; no tick follows, also when called from inside {@link #tick()}.
     */
    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(this);
    }

    /**
     * Ticks, then schedules the next tick unless the ticker was stopped.
     */
    @Override
    public void run() {
        if (mRunning) {
            tick();

            if (mRunning) {
                mHandler.postDelayed(this, mInterval);
            }
        }
    }
}
