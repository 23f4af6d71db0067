/*
 * Wraps the settings for one toast (text, duration, gravity and offsets) in a Runnable, so it can
 * be queued to whichever thread should show it. Every constructor funnels into the six-argument
 * one, which fills in a short duration and bottom-centre gravity when they are omitted. The static
 * show overloads validate their arguments, build a runnable, and either post it to a given Handler
 * or hand it to JSAThreadUtil.runOnUiThread. run() then calls build() and shows the result.
 * Subclasses reuse build() and getContext() to change when the toast appears.
 */
package nz.co.meldavia.android.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * {@link Runnable} that creates a {@link Toast} and shows it.
 * <p/>
 * In most cases, you will want to simply call
 * {@link #show(Context, Handler, CharSequence)}
 */
public class JSAShowToastRunnable implements Runnable {

    /**
     * Bottom of the screen, centred horizontally; used with zero offsets whenever the caller gives
     * no gravity.
     */
    private static final int DEFAULT_GRAVITY = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; 
    
    private final Context mContext;
    private final CharSequence mText;
    private final int mDuration;
    private final int mGravity;
    private final int mXOffset;
    private final int mYOffset;

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(@NonNull Context context, @StringRes int textId) {
        // getString runs at construction, so the toast keeps the text as it was then, and an
        // unknown id throws Resources.NotFoundException immediately.
        this(context, context.getString(textId), Toast.LENGTH_SHORT);
    }
    
    public JSAShowToastRunnable(@NonNull Context context, @StringRes int textId, int duration) {
        this(context, context.getString(textId), duration);
    }
    
    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration) {
    	this(context, text, duration, DEFAULT_GRAVITY, 0, 0);
    }

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text,
    		int duration, int gravity, int xOffset, int yOffset) {
        // Only the application context is kept, so a runnable waiting in a queue does not hold on
        // to the Activity or other context passed in.
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = duration;
        mGravity = gravity;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    
    public static void show(@NonNull Context context, @NonNull Handler handler,
    		@NonNull CharSequence text) {
		// These checks are explicit because @NonNull is not enforced at run time; failing here
		// reports the bad argument on the caller's thread rather than inside the handler later.
		if (context == null) throw new NullPointerException("context cannot be null");
		if (handler == null) throw new NullPointerException("handler cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		// The toast is created and shown on the handler's Looper thread when the message is
		// processed, not now.
		handler.post(new JSAShowToastRunnable(context, text));
	}

	public static void show(@NonNull Context context, @NonNull Handler handler,
	        @StringRes int textId) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (handler == null) throw new NullPointerException("handler cannot be null");

		handler.post(new JSAShowToastRunnable(context, textId));
	}
	
	public static void show(@NonNull Context context, @NonNull Handler handler,
	        @StringRes int textId, int duration) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (handler == null) throw new NullPointerException("handler cannot be null");

		handler.post(new JSAShowToastRunnable(context, textId, duration));
	}
	
	public static void show(@NonNull Context context, @NonNull Handler handler,
	        @NonNull CharSequence text, int duration) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (handler == null) throw new NullPointerException("handler cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		handler.post(new JSAShowToastRunnable(context, text, duration));
	}

	public static void show(@NonNull Context context, @NonNull Handler handler,
	        @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (handler == null) throw new NullPointerException("handler cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		handler.post(new JSAShowToastRunnable(context, text, duration,
		        gravity, xOffset, yOffset));
	}
	
	
	
	public static void show(@NonNull Context context, @NonNull CharSequence text) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		// Same as the Handler overloads, except that JSAThreadUtil picks the thread that runs the
		// runnable.
		JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text));
	}

	public static void show(@NonNull Context context, @StringRes int textId) {
		if (context == null) throw new NullPointerException("context cannot be null");

		JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, textId));
	}
	
	public static void show(@NonNull Context context, @StringRes int textId, int duration) {
		if (context == null) throw new NullPointerException("context cannot be null");

		JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, textId, duration));
	}
	
	public static void show(@NonNull Context context, @NonNull CharSequence text,
	        int duration) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration));
	}

	public static void show(@NonNull Context context, @NonNull CharSequence text,
	        int duration, int gravity, int xOffset, int yOffset) {
		if (context == null) throw new NullPointerException("context cannot be null");
		if (text == null) throw new NullPointerException("text cannot be null");

		JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration,
		        gravity, xOffset, yOffset));
	}

    
	/**
	 * Lint flags makeText without show(). Here the toast is shown by run() or by a subclass, so
	 * the warning is suppressed.
	 */
	@SuppressLint("ShowToast")
    protected Toast build() {
        // A new Toast is made on every call, so running the same runnable twice shows two toasts.
        Toast toast = Toast.makeText(mContext, mText, mDuration);
        // Gravity and offsets are applied after makeText and replace the toast's own placement;
        // with the defaults this is bottom-centre at offset 0,0.
        toast.setGravity(mGravity, mXOffset, mYOffset);
		return toast;
	}
    
	
	@Override
	public void run() {
		Toast toast = build();
		toast.show();
	}
	
	
	@NonNull
	protected final Context getContext() {
		return mContext;
	}

}
