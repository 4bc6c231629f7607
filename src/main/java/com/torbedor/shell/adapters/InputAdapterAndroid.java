/*
 * Connects native text-entry requests to a single Android EditText that the shell supplies. The
 * public calls change no views themselves: each one posts a Message to UIHandler, and
 * handleMessage applies it to the current InputSession only when the tag or listener token
 * matches. An InputSession sets up the shared edit view and acts as its listeners. It reports each
 * text change and the final text back through the two native callbacks. Only one session is
 * current at a time, and starting a new one finishes the previous one with REASON_RESTART.
 */
package com.torbedor.shell.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.shell.ShellContext;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.shell.view.SPBEditText;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

public class InputAdapterAndroid extends InputAdapter {
	
	static final Logger logger = Loggers.getLogger("InputAdapterAndroid");
	
	/**
	 * Parent container and edit view are fetched from the shell's input support on each start and
	 * nulled by clearState, so they are only valid while a session is current.
	 */
	private FrameLayout editParent;
	private SPBEditText editTextView;
	
	/**
	 * Created in onStartInUIThread; every public input call below dereferences it, so that method
	 * must run before any of them.
	 */
	private UIHandler uiHandler;
	
	/**
	 * Reason codes passed to onInputComplete to say why editing ended: cancel, the configured IME
	 * action, focus loss, back key, or a new session replacing this one.
	 */
	static final int REASON_NOREASON = 0;
	static final int REASON_DONE = 1;
	static final int REASON_LOSTFOCUS = 2;
	static final int REASON_BACK = 3;
	static final int REASON_RESTART = 4;
	
	Context context;
	/**
	 * Set in onStart and passed unchanged as the first argument of both native callbacks.
	 */
	int adapterToken;
	
	
	// focus policy
	static final int FOCUS_POLICY_SELECTTEXT = 0;
	/**
	 * Applied in onFocusChange each time the view gains focus; any other value leaves the
	 * selection as setText left it.
	 */
	static final int FOCUS_POLICY_CURSORONSTART = 1;
	static final int FOCUS_POLICY_CURSORONEND = 2;
	
	public InputAdapterAndroid(AdaptersHolder adaptersHolder) {
		super(adaptersHolder);
	}
	
	/**
	 * Keeps the context for the input-method service lookups in start and finishEditing.
	 */
	@Override
	protected void onCreate( Context context, NativeCallbacks nativeCallbacks ) {
		this.context = context;
	}
	
	@Override
	protected void onStart( int adapterToken ) {
		logger.d("onStart: adapterToken=0x" + Integer.toHexString(adapterToken) );
		this.adapterToken = adapterToken;
	}
	
	@Override
	protected void onStartInUIThread() {
		logger.d("onStartInUIThread");
		
		uiHandler = new UIHandler();
	}
	
	@Override
	public void startInput(int listenerToken, int tag, Rect bounds, String text, int fontColor, int fontSize, int focusPolicy, int imeAction, int inputType, int align) {
		logger.d("startInput: thread["+Thread.currentThread().getName()+":"+Thread.currentThread().getId()+"]" + " listenerToken=0x" + Integer.toHexString(listenerToken )+" tag="+tag+" bounds="+bounds+" text=\""+text+"\" size="+fontSize + " inputType=0x" + Integer.toHexString(inputType));
		// Only packages the arguments; the session touches no view until handleMessage calls its
		// start on the handler's thread.
		uiHandler.postStartInput(new InputSession(listenerToken, tag, bounds, text, fontColor, fontSize, focusPolicy, imeAction, inputType, align));
	}

	@Override
	public void setInputRect(int tag, Rect bounds) {
		logger.d("setInputRect: tag="+tag+" bounds="+bounds);
		uiHandler.postSetRect(tag,bounds);
	}
	
	@Override
	public void cancelInput(int listenerToken) {
		logger.d("cancelInput");
		// Drops every pending message, including a start, scroll, rect or filter request not yet
		// handled, so none of them runs after this cancel.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler.postCancelInput(listenerToken);
	}
	
	@Override
	public void scrollInputBy(int tag, int dx, int dy) {
		logger.d("scrollInputBy: tag="+tag+" dx="+dx+" dy="+dy);
		uiHandler.postScrollBy(tag, dx, dy);
	}
	
	@Override
	public void scrollInputTo(int tag, int x, int y) {
		logger.d("scrollInputTo: tag="+tag+" x="+x+" y="+y);
		uiHandler.postScrollTo(tag, x, y);
	}
	
	@Override
	public void setLengthFilter(int tag, int maxLength) {
		logger.d("setLengthFilter: "+maxLength+" tag: " + tag);
		uiHandler.postSetLengthFilter(tag, maxLength);
	}
	
	/**
	 * The session that handleMessage routes matching requests to; set in InputSession.start and
	 * nulled by clearState.
	 */
	private InputSession currentInputSession;
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that ran onStartInUIThread, and every view change happens on that thread.
	 */
	class UIHandler extends Handler {
		static final int MSG_START_INPUT = 1;
		static final int MSG_SCROLL_BY = 2;
		static final int MSG_SCROLL_TO = 3;
		static final int MSG_CANCEL_INPUT = 4;
		static final int MSG_SET_RECT = 5;
		static final int MSG_SET_LENGTH_FILTER = 6;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_START_INPUT: {
					logger.d("HANDLE start input");
					InputSession inputSession = (InputSession)msg.obj;
					inputSession.start();
				} break;
				
				case MSG_SCROLL_BY: {
					logger.d("HANDLE scroll by");
					// Scroll messages carry the offsets in arg1/arg2 and the boxed tag in obj; a
					// request for a tag other than the current session's is ignored.
					int tag = (Integer) msg.obj;
					if( currentInputSession!=null && currentInputSession.tag==tag ) {
						editParent.scrollBy(msg.arg1, msg.arg2);
					}
				} break;

				case MSG_SCROLL_TO: {
					logger.d("HANDLE scroll to");
					int tag = (Integer) msg.obj;
					if( currentInputSession!=null && currentInputSession.tag==tag ) {
						editParent.scrollTo(msg.arg1, msg.arg2);
					}
				} break;

				case MSG_CANCEL_INPUT: {
					logger.d("HANDLE cancel input");
					// Cancel matches on listener token, not tag; a token mismatch leaves the
					// current session editing.
					int listenerToken = msg.arg1;
					if( currentInputSession!=null && currentInputSession.listenerToken==listenerToken ) {
						currentInputSession.cancel();
						currentInputSession = null;
					}
				} break;

				case MSG_SET_RECT: {
					logger.d("HANDLE set rect");
					final int tag = msg.arg1;
					Rect bounds = (Rect)msg.obj;
					if( currentInputSession!=null && currentInputSession.tag==tag ) {
						currentInputSession.setInputRect(bounds);
					}
				} break;
				
				case MSG_SET_LENGTH_FILTER: {
					final int tag = msg.arg1;
					logger.d("HANDLE set length filter (" + currentInputSession  + ") tag: " + tag);
					int maxLength = msg.arg2;
					if( currentInputSession != null && currentInputSession.tag==tag ) {
						currentInputSession.setLengthFilter(maxLength);
					}
				} break;
			}
		}
		
		void postStartInput(InputSession inputSession) {
			logger.d("POST start input");
			sendMessage( Message.obtain( this, MSG_START_INPUT, inputSession) );
		}
		
		void postScrollBy(int tag, int dx, int dy) {
			logger.d("POST scroll by");
			sendMessage( Message.obtain( this, MSG_SCROLL_BY, dx, dy, Integer.valueOf(tag)) );
		}
		
		void postScrollTo(int tag, int x, int y) {
			logger.d("POST scroll to");
			sendMessage( Message.obtain( this, MSG_SCROLL_TO, x, y, Integer.valueOf(tag)) );
		}
		
		void postCancelInput(int listenerToken) {
			logger.d("POST cancel input");
			sendMessage( Message.obtain( this, MSG_CANCEL_INPUT, listenerToken, 0, null) );
		}

		void postSetRect(int tag, Rect bounds) {
			logger.d("POST set rect");
			sendMessage( Message.obtain( this, MSG_SET_RECT, tag, 0, bounds) );
		}
		
		void postSetLengthFilter(int tag, int maxLength) {
			logger.d("POST set length");
			// Uses the two-int obtain form, so obj stays null and the tag travels in arg1.
			sendMessage( Message.obtain( this, MSG_SET_LENGTH_FILTER, tag, maxLength) );
		}
	}
	
	/**
	 * One editing request: its settings are fixed at construction, and while it is current it
	 * serves as every listener on the shared edit view.
	 */
	class InputSession implements TextView.OnEditorActionListener, TextWatcher, OnKeyListener, OnFocusChangeListener, SPBEditText.OnBackKeyListener {
		private int listenerToken;
		private final Rect bounds;
		private final int tag;
		private final String text;
		private final int fontColor;
		private final int fontSize;
		private final int focusPolicy;
		private final int imeAction;
		private final int inputType;
		private final int align;
		/**
		 * Zero means no length limit; set by setLengthFilter and applied again whenever the view
		 * gains focus.
		 */
		private int maxLength = 0;
		
		InputSession(int listenerToken, int tag, Rect bounds, String text, int fontColor, int fontSize, int focusPolicy, int imeAction, int inputType, int align) {
			logger.d("InputSession::InputSession tag: " + tag);
			this.listenerToken = listenerToken;
			this.tag = tag;
			this.bounds = bounds;
			this.text = text;
			this.fontColor = fontColor;
			this.fontSize = fontSize;
			this.focusPolicy = focusPolicy;
			this.imeAction = imeAction;
			// A zero input type falls back to plain text, and a zero alignment to left and
			// vertically centred.
			this.inputType = inputType==0 ? InputType.TYPE_CLASS_TEXT : inputType;
			this.align = align==0 ? Gravity.LEFT|Gravity.CENTER_VERTICAL : align;
		}
		
		void start() {
			logger.d("InputSession::start");

			// The replaced session reports its text with REASON_RESTART but leaves the keyboard
			// and view shown, since this session reuses them; its clearState nulls the shared
			// views, which are fetched again below.
			if(currentInputSession != null) {
				currentInputSession.finishEditing(false, true, REASON_RESTART);
			}

			final IInputAdapterSupport inputSupport = ShellContext.getInstance().getInputSupport();
			
			if (inputSupport != null) {
				editTextView = inputSupport.getInputAdapterEditText();
				editParent = inputSupport.getInputAdapterEditParent();
			}

			// Without the shell's views this session never becomes current, so later tag-matched
			// requests for it are ignored.
			if (editTextView == null || editParent == null) {
				clearState();
			} else {
				currentInputSession = this;
				editTextView.setVisibility(View.VISIBLE);
				// The text is set before the TextWatcher is added, so the initial text does not
				// trigger onInputChanged. An earlier session's length filter is dropped first, since
				// setText applies the view's filters.
				editTextView.setFilters(new InputFilter[]{});
				editTextView.setText(text);
				editTextView.setTextColor(fontColor);
				editTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				editTextView.setInputType(inputType);
				editTextView.setGravity(align);
				editTextView.setCursorVisible(true);
				editTextView.setImeOptions(imeAction);
				editTextView.setOnEditorActionListener(InputSession.this);
				editTextView.addTextChangedListener(InputSession.this);
				editTextView.setOnKeyListener(InputSession.this);
				editTextView.setOnFocusChangeListener(InputSession.this);
				editTextView.setOnBackKeyListener(InputSession.this);
				// Clears any scroll left by scrollInputBy or scrollInputTo in an earlier session.
				editParent.scrollTo(0, 0);
				setInputRect(bounds);

				editTextView.setIncludeFontPadding(false);
				// Gaining focus runs onFocusChange, which applies the focus policy and length
				// filter, so the listeners must be attached first. A view that kept its focus from
				// the previous session gains none, so onFocusChange is run here for it.
				boolean hadFocus = editTextView.isFocused();
				editTextView.requestFocus();
				if (hadFocus) {
					onFocusChange(editTextView, true);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.showSoftInput(editTextView, 0);
				}
			}
		}
		
		/**
		 * Closes without notifying native code, then zeroes the listener token.
		 */
		void cancel() {
			logger.d( "cancel" );
			finishEditing( true, false, REASON_NOREASON );
			listenerToken = 0;
		}
		
		void clearState() {
			currentInputSession = null;
			editTextView = null;
			editParent = null;
		}
		
		/**
		 * doClose hides the keyboard and the view; doNotify sends the current text with the
		 * reason. Listeners are detached before the view is hidden, because setting it GONE can
		 * drop focus and would otherwise re-enter this method through onFocusChange. The text is
		 * read before clearState nulls the view.
		 */
		void finishEditing( boolean doClose, boolean doNotify, int reason ) {
			logger.d("finishEditing >>> doClose="+doClose+" doNotify="+doNotify+" reason="+reason);
			
			InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if( doClose && inputMethodManager != null ) {
				inputMethodManager.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
			}
			
			editTextView.setOnEditorActionListener(null);
			editTextView.removeTextChangedListener(this);
			editTextView.setOnKeyListener(null);
			editTextView.setOnFocusChangeListener(null);
			editTextView.setOnBackKeyListener( null );
			if( doClose ) {
				editTextView.setVisibility( View.GONE );
			}
			
			if( doNotify ) {
				onInputComplete(adapterToken, listenerToken, tag, editTextView.getText().toString(), reason);
			}
			
			clearState();
			
			logger.d("finishEditing <<<");
		}
		
		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
			logger.d( "onEditorAction: actionId=" + actionId + " eventAction=" + (event==null ? "null":event.getAction()) + " keyCode=" + (event==null ? "null":event.getKeyCode()) );
			// Only the IME action this session was configured with ends editing; returning false
			// still lets the view run its default action handling.
			if( actionId==imeAction ) {
				finishEditing( true, true, REASON_DONE );
			}
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean focus) {
			logger.d( "onFocusChange: focus=" + focus );
			if( !focus ) {
				// Losing focus ends editing and reports the text with REASON_LOSTFOCUS.
				finishEditing( true, true, REASON_LOSTFOCUS );
			} else {
				EditText et = (EditText) v;
				if( focusPolicy == FOCUS_POLICY_SELECTTEXT ) {
					et.selectAll();
				} else if( focusPolicy == FOCUS_POLICY_CURSORONSTART ) {
					et.setSelection( 0 );
				} else if( focusPolicy == FOCUS_POLICY_CURSORONEND ) {
					// Example: with text "abc", CURSORONEND places the cursor at index 3.
					et.setSelection( et.getText().length() );
				}
				if(maxLength > 0) {
					logger.d("setFilter: " + maxLength);
					editTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
				} else {
					editTextView.setFilters(new InputFilter[]{});
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Sends the whole current text, not the changed range, on every edit.
			String text = s.toString();
			logger.d( "afterTextChanged: " + text );
			onInputChanged(adapterToken, listenerToken, tag, text);
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			logger.d( "onKey: keyCode=" + keyCode + " eventAction=" + event.getAction() );
			// Only logs; returning false leaves the key to the view's normal handling.
			return false;
		}

		@Override
		public void onBackKey() {
			logger.d( "onBackKey" );
			finishEditing( true, true, REASON_BACK );
		}
		
		void setInputRect(Rect bounds) {
			// Places the view by top-left margins inside the FrameLayout: bounds (10,20)-(110,60)
			// give a 100x40 view offset 10 right and 20 down.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( bounds.width(), bounds.height() );
			lp.leftMargin = bounds.left;
			lp.topMargin = bounds.top;
			lp.gravity = Gravity.TOP|Gravity.LEFT;
			editTextView.setLayoutParams(lp);
			// Also fixes the text view's own height to the bounds height.
			editTextView.setHeight(bounds.height());
		}

		void setLengthFilter(int maxLength) {
			logger.d("setLengthFilter");
			this.maxLength = maxLength;
			// A maxLength of 8 installs LengthFilter(8), which keeps the text to at most 8
			// characters; zero or a negative value removes every filter.
			if(maxLength > 0) {
				editTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			} else {
				editTextView.setFilters(new InputFilter[]{});
			}
		}
	}
	
	/**
	 * Implemented in native code; both take the adapter token from onStart and the session's
	 * listener token and tag.
	 */
	static native void onInputComplete( int adapterToken, int listenerToken, int tag, String newInputData, int reason );
	static native void onInputChanged( int adapterToken, int listenerToken, int tag, String newInputData );
}
