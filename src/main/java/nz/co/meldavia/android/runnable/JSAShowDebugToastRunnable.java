/*
 * Shows a toast only when JSAApplicationUtil.isDebugBuild reports a debug build. It reuses the
 * parent runnable's constructors and build(), and overrides run() to add that check. Text can get
 * a process-wide prefix, set through setMessagePrefix and applied when each runnable is
 * constructed. The static show overloads either post the runnable to a caller-supplied Handler or
 * pass it to JSAThreadUtil.runOnUiThread. The debug-build check happens later, when the runnable
 * actually runs.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowDebugToastRunnable extends JSAShowToastRunnable {
    
	/**
	 * Shared by every instance and read only in the constructors, so calling setMessagePrefix
	 * afterwards leaves runnables already built with the old prefix; null means no prefix.
	 */
	private static String sMessagePrefix;
	
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text) {
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @StringRes int textId) {
        // The resource is resolved to a string here and then goes through the CharSequence
        // constructor, so the prefix still applies.
        this(context, context.getString(textId), Toast.LENGTH_SHORT);
    }
    
    public JSAShowDebugToastRunnable(@NonNull Context context, @StringRes int textId,
            int duration) {
        this(context, context.getString(textId), duration);
    }
    
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text,
            int duration) {
        // With prefix "[D] " and text "Saved" the toast reads "[D] Saved". String concatenation
        // turns the text into a plain String, so any styling spans in it are lost. Without a
        // prefix the CharSequence passes through untouched.
        super(context, sMessagePrefix != null ? (sMessagePrefix + text) : text, duration);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text,
    		int duration, int gravity, int xOffset, int yOffset) {
        // Same prefixing as the three-argument constructor, but the caller's gravity and offsets
        // replace the parent's bottom-centre default.
        super(context, sMessagePrefix != null ? (sMessagePrefix + text) : text, duration, gravity, xOffset, yOffset);
    }

    
    public static void show(@NonNull Context context, @NonNull Handler handler,
            @NonNull CharSequence text) {
        // The annotations don't stop a null at run time, so these checks throw on the caller's
        // thread rather than later, when the handler runs the runnable.
        if (context == null) throw new NullPointerException("context cannot be null");
        if (handler == null) throw new NullPointerException("handler cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        // Runs on the handler's Looper thread, and the debug-build check is made there, not here.
        handler.post(new JSAShowDebugToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler,
            @StringRes int textId) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (handler == null) throw new NullPointerException("handler cannot be null");

        // The string is looked up now, on the caller's thread, so an unknown textId throws here
        // rather than on the handler.
        handler.post(new JSAShowDebugToastRunnable(context, textId));
    }
    
    public static void show(@NonNull Context context, @NonNull Handler handler,
            @StringRes int textId, int duration) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (handler == null) throw new NullPointerException("handler cannot be null");

        handler.post(new JSAShowDebugToastRunnable(context, textId, duration));
    }
    
    public static void show(@NonNull Context context, @NonNull Handler handler,
            @NonNull CharSequence text, int duration) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (handler == null) throw new NullPointerException("handler cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        handler.post(new JSAShowDebugToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler,
            @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (handler == null) throw new NullPointerException("handler cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        handler.post(new JSAShowDebugToastRunnable(context, text, duration,
                gravity, xOffset, yOffset));
    }
    
    
    
    public static void show(@NonNull Context context, @NonNull CharSequence text) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        // Unlike the Handler overloads, here JSAThreadUtil chooses the thread that shows the
        // toast.
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @StringRes int textId) {
        if (context == null) throw new NullPointerException("context cannot be null");

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, textId));
    }
    
    public static void show(@NonNull Context context, @StringRes int textId, int duration) {
        if (context == null) throw new NullPointerException("context cannot be null");

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, textId, duration));
    }
    
    public static void show(@NonNull Context context, @NonNull CharSequence text,
            int duration) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text,
            int duration, int gravity, int xOffset, int yOffset) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (text == null) throw new NullPointerException("text cannot be null");

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration,
                gravity, xOffset, yOffset));
    }

    
    @Override
	public void run() {
		// Uses the stored application context, not the one passed to the constructor, for the
		// debug check.
		showDebug(getContext(), this);
	}
	
    
    private static void showDebug(Context context, JSAShowDebugToastRunnable runnable) {
        // In a non-debug build nothing is built or shown, so the runnable does nothing.
        if (JSAApplicationUtil.isDebugBuild(context)) {
			Toast toast = runnable.build();
			toast.show();
        }
	}
    
    
    public static void setMessagePrefix(String prefix) {
		sMessagePrefix = prefix;
	}

}
