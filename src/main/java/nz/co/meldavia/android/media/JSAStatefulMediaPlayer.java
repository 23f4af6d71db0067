/*
 * Subclasses MediaPlayer to mirror the platform player's state in a State field and to check each
 * call against that state. A call the state does not allow is logged and skipped, and getters
 * return zero or false instead. A call the state allows reaches the platform player and then moves
 * the state. The constructor hooks private listeners into the platform callbacks; they update the
 * state, the buffering flag and the buffer percent, then forward to client listeners kept by the
 * overridden setters. All state reads and writes synchronize on the instance, which getLock
 * exposes. State-change and buffering-reset notices go through runOnCallbackHandler to the looper
 * of the constructing thread, or to the main looper.
 */
package nz.co.meldavia.android.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * This is a wrapper around a MediaPlayer instance. It adds state and checks state before calling methods.
 * 
 * When this class is created, it registers its own internal callbacks with the 
 * MediaPlayer. Listeners set through the setters of this class are called 
 * from those internal callbacks.
 *
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {
	/**
	 * Default for state logging when the no-argument constructor is used.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * A step of 1 forwards every change of the whole-number buffer percent to the client buffering
	 * listener.
	 */
	private static final int DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT = 1;
	
	/**
	 * Used as a divisor in InternalOnBufferingUpdateListener, so it must stay non-zero.
	 */
	private int mOnBufferingUpdateNotifyPercent = DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT;
	
    /**
     * A new platform player starts idle, so the mirror begins at IDLE.
     */
    private State mState = State.IDLE;
    /**
     * State held just before the last ERROR; set back to null once a client error listener has
     * returned.
     */
    private State mPriorToErrorState;
    
    /**
     * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END, or until pause, start,
     * stop, reset or release clears it.
     */
    private boolean mBuffering;
    /**
     * Last percent reported by the platform buffering callback; stop, reset and release set it
     * back to 0.
     */
    private int mBufferPercent;
    
    /**
     * Null before any accepted setDataSource and after reset or release.
     */
    private DataSourceOrigin mDataSourceOrigin;
    
    private boolean mLogStateChange;
    
    /**
     * The platform player holds the internal listeners; these client listeners are called from
     * them.
     */
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnInfoListener mOnInfoListener;
    
    private OnStateChangeListener mOnStateChangeListener;
    private OnBufferingChangeListener mOnBufferingChangeListener;
    private OnLoopingCompletionListener mOnLoopingCompletionListener;
    
    /**
     * Opaque value passed to prepareAsync(Object) and returned by getOnPreparedData; this class
     * never reads it.
     */
    private Object mOnPreparedData;
    /**
     * Fixed at construction; runOnCallbackHandler compares its looper with the current thread's
     * looper.
     */
    private final Handler mCallbackHandler;
    
    /**
     * Next player last accepted by the platform. It lets the code skip repeated setNextMediaPlayer
     * calls, and setLooping reuses it.
     */
    private MediaPlayer mNextMediaPlayer;
	
	public JSAStatefulMediaPlayer() { 
		this(DEBUG); 
	}
	
	/**
	 * Registers the internal listeners through the superclass setters, because this class's own
	 * setters only store client listeners. Threads without a looper fall back to the main looper
	 * for callbacks.
	 */
	public JSAStatefulMediaPlayer(boolean logStateChange) {
		super.setOnErrorListener(new InternalOnErrorListener());
		super.setOnCompletionListener(new InternalOnCompletionListener());
		super.setOnPreparedListener(new InternalOnPreparedListener());
		super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
		super.setOnInfoListener(new InternalOnInfoListener());
		mLogStateChange = logStateChange;
		// Logs the initial IDLE state when logging is on.
		if (mLogStateChange) {
			logState();
		}
		
		if (Looper.myLooper() != null) {
			mCallbackHandler = new Handler(Looper.myLooper());
		} else {
			mCallbackHandler = new Handler(Looper.getMainLooper());
		}
	}
	
	/**
	 * Builds the player on the handler's thread so that its callback handler uses that looper, and
	 * blocks the caller until construction is done. When the caller is already on that thread, the
	 * runnable runs inline, because posting and then waiting would block the very thread that has
	 * to run it.
	 */
	public static JSAStatefulMediaPlayer create(@NonNull Handler handler, final boolean logStateChange) {
		// A one-element array lets the anonymous runnable hand back the new instance.
		final JSAStatefulMediaPlayer[] result = new JSAStatefulMediaPlayer[1];
		
		final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();
		lock.lock();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				result[0] = new JSAStatefulMediaPlayer(logStateChange);
				
				lock.unlock();
			}
		};
		
		if (Thread.currentThread() == handler.getLooper().getThread()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
		
		// Waits for the runnable's unlock, after which result[0] holds the new player.
		lock.waitOnLock();
		
		return result[0];
	}
	
	public State getState() {
		return mState;
	}
	
	/**
	 * Returns the object this class synchronizes on, so that callers can keep the 
	 * state from changing while they check it.
	 */
	public Object getLock() {
		return this;
	}
	
	/**
	 * Changes the mirrored state and notifies the state-change listener with the old and new pair
	 * captured at that moment. Because runOnCallbackHandler is called while the lock is held, the
	 * notice is always posted, never run inline. Setting the current state again does nothing and
	 * sends no notice.
	 */
	private void setState(@NonNull final State state) {
		// The @NonNull annotation does no run-time check, so null is rejected here.
		if (state == null) {
			throw new IllegalArgumentException("state cannot be null");
		}
		
		synchronized(getLock()) {
			if (state != mState) {
				final State oldState = mState;
				mState = state;
				logState();
				
				runOnCallbackHandler(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the posted task runs, so a listener set after
						// the change still receives that notice.
						OnStateChangeListener listener = mOnStateChangeListener;
						if (listener != null) {
							listener.onStateChange(JSAStatefulMediaPlayer.this, oldState, state );
						};
					}
				});
			}
		}
	}
	
	/**
	 * @return null if no data source is currently set.
	 */
	public DataSourceOrigin getDataSourceOrigin() {
		return mDataSourceOrigin;
	}
	
	protected void setDataSourceOrigin(DataSourceOrigin value) {
		synchronized(getLock()) {
			if (value != mDataSourceOrigin) {
				mDataSourceOrigin = value;
			}
		}
	}
	
	/**
	 * Same guarded pattern as the overrides below: under the lock a can* check on the mirrored
	 * state decides. If the check refuses, a warning is logged and the call is skipped. If it
	 * allows, an IllegalStateException from the platform is logged with the current state and
	 * rethrown.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void attachAuxEffect(int effectId) {
		synchronized(getLock()) {
			if (!canAttachAuxEffect()) {
				JSALogUtil.w("can't attach aux effect in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.attachAuxEffect(effectId);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling attachAuxEffect in state: " + mState);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Returns 0 without calling the platform in IDLE, PREPARING, ERROR or END, so during an async
	 * prepare the position reads as 0.
	 */
	@Override
    public int getCurrentPosition() {
		synchronized(getLock()) {
			int result = 0;
			
			if (!canGetCurrentPosition()) {
				JSALogUtil.w("can't get current position in state: " + mState + ". returning zero.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					result = super.getCurrentPosition();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling getCurrentPosition in state: " + mState);
					throw e;
				}
			}
	            
	        return result;
		}
    }
	
	/**
	 * Only PREPARED, STARTED, STOPPED, PAUSED and PLAYBACK_COMPLETED reach the platform;
	 * INITIALIZED and PREPARING also give 0.
	 */
	@Override
	public int getDuration() {
		synchronized(getLock()) {
			int result = 0;
			
			if (!canGetDuration()) {
				JSALogUtil.w("can't get video duration in state: " + mState + ". returning zero.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					result = super.getDuration();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling getDuration in state: " + mState);
					throw e;
				}
			}
	            
	        return result;
		}
    }
	
	/**
	 * A refused call and a real zero height both return 0, so callers can't tell them apart by the
	 * value.
	 */
	@Override
	public int getVideoHeight() {
		synchronized(getLock()) {
			int result = 0;
			
			if (!canGetVideoSize()) {
				JSALogUtil.w("can't get video height in state: " + mState + ". returning zero.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					result = super.getVideoHeight();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling getVideoHeight in state: " + mState);
					throw e;
				}
			}
	            
	        return result;
		}
    }
	
	/**
	 * Uses the same canGetVideoSize rule as getVideoHeight.
	 */
	@Override
	public int getVideoWidth() {
		synchronized(getLock()) {
			int result = 0;
			
			if (!canGetVideoSize()) {
				JSALogUtil.w("can't get video width in state: " + mState + ". returning zero.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					result = super.getVideoWidth();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling getVideoWidth in state: " + mState);
					throw e;
				}
			}
	            
	        return result;
		}
	}
	
	@Override
    public boolean isPlaying() {
		synchronized(getLock()) {
			boolean result = false;
			// Asks the platform in every state except IDLE, ERROR and END, which give false
			// directly; no can* method is consulted here.
			if (mState != State.IDLE    && 
				mState != State.ERROR   && 
				mState != State.END) {
				
				try {
					result = super.isPlaying();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling isPlaying in state: " + mState);
					throw e;
				}
			}
	            
	        return result;
		}
	}
	
	@Override
	public void pause() throws IllegalStateException {
		synchronized(getLock()) {
			if (!canPause()) {
				JSALogUtil.w("can't pause in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
				return;
			} else {
				try {
					super.pause();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling pause in state: " + mState);
					throw e;
				}
				setState(State.PAUSED);
			}
		}
		
		// Runs after the lock is released, so the buffering notice can run inline on the callback
		// looper; the refused path returns early and leaves buffering untouched.
		internalResetBuffering();
	}
	
	@Override
	public void prepare() throws IOException, IllegalStateException {
		synchronized(getLock()) {
			if (!canPrepare()) {
				JSALogUtil.w("can't prepare in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.prepare();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling prepare in state: " + mState);
					throw e;
				}
				setState(State.PREPARED);
			}
		}
	}
	
	public void prepareAsync(Object onPreparedData) {
		// Stored even if the prepare is then refused, so getOnPreparedData returns it in either
		// case.
		mOnPreparedData = onPreparedData;
		prepareAsync();
	}
	
	@Override
	public void prepareAsync() throws IllegalStateException {
		synchronized(getLock()) {
			if (!canPrepare()) {
				JSALogUtil.w("can't prepare async in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.prepareAsync();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling prepareAsync in state: " + mState);
					throw e;
				}
				setState(State.PREPARING);
			}
		}
	}
	
	@Override
	public void release() {
		synchronized(getLock()) {
			if (mState == State.END) {
				return;
			}
			try {
				super.release();
			} catch (IllegalStateException e) {
				JSALogUtil.e("error calling release in state: " + mState);
				throw e;
			}
			setState(State.END);
			setDataSourceOrigin(null);
		}
		
		internalResetBuffering();
		internalResetBufferPercent();
	}
	
	@Override
	public void reset() {
		synchronized(getLock()) {
			if (mState == State.END) {
				return;
			}
			try {
				super.reset();
			} catch (IllegalStateException e) {
				JSALogUtil.e("error calling reset in state: " + mState);
				throw e;
			}
			setState(State.IDLE);
			setDataSourceOrigin(null);
		}
		
		internalResetBuffering();
		internalResetBufferPercent();
	}
	
	@Override
	public void seekTo(int msec) throws IllegalStateException {
		synchronized(getLock()) {
			if (!canSeekTo()) {
				JSALogUtil.w("can't seek in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.seekTo(msec);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling seekTo in state: " + mState);
					throw e;
				}
			}
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
		synchronized(getLock()) {
			if (!canSetAudioSessionId()) {
				JSALogUtil.w("can't set session id in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.setAudioSessionId(sessionId);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setAudioSessionId in state: " + mState);
					throw e;
				}
			}
		}
	}
	
	@Override
    public void setAudioStreamType(int streamtype) {
		synchronized(getLock()) {
			if (!canSetAudioStreamType()) {
				JSALogUtil.w("can't set audio stream type in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.setAudioStreamType(streamtype);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setAudioStreamType in state: " + mState);
					throw e;
				}
			}
		}
	}
	
	@Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		synchronized(getLock()) {
			if (mState == State.IDLE) {
				try {
					super.setDataSource(context, uri);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
					throw e;
				}
				setState(State.INITIALIZED);
				setDataSourceOrigin(DataSourceOrigin.URI);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		synchronized(getLock()) {
			if (mState == State.IDLE) {
				try {
					super.setDataSource(context, uri, headers);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
					throw e;
				}
				setState(State.INITIALIZED);
				setDataSourceOrigin(DataSourceOrigin.URI);
			}
		}
 	}
	
	@Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
		synchronized(getLock()) {
			if (mState == State.IDLE) {
				try {
					super.setDataSource(fd);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
					throw e;
				}
				setState(State.INITIALIZED);
				setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
			}
		}
	}
	
	@Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
		synchronized(getLock()) {
			if (mState == State.IDLE) {
				try {
					super.setDataSource(fd, offset, length);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
					throw e;
				}
				setState(State.INITIALIZED);
				setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
			}
		}
	}
	
	@Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		synchronized(getLock()) {
			if (mState == State.IDLE) {
				try {
					super.setDataSource(path);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setDataSource in state: " + mState + " with path: " + path);
					throw e;
				}
				setState(State.INITIALIZED);
				setDataSourceOrigin(DataSourceOrigin.STRING);
			}
		}
	}
	
	@Override
    public void setLooping(boolean looping) {
		synchronized(getLock()) {
			if (!canSetLooping()) {
				JSALogUtil.w("can't set looping in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						setNextMediaPlayer(mNextMediaPlayer, looping, false);
					} else {
						super.setLooping(looping);
					}
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setLooping in state: " + mState);
					throw e;
				}
			}
		}
	}
	
	@Override
    public void setOnCompletionListener(OnCompletionListener listener) { 
		mOnCompletionListener = listener; 
	}  
	
	@Override
	public void setOnErrorListener(OnErrorListener listener) { 
		mOnErrorListener = listener; 
	}
	
	@Override
    public void setOnPreparedListener(OnPreparedListener listener) { 
		mOnPreparedListener = listener; 
	}
	
	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { 
		mOnBufferingUpdateListener = listener; 
	}
	
	@Override
    public void setOnInfoListener(OnInfoListener listener) { 
		mOnInfoListener = listener; 
	}
	
	@Override
    public void setVolume(float leftVolume, float rightVolume) {
		synchronized(getLock()) {
			if (!canSetVolume()) {
				JSALogUtil.w("can't set volume in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				try {
					super.setVolume(leftVolume, rightVolume);
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling setVolume in state: " + mState);
					throw e;
				}
				
			}
		}
	}
	
	/**
	 * Hands start to JSAThreadUtil to run on the UI thread, so the state check happens when start
	 * runs there, not at this call.
	 */
	public void startOnUiThread() {
		JSAThreadUtil.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	start();
	        }
	    });
	}
	
	@Override
	public void start() throws IllegalStateException {
		synchronized(getLock()) {
			if (!canStart()) {
				JSALogUtil.w("can't start in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
				return;
			} else {
				try {
					super.start();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling start in state: " + mState);
					throw e;
				}
				setState(State.STARTED);
			}
		}
		
		internalResetBuffering();
	}
	
	@Override
	public void stop() throws IllegalStateException {
		synchronized(getLock()) {
			if (!canStop()) {
				JSALogUtil.w("can't stop in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
				return;
			} else {
				try {
					super.stop();
				} catch (IllegalStateException e) {
					JSALogUtil.e("error calling stop in state: " + mState);
					throw e;
				}
				setState(State.STOPPED);
			}
		}
		
		internalResetBuffering();
		internalResetBufferPercent();
	}
	
	protected MediaPlayer getNextMediaPlayer() { 
		return mNextMediaPlayer; 
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setNextMediaPlayer(MediaPlayer next) {
		synchronized(getLock()) {
			if (!canSetNextMediaPlayer()) {
				JSALogUtil.w("can't set next media player in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
			} else {
				setNextMediaPlayer(next, isLooping());
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setNextMediaPlayer(@Nullable MediaPlayer next, boolean looping) {
		setNextMediaPlayer(next, looping, true);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setNextMediaPlayer(@Nullable MediaPlayer next, boolean looping, boolean nextOverride) {
		boolean ignoreNext = (next != null && (looping == true) && nextOverride == false);
		boolean ignoreLooping = (next != null && (looping == true) && nextOverride == true);
		
		if (ignoreNext) {
			
			JSALogUtil.w("non-null next media player and looping were requested. next media player now requested null.", JSAStatefulMediaPlayer.class);
		} else if (ignoreLooping) {
			
			JSALogUtil.w("non-null next media player and looping were requested. looping now requested false.", JSAStatefulMediaPlayer.class);
		} 
		
		final MediaPlayer finalNext = (ignoreNext) ? null : next;
		
		// Only ignoreLooping forces false; otherwise the requested flag passes through.
		boolean finalLooping = false;
		if (ignoreLooping) {
			finalLooping = false;
		} else {
			finalLooping = looping;
		}
		
		synchronized(getLock()) {
			try {
				if (!canSetNextMediaPlayer()) {
					JSALogUtil.w("can't set next media player in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
				} else {
					// Skips the platform call when this player is already the current next;
					// clearing an existing next passes null.
					if (finalNext != mNextMediaPlayer) {
						super.setNextMediaPlayer(finalNext);
						mNextMediaPlayer = finalNext;
					}
				}
				
				if (!canSetLooping()) {
					JSALogUtil.w("can't set looping in state: " + mState + ". ignoring.", JSAStatefulMediaPlayer.class);
				} else {
					super.setLooping(finalLooping);
				}
				
			} catch (IllegalStateException e) {
				JSALogUtil.e("error calling setNextMediaPlayer in state: " + mState + " with next: " + next 
						+ ", looping: " + looping + " and next override: " + nextOverride, JSAStatefulMediaPlayer.class);
				throw e;
			}
		}
    }
	
	/**
	 * When this class encounters an error (from the MediaPlayer callback) 
	 * it changes state to Error. If you want to check the state before the 
	 * error, this is how.
	 */
	public State getPriorToErrorState() {
		// Stays set when no client error listener exists; otherwise it is null again once that
		// listener returns.
		return mPriorToErrorState;
	}
	
	private void setPriorToErrorState(State value) {
		mPriorToErrorState = value;
	}
	
	/**
	 * When we receive a buffering update, we check against this value to know if we should 
	 * forward it on to the client app's OnBufferingUpdateListener. Use this method to set the 
	 * percent.
	 * 
	 * Set to a value so that the number of times your OnBufferingUpdateListener is called is 
	 * reduced. Set to 10 and it'll get called when the buffer percent crosses a multiple of 10. 
	 */
	public void setOnBufferingUpdateNotifyPercent(int value) {
		// Used as a divisor for both old and new percents, so it must be non-zero.
		mOnBufferingUpdateNotifyPercent = value;
	}
	
	public int getOnBufferingUpdateNotifyPercent() {
		return mOnBufferingUpdateNotifyPercent;
	}
	
	public boolean isBuffering() {
		return mBuffering;
	}
	
	public int getBufferPercent() {
		return mBufferPercent;
	}
	
	/**
	 * These synchronized methods lock this, the same monitor getLock returns, so their answers
	 * agree with the guarded calls.
	 */
	public synchronized boolean isIdle() { 
		return mState == State.IDLE; 
	}
	
	public synchronized boolean isInitialized() {
		return mState == State.INITIALIZED;
	}
	
	public synchronized boolean isPreparing() { 
		return mState == State.PREPARING; 
	}
	
	public synchronized boolean isPrepared() {
		return mState == State.PREPARED;
	}
	
	public synchronized boolean isStarted() { 
		return mState == State.STARTED; 
	}
	
	public synchronized boolean isPaused() {
		return mState == State.PAUSED;
	}
	
	public synchronized boolean isStopped() { 
		return mState == State.STOPPED; 
	}
	
	public synchronized boolean isPlaybackCompleted() {
		return mState == State.PLAYBACK_COMPLETED;
	}
	
	public synchronized boolean isEnd() { 
		return mState == State.END; 
	}
	
	public synchronized boolean isError() {
		return mState == State.ERROR;
	}
	
	/**
	 * Refused in IDLE, PREPARING, ERROR and END; every other state is allowed.
	 */
	public synchronized boolean canAttachAuxEffect() {
		return !(mState == State.IDLE || 
				 mState == State.PREPARING || 
				 mState == State.ERROR || 
				 mState == State.END);
	}
	
	public synchronized boolean canGetCurrentPosition() {
		return !(mState == State.IDLE || 
				 mState == State.PREPARING || 
				 mState == State.ERROR || 
				 mState == State.END);
	}
	
	public synchronized boolean canGetDuration() {
		return (mState == State.PREPARED || 
				mState == State.STARTED || 
				mState == State.STOPPED || 
				mState == State.PAUSED || 
				mState == State.PLAYBACK_COMPLETED);
	}
	
	public synchronized boolean canGetVideoSize() {
		return (mState == State.PREPARED || 
				mState == State.STARTED || 
				mState == State.STOPPED || 
				mState == State.PAUSED || 
				mState == State.PLAYBACK_COMPLETED);
	}
	
	/**
	 * Refused only in ERROR and END; looping can be set even in IDLE.
	 */
	public synchronized boolean canSetLooping() {
		return !(mState == State.ERROR || 
				 mState == State.END);
	}
	
	public synchronized boolean canPause() {
		return (mState == State.STARTED || 
				mState == State.PAUSED);
	}
	
	public synchronized boolean canPrepare() {
		return (mState == State.INITIALIZED || 
				mState == State.STOPPED);
	}
	
	public synchronized boolean canSeekTo() {
		return (mState == State.PREPARED || 
				mState == State.STARTED || 
				mState == State.PAUSED || 
				mState == State.PLAYBACK_COMPLETED);
	}
	
	public synchronized boolean canSetAudioSessionId() {
		return (mState == State.IDLE);
	}
	
	public synchronized boolean canSetAudioStreamType() {
		return !(mState == State.ERROR || 
				 mState == State.END);
	}
	
	public synchronized boolean canSetVolume() {
		return !(mState == State.ERROR || 
				 mState == State.END);
	}
	
	public synchronized boolean canStart() {
		return (mState == State.PREPARED || 
				mState == State.STARTED || 
				mState == State.PAUSED || 
				mState == State.PLAYBACK_COMPLETED);
	}
	
	public synchronized boolean canStop() {
		return (mState == State.PREPARED || 
				mState == State.STARTED || 
				mState == State.STOPPED || 
				mState == State.PAUSED || 
				mState == State.PLAYBACK_COMPLETED);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public synchronized boolean canSetNextMediaPlayer() {
		return !(mState == State.IDLE || 
				 mState == State.END || 
				 mState == State.PLAYBACK_COMPLETED);
	}
	
	/**
	 * States of the platform player's state machine. The helpers below test a State value with no
	 * player needed, such as the pair given to OnStateChangeListener.
	 */
	public enum State {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED,
		END,
		ERROR;
		
		public boolean isIdle() {
			return (this == State.IDLE);
		}
		
		public boolean isInitialized() {
			return (this == State.INITIALIZED);
		}
		
		public boolean isPreparing() {
			return (this == State.PREPARING);
		}
		
		public boolean isPrepared() {
			return (this == State.PREPARED);
		}
		
		public boolean isStarted() {
			return (this == State.STARTED);
		}
		
		public boolean isPaused() {
			return (this == State.PAUSED);
		}
		
		public boolean isStopped() {
			return (this == State.STOPPED);
		}
		
		public boolean isPlaybackCompleted() {
			return (this == State.PLAYBACK_COMPLETED);
		}
		
		public boolean isEnd() {
			return (this == State.END);
		}
		
		public boolean isError() {
			return (this == State.ERROR);
		}
	}
	
	public boolean getLogStateChange() {
		return mLogStateChange;
	}
	
	public void setLogStateChange(boolean value) {
		mLogStateChange = value;
	}
	
	/**
	 * Logs only when logging is on. The line holds toString, the current state and the identity
	 * hash, so lines from several players can be told apart.
	 */
	protected void logState() {
		if (mLogStateChange) {
			JSALogUtil.v(this + " " + mState.toString() + " - " + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
		}
	}
	
	protected void logError(int what, int extra) {
		if (mLogStateChange) {
			JSALogUtil.v(this + " error " + what + " " + extra + " - " + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
		}
	}
	
	protected void logInfo(String info) {
		if (mLogStateChange) {
			JSALogUtil.v(this + " " + info + " - " + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
		}
	}
	
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}
	
	public void setOnBufferingChangeListener(OnBufferingChangeListener listener) {
		mOnBufferingChangeListener = listener;
	}
	
	public void setOnLoopingCompletionListener(OnLoopingCompletionListener listener) {
		mOnLoopingCompletionListener = listener;
	}
	
	/**
	 * Kind of setDataSource overload last accepted: both Uri overloads give URI, both descriptor
	 * overloads give FILE_DESCRIPTOR, and the path overload gives STRING.
	 */
	public enum DataSourceOrigin {
		URI,
		FILE_DESCRIPTOR,
		STRING
	}
	
	/**
	 * Delivered by a task posted to the callback handler, after the state has already changed.
	 */
	public static interface OnStateChangeListener {
		void onStateChange(JSAStatefulMediaPlayer statefulMediaPlayer, State oldState, State newState);
	}
	
	/**
	 * Fired when the flag actually flips, from the platform info callback, or posted with false
	 * when a player call clears buffering.
	 */
	public static interface OnBufferingChangeListener {
		void onBufferingChange(MediaPlayer mp, boolean buffering);
	}
	
	/**
	 * Called instead of OnCompletionListener when a completion arrives while looping is on.
	 */
	public static interface OnLoopingCompletionListener {
		void onLoopingCompletion(MediaPlayer mp);
	}
	
	/**
	 * Does nothing after END. While looping, the state is left as is and the looping-completion
	 * listener is called. Otherwise the state becomes PLAYBACK_COMPLETED unless it is ERROR, and
	 * the client completion listener is called. Listeners run outside the lock.
	 */
	private class InternalOnCompletionListener implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			boolean callListener = false;
			synchronized(JSAStatefulMediaPlayer.this.getLock()) {
				if (mState == State.END) {
		            return;
				}
	            
				callListener = !JSAStatefulMediaPlayer.this.isLooping();
				if (callListener && mState != State.ERROR) {
					setState(State.PLAYBACK_COMPLETED);
				}
			}
			
            if (callListener) {
	            OnCompletionListener listener = mOnCompletionListener;
	            if (listener != null) {
	            	listener.onCompletion(mp);
	            }
            } else {
            	OnLoopingCompletionListener listener = mOnLoopingCompletionListener;
            	if (listener != null) {
	            	listener.onLoopingCompletion(mp);
	            }
            }
		}
		
	}
	
	/**
	 * After END the error is reported as handled and no listener runs. Otherwise the prior state
	 * is saved and the state set to ERROR before the client listener runs, so that listener can
	 * read both. With no client listener it returns false, after which MediaPlayer calls the
	 * completion callback. That callback then finds ERROR, changes no state, and still calls the
	 * client completion listener.
	 */
	private class InternalOnErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			synchronized(getLock()) {
				if (mState == State.END) {
					return true;
				}
				setPriorToErrorState(mState);
				setState(State.ERROR);
			}
			
			boolean result;
			OnErrorListener listener = mOnErrorListener;
			if (listener == null) {
				result = false;
			} else {
				result = listener.onError(mp, what, extra);
				// The prior state is cleared only after a client listener has seen it, and
				// logError runs only on this path.
				setPriorToErrorState(null);
				logError(what, extra);
			}
			
			return result;
		}
		
	}
	
	/**
	 * Ignores a prepared callback unless PREPARING, for example when reset has moved the state to
	 * IDLE during an async prepare.
	 */
	private class InternalOnPreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			synchronized(getLock()) {
				boolean isPreparing = mState.equals(State.PREPARING);
				if (!isPreparing) {
					return;
				}
				
	            setState(State.PREPARED);
			}
			
            OnPreparedListener listener = mOnPreparedListener;
            if (listener != null) {
            	listener.onPrepared(mp);
            }
		}
		
	}
	
	private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			boolean sendUpdate = false;
			
			synchronized(getLock()) {
				// Integer division groups percents into steps. With a step of 10, 37 and 42 fall
				// in groups 3 and 4, so 42 is sent, while moving within 41 to 49 stays in group 4
				// and sends nothing. A repeated percent is never sent.
				int oldUpdatePercent = mBufferPercent / mOnBufferingUpdateNotifyPercent;
				int newUpdatePercent = percent / mOnBufferingUpdateNotifyPercent;
				
				sendUpdate = oldUpdatePercent != newUpdatePercent;
				
				// Stored even when not forwarded, so the next comparison uses the latest value.
				mBufferPercent = percent;
			}
			
			OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
			if (sendUpdate && listener != null) {
				listener.onBufferingUpdate(mp, percent);
			}
		}
		
	}
	
	/**
	 * BUFFERING_START and BUFFERING_END set the buffering flag, and the change listener fires only
	 * when the flag flips; two STARTs in a row notify once. Every info event then goes to the
	 * client info listener, and false is returned when there is none. These calls run directly on
	 * the platform callback thread, not through the callback handler.
	 */
	private class InternalOnInfoListener implements OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			boolean result = true;
			
			boolean changeBuffering = false;
			boolean buffering = false;
			synchronized(getLock()) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					changeBuffering = !mBuffering;
					
					mBuffering = true;
					buffering = true;
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					changeBuffering = mBuffering;
					
					mBuffering = false;
					buffering = false;
				}
			}
			
			OnBufferingChangeListener onBufferingChangeListener = mOnBufferingChangeListener;
			
			if (changeBuffering && onBufferingChangeListener != null) {
				onBufferingChangeListener.onBufferingChange(JSAStatefulMediaPlayer.this, buffering);
			};
			
			OnInfoListener listener = mOnInfoListener;
			if (listener == null) {
				result = false;
			} else {
				result = listener.onInfo(mp, what, extra);
			}
			
			return result;
		}
		
	}
	
	/**
	 * Only when buffering was on: clears the flag, then sends a false buffering change through the
	 * callback handler.
	 */
	private void internalResetBuffering() {
		synchronized(getLock()) {
			if (!mBuffering) {
				return;
			}
			
			mBuffering = false;
		}
		
		runOnCallbackHandler(new Runnable() {

			@Override
			public void run() {
				OnBufferingChangeListener onBufferingChangeListener = mOnBufferingChangeListener;
				if (onBufferingChangeListener != null) {
					onBufferingChangeListener.onBufferingChange(JSAStatefulMediaPlayer.this, false);
				}
			}
			
		});
	}
	
	/**
	 * Zeroes the percent and sends a 0 update directly, without the notify-percent step check;
	 * nothing is sent when the percent is already 0.
	 */
	private void internalResetBufferPercent() {
		synchronized(getLock()) {
			if (mBufferPercent == 0) {
				return;
			}
			
			mBufferPercent = 0;
		}
		
		runOnCallbackHandler(new Runnable() {

			@Override
			public void run() {
				OnBufferingUpdateListener onBufferingUpdateListener = mOnBufferingUpdateListener;
				if (onBufferingUpdateListener != null) {
					onBufferingUpdateListener.onBufferingUpdate(JSAStatefulMediaPlayer.this, 0);
				}
			}
			
		});
	}
	
	public Object getOnPreparedData() {
		return mOnPreparedData;
	}
	
	private void runOnCallbackHandler(Runnable runnable) {
		//	Run directly only when already on the callback handler's looper and 
		//	not holding this object's lock; otherwise post, so that a callback 
		//	that locks a shared object can't deadlock with the caller.
		boolean iOwnObjectLock = Thread.holdsLock(getLock());
		// setState calls this while holding the lock, so state-change notices are always posted.
		// The buffering resets usually call it after releasing the lock and then may run inline.
		boolean shouldRunOnHandler = (mCallbackHandler.getLooper() != Looper.myLooper() || iOwnObjectLock);
		if (shouldRunOnHandler) {
			mCallbackHandler.post(runnable);
		} else {
			runnable.run();
		}
	}
}
