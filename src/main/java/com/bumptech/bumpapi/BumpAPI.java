/*
 * Runs the Bump connection popup as an Activity and hands the outcome back to its caller as an
 * activity result. onCreate starts BumpAPIImpl.init on a background thread and joins it before
 * applying the intent's user name, API key and action message. Status and toast changes are posted
 * as Message codes to a Handler, and every message waits for that init thread before it runs. Each
 * status method swaps the single child of content_layout and resets the hand, icon and spinner
 * views. stateMachineFinished builds the result Intent, releases the implementation and finishes
 * the Activity.
 */
package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BumpAPI extends Activity implements StateMachineFinishListener, BumpUIListener
{
	/**
	 * Extras read from the launching intent in onCreate are EXTRA_USER_NAME, EXTRA_API_KEY and
	 * EXTRA_ACTION_MSG. Extras written to the result intent in stateMachineFinished are
	 * EXTRA_CONNECTION and EXTRA_REASON.
	 */
	public static final String EXTRA_ACTION_MSG  = "EXTRA_ACTION_MSG";
	public static final String EXTRA_API_KEY	 = "EXTRA_API_KEY";
	public static final String EXTRA_CONNECTION  = "EXTRA_CONNECTION";
	public static final String EXTRA_REASON		 = "EXTRA_REASON";
	public static final String EXTRA_USER_NAME   = "EXTRA_USER_NAME";

	/**
	 * Codes that handler switches on through msg.what, so each value must stay distinct.
	 * MESSAGE_WARNING is also passed to BumpAPIImpl's constructor.
	 */
	public static final int MESSAGE_WARMING = 1;
	public static final int MESSAGE_IDLE = 2;
	public static final int MESSAGE_WAITING = 3;
	public static final int MESSAGE_CONNECTING = 4;
	public static final int MESSAGE_CONFIRM = 5;
	public static final int MESSAGE_MAILBOX = 6;
	public static final int MESSAGE_TOAST = 7;
	public static final int MESSAGE_WARNING = 8;
	public static final int MESSAGE_HIDE_TOAST = 9;

	/**
	 * Request code for EditTextActivity, matched again in onActivityResult.
	 */
	private static final int REQUEST_EDIT_USER = 1;

	private String mUserName;
	private String mAPIKey;
	private BumpAPIImpl APIImpl;

	private View confirmView;
	private TextView startUserName;
	private TextView startPrompt;
	private View startView;
	private View bumpIcon;
	private View bumpSignalIcon;
	private ImageView bumpLeftHand;
	private ImageView bumpRightHand;
	private ProgressBar progressSpinner;
	private TextView statusText;
	private ViewGroup contentLayout;
	/**
	 * Joined in onCreate, in every handled message and in releaseResources, so none of those touch
	 * APIImpl before init() returns.
	 */
	private Thread initThread;
	public Resources resources;
	/**
	 * Lets onHideToast play the slide-up animation at most once for each shown toast.
	 */
	private boolean isToastVisible;
	/**
	 * Created lazily on the first warning and reused for later ones.
	 */
	private TextView lblWarning;

	
	/**
	 * Plays two animation sets together and replays them one second after set B ends. It keeps
	 * doing so until view B is given a different animation.
	 */
	private static class AnimationLooper implements Animation.AnimationListener
	{
		private View animViewA;
		private AnimationSet animSetA;
		private View animViewB;
		private AnimationSet animSetB;
		
		public AnimationLooper(View viewA, AnimationSet setA, View viewB, AnimationSet setB)
		{
			this.animViewA = viewA;
			this.animSetA = setA;

			this.animViewB = viewB;
			this.animSetB = setB;
			
			// Only set B reports its end, so B alone decides when both views restart, and they
			// restart in step.
			this.animSetB.setAnimationListener(this);
		}

		public void start()
		{
			animViewA.startAnimation(animSetA);
			animViewB.startAnimation(animSetB);
		}
		
		public void onAnimationEnd(Animation animation)
		{
			// The onStatus methods call setAnimation(null) on the hands, and onStatusIdle installs
			// new sets. Either change makes this comparison fail, which ends this looper.
			if (animViewB.getAnimation() == animSetB)
			{
				// The restart is posted on view B with a 1000 ms pause, so it runs on that view's
				// thread.
				animViewB.postDelayed( new Runnable() {
					public void run()
					{
						animViewA.startAnimation(animSetA);
						animViewB.startAnimation(animSetB);
					}
				}, 1000);
			}
			else
			{
				// If getAnimation() != animSetB the animation was replaced, so
				// don't repeat it, and drop the listener reference
				animSetB.setAnimationListener(null);
			}
		}

		public void onAnimationRepeat(Animation animation)
		{ }

		public void onAnimationStart(Animation animation)
		{ }
		
	}
	
    @Override
    public void onCreate(Bundle icicle)
    {
		super.onCreate(icicle);

		// The implementation and its init thread are created only when APIImpl is still null on
		// this instance.
		if (APIImpl == null)
		{
			// The Activity is passed as its own listeners, together with the UI handler and the
			// warning code the implementation should use.
			APIImpl = new BumpAPIImpl(this, this, this, handler, MESSAGE_WARNING);
			initThread = new Thread()
			{
				public void run()
				{
					APIImpl.init();
				}
			};
			initThread.start();
		}

        // The content view must be set before any findViewById call below.
        setContentView(BumpResources.layout.bump_api_popup);
        
		findViewById(BumpResources.id.bump_logo).setOnClickListener(onClickListener);
		findViewById(BumpResources.id.close_window).setOnClickListener(onClickListener);
		
		isToastVisible = false;
		
		// Initialize places in the UI we might need to update
		statusText = (TextView)findViewById(BumpResources.id.status);
		progressSpinner = (ProgressBar)findViewById(BumpResources.id.progress);
		bumpRightHand = (ImageView)findViewById(BumpResources.id.bump_hand_right);
		bumpLeftHand = (ImageView)findViewById(BumpResources.id.bump_hand_left);
		bumpSignalIcon = findViewById(BumpResources.id.bump_signal);
		bumpIcon = findViewById(BumpResources.id.bump_icon);
		contentLayout = (ViewGroup) findViewById(BumpResources.id.content_layout);
		
		// Pre-inflate both top-level Views that can be inserted into content_layout
		LayoutInflater inflater = getLayoutInflater();
		
		// The start and confirm views are inflated once with no parent and kept in fields, so
		// later status changes reuse them. Each reuse calls removeAllViews before addView, which
		// keeps a view from being added while it still has a parent.
		startView = inflater.inflate(BumpResources.layout.bump_start_view, null);
		startView.findViewById(BumpResources.id.start_edit_name).setOnClickListener(onClickListener);
		startPrompt = (TextView)startView.findViewById(BumpResources.id.start_prompt);
		startUserName = (TextView)startView.findViewById(BumpResources.id.start_user_name);
		
		confirmView = inflater.inflate(BumpResources.layout.bump_confirm_view, null);
		confirmView.findViewById(BumpResources.id.yes_button).setOnClickListener(onClickListener);
		confirmView.findViewById(BumpResources.id.no_button).setOnClickListener(onClickListener);

		// Must be assigned before setActionMessage and any handled message, because they read
		// resource strings through it.
		resources = getResources();
		
		Intent intent = getIntent();

        // Wait for the init thread before applying the intent settings
		try
		{
			// Blocks the UI thread until init() finishes, so setName and setAPIKey reach an
			// initialized implementation. An interrupt is swallowed and execution continues.
			initThread.join();
		}
		catch (InterruptedException e) { }
		
        // A missing extra leaves the name and key unset. A missing action message falls back to a
        // default string.
        setUserName(intent.getStringExtra(BumpAPI.EXTRA_USER_NAME));
        setAPIKey(intent.getStringExtra(BumpAPI.EXTRA_API_KEY));
        setActionMessage(intent.getStringExtra(BumpAPI.EXTRA_ACTION_MSG));
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		
		APIImpl.onResume();
    }
    
    @Override
    public void onPause()
    {
    	// The implementation is paused before super.onPause, the reverse of the order used in
    	// onResume.
    	APIImpl.onPause();
    	
		super.onPause();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }

	/**
     * Handle Back button like pressing close button
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // Back is consumed and treated exactly like the close button, so it also sets a cancel
        // result.
        case KeyEvent.KEYCODE_BACK:
            onCloseButton(null);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
	public void onShowWarning(String text)
	{
		// On the first warning, a bold red centered label is added to api_popup below
		// content_layout. Later calls only replace its text.
		if (lblWarning == null)
		{
			lblWarning = new TextView(this);
			lblWarning.setTextColor(ColorStateList.valueOf(0xFFFF0000));
			lblWarning.setTypeface(Typeface.DEFAULT_BOLD);
			lblWarning.setGravity(Gravity.CENTER_HORIZONTAL);
			
			RelativeLayout popup = (RelativeLayout) findViewById(BumpResources.id.api_popup);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, BumpResources.id.content_layout);
			
			popup.addView(lblWarning, params);
			
		}
		lblWarning.setText(text);
	}
    
    /**
     * Created in a field initializer on the thread that constructs the Activity, so handleMessage
     * runs there and may change views. The obj of each message is cast to String.
     */
    private final Handler handler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
	    	// Before allowing any messages through, wait for the init code to complete
			try
			{
				// Once the init thread has ended, join returns at once, so this only delays
				// messages that arrive during startup.
				initThread.join();
			}
			catch (InterruptedException e) {}
			
    		switch (msg.what)
    		{
    		case MESSAGE_CONFIRM:
    			onStatusConfirm((String)msg.obj);
    			break;
	    	case MESSAGE_CONNECTING:
	    		onStatusConnecting();
	    		break;
	    	case MESSAGE_IDLE:
	    		onStatusIdle();
	    		break;
    		case MESSAGE_MAILBOX:
    			onStatusMailbox((String)msg.obj);
    			break;
	    	case MESSAGE_WARNING:
	    		onShowWarning((String)msg.obj);
	    		break;
	    	case MESSAGE_WARMING:
	    		onStatusWarming();
	    		break;
	    	case MESSAGE_WAITING:
	    		onStatusWaiting((String)msg.obj);
	    		break;
	    	case MESSAGE_TOAST:
	    		onShowToast((String)msg.obj);
	    		break;
	    	case MESSAGE_HIDE_TOAST:
	    		onHideToast();
	    		break;
    		}
    	}
    };

    /**
     * Perform cleanup operations
     */
    public void releaseResources()
    {
		try
		{
			// Waits for init so that release() cannot overlap with init().
			initThread.join();
		}
		catch (InterruptedException e) {}

    	APIImpl.release();
    }
    
    /**
     * Handle clicking the Close button
     */
    private void onCloseButton(View v)
    {
		// The failure reason depends on network state. If networkAvailable() is false, the caller
		// gets FAIL_NETWORK_UNAVAILABLE. Otherwise it gets FAIL_USER_CANCELED.
		if (APIImpl.networkAvailable())
		{
			// Fail because the user canceled the process
			stateMachineFinished(BumpConnectFailedReason.FAIL_USER_CANCELED);
		}
		else
		{
			// Fail because the network was unavailable
			stateMachineFinished(BumpConnectFailedReason.FAIL_NETWORK_UNAVAILABLE);
		}
    }
    
    /**
     * Handle clicking the Edit button
     */
    private void onEditButton(View view)
	{
		// Prefills the editor with the current name. The edited value comes back through
		// onActivityResult under REQUEST_EDIT_USER.
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra(EditTextActivity.EXTRA_DEFAULT, mUserName);
		intent.putExtra(EditTextActivity.EXTRA_PROMPT, resources.getString(BumpResources.string.bump_edit_name));
		startActivityForResult(intent, REQUEST_EDIT_USER);
	}

    /**
     * Handle clicking on the bump logo
     */
    private void onBumpButton(View view)
    {
		// fakeBump is called only when the android_id setting is null or equals this fixed string.
		// On any other device, tapping the logo does nothing.
		if (Settings.System.getString(getContentResolver(), "android_id") == null ||
			Settings.System.getString(getContentResolver(), "android_id").equals("9774d56d682e549c"))
		{
	    	APIImpl.fakeBump();
		}
    }
    
    public void stateMachineFinished(BumpConnectFailedReason status)
	{
		Intent intent = new Intent();
		
		// FAIL_NONE yields RESULT_OK carrying the connection. Any other reason yields
		// RESULT_CANCELED carrying that reason.
		switch(status)
		{
		case FAIL_NONE:
			intent.putExtra(EXTRA_CONNECTION, APIImpl.getBumpConnection());
			setResult(Activity.RESULT_OK, intent);
			break;
		default:
			intent.putExtra(EXTRA_REASON, status);
			setResult(Activity.RESULT_CANCELED, intent);
			break;
		}
		
		// The implementation is released before finish().
		releaseResources();
		
		finish();
	}
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_EDIT_USER:
			// The returned data is read only on RESULT_OK. A cancelled edit keeps the old name.
			if (resultCode == RESULT_OK)
			{
				setUserName(data.getStringExtra(EditTextActivity.EXTRA_RESULT));
			}
			break;
		}
	}
	
	/**
	 * Set the internal user name variable and sync with the UI
	 */
	private void setUserName(String userName)
	{
		// A null name returns early, leaving the previous name, label and implementation
		// unchanged.
		if (userName == null) return;
		mUserName = userName;
		startUserName.setText(userName);
		APIImpl.setName(mUserName);
	}
	
	/**
	 * Set the internal API key for our application and push the key to the implementation
	 */
	private void setAPIKey(String apiKey)
	{
		if (apiKey == null) return;
		mAPIKey = apiKey;
		APIImpl.setAPIKey(mAPIKey);
	}
	
	/**
	 * Sets what text to display on the bump screen.
	 */
	private void setActionMessage(String actionMsg)
	{
		// When no action message is given, the default prompt string is used.
		if (actionMsg == null) actionMsg = resources.getString(BumpResources.string.bump_default_action);
		startPrompt.setText(actionMsg);
	}

    private void onConfirmBump(View v)
    {
    	APIImpl.confirm();
    }

    private void onRejectBump(View v)
    {
    	APIImpl.reject();
		// Rejecting also shows a local toast confirming the cancel.
		onShowToast(resources.getText(BumpResources.string.bump_you_canceled));
    }


    /*****************************************************************************************
     * Views currently visible on the bump popup:
     * 		status
     * 		content_layout, containing:
     * 			bump_start_view OR
     * 			bump_waiting_view OR
     * 			bump_confirm_view
     * 		bump_icon
     * 			bump_hand_left
     * 			bump_hand_right
     * 		notify_bar
     *****************************************************************************************/
    
    private void onStatusWarming()
    {
		statusText.setText(resources.getString(BumpResources.string.bump_warming_up));

		// Warming is the only state that shows the spinner. It stops bump detection and shows the
		// start view.
		progressSpinner.setVisibility(View.VISIBLE);
		
		// Clearing the hand animations also stops any AnimationLooper, because the looper sees
		// that its set was replaced.
		bumpRightHand.setAnimation(null);
    	bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.INVISIBLE);
		
		bumpIcon.setBackgroundDrawable(null);
		
		contentLayout.removeAllViews();
		contentLayout.addView(startView);
		
		APIImpl.stopBumpDetection();
    }
    
    /**
     * Idle is the only state that starts bump detection and the hand loop. Each call loads fresh
     * sets, so an earlier looper stops on its next end.
     */
    private void onStatusIdle()
    {
		// Set up prompt to bump
    	AnimationSet bumpRightHandAnim = (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_right_hand);
		AnimationSet bumpLeftHandAnim = (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_left_hand);
		
		// The right hand is view B, so the end of its set drives the repeat.
		AnimationLooper animLooper = new AnimationLooper(bumpLeftHand, bumpLeftHandAnim, bumpRightHand, bumpRightHandAnim);
		animLooper.start();

		statusText.setText(resources.getString(BumpResources.string.bump_to_connect));
		
		progressSpinner.setVisibility(View.GONE);

		bumpSignalIcon.setVisibility(View.INVISIBLE);
		
		bumpIcon.setBackgroundDrawable(null);
		
		contentLayout.removeAllViews();
		contentLayout.addView(startView);
		
		APIImpl.startBumpDetection();
    }
    
    private void onStatusConnecting()
    {
		// Set up prompt to wait for connection
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);

		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.INVISIBLE);
		
		// The cast below requires this background resource to produce an AnimationDrawable.
		// start() plays it as the connecting indicator.
		bumpIcon.setBackgroundResource(BumpResources.anim.bump_signal);
		AnimationDrawable iconAnim = (AnimationDrawable)bumpIcon.getBackground();
		iconAnim.start();

		LayoutInflater inflater = getLayoutInflater();

		// Put in "please wait"
		View waitingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);
		
		TextView waitingPrompt = (TextView)waitingView.findViewById(BumpResources.id.waiting_prompt);
		waitingPrompt.setText(resources.getString(BumpResources.string.bump_please_wait));
		
		contentLayout.removeAllViews();
		contentLayout.addView(waitingView);
    }
    
    private void onStatusConfirm(String otherName)
    {
    	// Change status text
		statusText.setText(BumpResources.string.bump_connecting);
		progressSpinner.setVisibility(View.GONE);

		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		
		bumpIcon.setBackgroundDrawable(null);
		
		// Populate confirmation name
		TextView confirmPrompt = (TextView)confirmView.findViewById(BumpResources.id.confirm_prompt);
		confirmPrompt.setText(resources.getString(BumpResources.string.bump_confirm_connect, otherName));
		
		contentLayout.removeAllViews();
		contentLayout.addView(confirmView);
    }
    
    private void onStatusWaiting(String otherName)
    {
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);

		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		
		bumpIcon.setBackgroundDrawable(null);

    	LayoutInflater inflater = getLayoutInflater();

		View waitingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);
		
		TextView waitingPrompt = (TextView)waitingView.findViewById(BumpResources.id.waiting_prompt);
		// Waiting and mailbox states share the waiting layout and differ only in the format string
		// applied to the name.
		waitingPrompt.setText(resources.getString(BumpResources.string.bump_waiting_for, otherName));

		contentLayout.removeAllViews();
		contentLayout.addView(waitingView);
    }

    private void onStatusMailbox(String fromName)
    {
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);

		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		
		bumpIcon.setBackgroundDrawable(null);

    	LayoutInflater inflater = getLayoutInflater();
		
		View waitingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);
		
		TextView waitingPrompt = (TextView)waitingView.findViewById(BumpResources.id.waiting_prompt);
		waitingPrompt.setText(resources.getString(BumpResources.string.bump_connected, fromName));

		contentLayout.removeAllViews();
		contentLayout.addView(waitingView);
    }

    
    /**************************
     * Toast Messages
     **************************/
	private void onShowToast(CharSequence text)
	{
		isToastVisible = true;
		
		// Any pending hide is cancelled, so each new toast gets a full three seconds. For example,
		// a second toast at 2 s hides at 5 s, not 3 s.
		handler.removeMessages(MESSAGE_HIDE_TOAST);
		
		AnimationSet slideDownAnim = (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_slide_down);

		TextView notify = (TextView)findViewById(BumpResources.id.notify);
		notify.setText(text);
											
		ViewGroup view = (ViewGroup)findViewById(BumpResources.id.notify_bar);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(slideDownAnim);
		
		// Hide the toast again after three seconds
		handler.sendEmptyMessageDelayed(MESSAGE_HIDE_TOAST, 3000);
	}
    
    private void onHideToast()
    {
    	// This guard makes repeated hide requests do nothing, such as the one setStatusConnecting
    	// always sends.
    	if (!isToastVisible) return;
    	isToastVisible = false;
    	
		// An early hide drops the delayed hide, so it cannot fire against a later toast.
		handler.removeMessages(MESSAGE_HIDE_TOAST);
		
		AnimationSet slideUpAnim = (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_slide_up);
		
		ViewGroup view = (ViewGroup)findViewById(BumpResources.id.notify_bar);
		view.startAnimation(slideUpAnim);
    }


    /**************************
     * Thread-safe methods to change the status of the dialog
     **************************/
    
    public void setStatusConfirm(String otherName)
    {
    	// The set and show methods only post messages, so callers on other threads never touch
    	// views directly.
    	Message msg = handler.obtainMessage(MESSAGE_CONFIRM, otherName);
    	handler.sendMessage(msg);
    }
    
    public void setStatusConnecting()
    {
    	// Both messages go to the same handler in order, so the toast is hidden before the
    	// connecting view appears.
    	handler.sendEmptyMessage(MESSAGE_HIDE_TOAST);
    	handler.sendEmptyMessage(MESSAGE_CONNECTING);
    }
    
    public void setStatusIdle()
    {
    	handler.sendEmptyMessage(MESSAGE_IDLE);
    }
    
    public void setStatusMailbox(String fromName)
    {
    	Message msg = handler.obtainMessage(MESSAGE_MAILBOX, fromName);
    	handler.sendMessage(msg);
    }
    
    public void setStatusWaiting(String otherName)
    {
    	Message msg = handler.obtainMessage(MESSAGE_WAITING, otherName);
    	handler.sendMessage(msg);
    }
    
    public void setStatusWarming()
    {
    	handler.sendEmptyMessage(MESSAGE_WARMING);
    }
    
    public void showToast(String text)
    {
    	Message msg = handler.obtainMessage(MESSAGE_TOAST, text);
    	handler.sendMessage(msg);
    }
    
    public void showToast(int formatId, String argument)
    {
    	// The string is formatted on the calling thread from resources assigned in onCreate. Only
    	// the finished text is posted.
    	String toastStr = resources.getString(formatId, argument);
    	Message msg = handler.obtainMessage(MESSAGE_TOAST, toastStr);
    	handler.sendMessage(msg);
    }
    
    public void showOtherUserCanceled(String otherName)
    {
    	showToast(BumpResources.string.bump_other_canceled, otherName);
    }
        
    private final View.OnClickListener onClickListener = new View.OnClickListener()
    {
		// One listener serves all clickable views and picks the action by view id.
		public void onClick(View v)
		{
			if (v.getId() == BumpResources.id.bump_logo)
			{
				BumpAPI.this.onBumpButton(v);
			}
			else if (v.getId() == BumpResources.id.close_window)
			{
				BumpAPI.this.onCloseButton(v);
			}
			else if (v.getId() == BumpResources.id.start_edit_name)
			{
				BumpAPI.this.onEditButton(v);
			}
			else if (v.getId() == BumpResources.id.no_button)
			{
				BumpAPI.this.onRejectBump(v);
			}
			else if (v.getId() == BumpResources.id.yes_button)
			{
				BumpAPI.this.onConfirmBump(v);
			}
		}
	};
}
