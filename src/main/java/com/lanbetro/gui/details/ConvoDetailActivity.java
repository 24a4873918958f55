package com.lanbetro.gui.details;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.commonsware.cwac.merge.MergeAdapter;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.doodle3.MainDoodleActivity;
import com.lanbetro.gui.WickrAttachmentDisplayView;
import com.lanbetro.gui.WickrAttachmentImageView;
import com.lanbetro.gui.WickrCircleProgressBar;
import com.lanbetro.gui.WickrSecureCam;
import com.lanbetro.gui.WickrSecureVideo;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.fragments.ContactPopupFragment;
import com.lanbetro.gui.listadapters.WickrContactBookFilterAdapter;
import com.lanbetro.gui.listadapters.WickrConvoMsgAdapter;
import com.lanbetro.gui.listadapters.WickrConvoMsgUsersAdapter;
import com.lanbetro.gui.listadapters.WickrUserFilterAdapter;
import com.lanbetro.helpers.AudioHelper;
import com.lanbetro.interfaces.WickrAttachmentDisplayInterface;
import com.lanbetro.interfaces.WickrAudioPlayerInterface;
import com.lanbetro.interfaces.WickrContactPopupInterface;
import com.lanbetro.interfaces.WickrErrorPopupInterface;
import com.lanbetro.interfaces.WickrKeyVerificationButtonInterface;
import com.lanbetro.services.WickrUploadManagerService;
import com.lanbetro.wickr.WickrAppClock;
import com.lanbetro.wickr.WickrAppClockInterface;
import com.lanbetro.wickr.WickrAttachment;
import com.lanbetro.wickr.WickrAttachmentManager;
import com.lanbetro.wickr.WickrAttachmentType;
import com.lanbetro.wickr.WickrComposeCtx;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrError;
import com.lanbetro.wickr.WickrFriend;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrInboxState;
import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrMsgClass;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * The activity serves every callback role itself: getMsgAdapter receives this activity for each of
 * its six callback arguments, and the popups and the key-verification button call back into it.
 * The hasError flag is read throughout but never set in this class, and isRootActivity is only
 * assigned in onBackPressed.
 */
public class ConvoDetailActivity extends WickrSherlockFragmentActivity implements WickrAppClockInterface, RefreshActionItem.RefreshActionListener, WickrAttachmentDisplayInterface, WickrContactPopupInterface, WickrAudioPlayerInterface, WickrErrorPopupInterface, WickrKeyVerificationButtonInterface, View.OnClickListener {
    /**
     * Intent extra key for the conversation id; when the extra is absent getIntExtra yields -1,
     * which onCreate treats as a new conversation with no recipients yet.
     */
    public static final String CONVO_DETAIL_ID = "con_det_id";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * CAMERA_TAKE_IMAGE is also used to launch the doodle editor after a gallery image loads, so
     * that result comes back through the camera-image branch.
     */
    public final int CAMERA_TAKE_IMAGE = 1888;
	public final int CAMERA_TAKE_VIDEO = 1899;
    private final int GALLERY_TAKE_IMAGE = 1900;
	
	/* constraints.... */
	private final int MAX_NUM_OF_ATTACHMENTS = 3;
    private final int ADD_REMOVE_PARTICPANTS_REQUEST_CODE = 200;
	
    /* our currently 'loaded' conversation */     
    private WickrConvo convo;
    
    /* our current time-to-live state */
    public long defaultTTL;
    
    /* our conversation ID */
    int convoId;
    
    /* our topmost list-view */
    ListView mListView;

    
    /* our message-field */
    EditText messageField;

    
    /* our linear-layout, holds our options menu */
    LinearLayout optionsMenuLayout;

    
    /* holds the attachment previews */
    public LinearLayout attachHere;
    
    /* our audio layout */
    LinearLayout audioLayout;
    
    /* our timer layout */
    LinearLayout timerLayout;

    /* our send-audio button */
    ImageButton sendAudioButton;

    
    /* our timer seek bar */
    SeekBar timerSeekBar;
    
    /* our timer text view */
    TextView timerTextView;

    
    /* the record button in our audio layout */
    Button btn;
    
    /* plays back the recording */
    ImageButton playButton;
    
    /* our timer */
    Chronometer mChronometer;
    
    /* our attachments layout holder */
    public HorizontalScrollView attachmentsLayout;
    
    /**
     * Bottom compose bar; the audio and timer panels hide it and closeAudio, closeTimer and
     * sendAudioRecording show it again.
     */
    LinearLayout layoutBottom;
    
    View horizontalRuleView;
    
    ImageButton reloadButton;
    
    RelativeLayout rootLayout;
    
    /**
     * Recipients committed by initConvo, which appends every entry of names to it; the add/remove
     * participants button starts it over as an empty list.
     */
    private ArrayList<WickrUser> selectedUsers;
    
    /**
     * Token views created by addButton, one per entry added to names; initConvo and the
     * participants button replace it with a new list.
     */
    protected ArrayList<TextView> tokens;
    
    protected LinearLayout addContactLayout;
    
    ListView userNameListView;
    
    /**
     * tokenLayout holds the editable recipient tokens; tokenLayoutHidden is the collapsed form
     * shown once the to-field loses focus, with setChipOfUsers writing its one-line summary into
     * toFieldHidden.
     */
    protected FlowLayout tokenLayout;
    
    protected FlowLayout tokenLayoutHidden;
    
    /**
     * Built again from the user cache on every getFriendMergeAdapter call, whereas the
     * contact-book adapter below is created once and reused.
     */
    private WickrUserFilterAdapter userFilterAdapter = null;
	
	private WickrContactBookFilterAdapter contactFilterAdapter = null;
	
	private ContactFetcher contactFetcher = null;
    
    String name;
    
    SharedPreferences prefs;
    
    /* length of the last recording in seconds */
    private int recordingLength;
    
    /**
     * Key-verification table laid over a key-video preview; removeAttachmentPreview detaches it
     * and resets it to null.
     */
    public View addTable;
    
    /**
     * True while a MessageUnlockerTask is running; setOnClick refuses to start another decryption
     * and shows a wait toast until onPostExecute clears it.
     */
    boolean isDecrypting = false;
    
    /**
     * Set by onPause when the session does not report the app as backgrounded, and cleared again
     * by onResume.
     */
    private boolean inBackground = false;
    
    /**
     * Set by sendButton just before queueing and cleared by the upload-finished broadcast,
     * onCreate, onResume and onCreateOptionsMenu; onPause posts the upload notification only while
     * it is true.
     */
    private boolean uploadInProgress = false;
    
    /**
     * When false, the list's touch listener consumes move events, so the list cannot scroll under
     * an open attachment preview.
     */
    private boolean scrollingEnabled;
    
    /**
     * Group name editor inside the search item's action view; collapsing that view tries to store
     * its text as the conversation's group tag.
     */
    private EditText groupNameEditText;
    
    private EditText groupNameField = null;
    
    /**
     * Adapter for recipient picking: known users, the address-book header, address-book contacts
     * and a search-by-id row. filterBothAdapters replaces this reference with a newly built merge
     * each time a contact filter completes.
     */
    private MergeAdapter friendMergeAdapter = null;
    
    /**
     * Search-by-id row at the end of the picker; it opens a lookup popup for the typed text and is
     * only active while the to-field has text.
     */
    private View customSearchTextView;
    
    /**
     * Header placed between the user and contact sections; hideAndroidContactsHeader and
     * showAndroidContactsHeader toggle it in the current merge adapter.
     */
    private View androidContactsTextView;
    
    /** these listeners react to the message queue's refresh, error and upload-finished broadcasts. */
    private BroadcastReceiver msgQueueRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the message list; this receiver is only registered between onResume and
            // onPause.
            wickrMsgQueueRequestsRefresh();
        }
    };
    
    private BroadcastReceiver msgQueueErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The error text travels in the "error" extra; wickrMsgQueueHasError posts the dialog
            // to the UI thread.
            String str = intent.getStringExtra("error");
            wickrMsgQueueHasError(str);
        }
    };
    
    private BroadcastReceiver msgUploadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only clears uploadInProgress, so a later onPause no longer posts the upload
            // notification.
            uploadFinished();
        }
    };
    
    /* a pointer to our adapter */
    private WickrConvoMsgAdapter adapter;
    
    /**
     * Message whose attachment is being previewed; pressing an attachment on a different message
     * clears this one's cache first, so at most one message keeps decrypted attachment data here.
     */
    private WickrMessage currentLoadedMessage = null;
    
    /**
     * Full-screen preview overlay, non-null while a preview is on screen; dispatchTouchEvent and
     * onPause use that to decide whether to close it.
     */
    private WickrAttachmentDisplayView attachmentDisplayView = null;
        
    protected boolean isSendButtonPressed;   
    
    InputMethodManager imm;
    
    TextView initialTextView;
    
    private Menu menu;
    
    WickrAttachmentManager mWickrAttachmentManager;
    
    /* the latest inbox to have acceptHit called on it */
    private WickrInbox lastKeyVerificationInbox = null;
    
    /**
     * Set once a shared image from an ACTION_SEND intent has been handled, so later resumes with
     * the same intent skip it; it also makes sendButton finish the activity after sending and
     * onBackPressed mark it as root.
     */
    private boolean alreadyWentToDoodle;
    
    protected WickrComposeCtx composeContext;
    
    AudioHelper audioHelper;
    
    /**
     * Record toggle state; toggleAudio starts recording when it is false and stops when it is
     * true.
     */
    boolean isRecording = false;
    
    /**
     * True while the list is used to pick recipients rather than show messages; item clicks and
     * the search item's collapse both branch on it.
     */
    boolean editMode = false;
    
    /**
     * Press time in milliseconds; wickrAttachmentTouchUp subtracts it from the release time to
     * tell a tap of 500 ms or less from a hold.
     */
    long tempStart;
    
    long tempStop;
    
    /**
     * Time-to-live in seconds for outgoing messages; updateDisplay keeps it in step with the timer
     * label, and initConvo writes it onto the chosen conversation.
     */
    long mCurrentTtl;
    
    private MenuItem itemToEnable = null;
    
    /**
     * Screen bounds of the key-verification table cells, filled in wickrAttachmentTouchDown;
     * cellsRef maps cell numbers 1 to 13 to the same views so the sender key can be written into
     * them by number.
     */
    protected Map<View, Rect> cells = new HashMap<View, Rect>();
    
    protected Map<Integer, View> cellsRef = new HashMap<Integer, View>();
    
    /**
     * Registered for connectivity changes in onResume and removed in onPause; each such broadcast
     * calls WickrUtil.showOfflineModeMessage.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WickrUtil.showOfflineModeMessage(ConvoDetailActivity.this);
        }
    };

    
    protected WickrSession currentSession = null;

    /**
     * Icon and progress bar of the message whose audio last started playing; onStop resets them
     * when it stops the helper's AudioTrack.
     */
    private ImageView audioView = null;

    private WickrCircleProgressBar audioProgressBar = null;

    RelativeLayout flowLayoutsWrapper;
    
    /**
     * Builder and manager for the indeterminate upload notification posted by
     * displayUploadNotification.
     */
    private NotificationCompat.Builder mBuilder;
    
    private NotificationManager mNotifyManager;
    
    protected ProgressDialog progressDialog;
    
    public interface OnKeyboardVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
    
    /**
     * Builds the view's screen-space bounds from getLocationOnScreen plus its current width and
     * height. For a 40 by 20 view at screen position (100, 300) the result is left 100, top 300,
     * right 140, bottom 320.
     */
    private Rect getRawCoordinatesRect(View view) {
		int[] coords = new int[2];
		view.getLocationOnScreen(coords);
		Rect rect = new Rect();
		rect.left = coords[0];
		rect.top = coords[1];
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		return rect;
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// All setup is skipped when hasError is set; onPause, onResume, onDestroy, onStop,
    	// audioButton and onCreateOptionsMenu guard their view work with the same flag so they do
    	// not reach views that were never bound.
    	if (!hasError) {
			setTheme(R.style.Theme_Sherlock_Light);
			uploadInProgress = false;
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			/* our current session */
	    	currentSession = WickrSession.getActiveSession();
	    	
	        /* we are displaying activity_convo_detail.xml */
	        setContentView(R.layout.activity_convo_detail);
	        
	        /* our message list */
	        mListView = (ListView) this.findViewById(R.id.list);

	        /* our options menu linear layout... */
	        optionsMenuLayout = (LinearLayout)findViewById(R.id.optionsMenuLayout);
	        // The attachment, camera and audio options menu starts hidden; wickrButton toggles it
	        // and onActivityResult hides it again.
	        optionsMenuLayout.setVisibility(View.GONE);
	        
	        messageField = (EditText)findViewById(R.id.messageField);
	        attachmentsLayout = (HorizontalScrollView)findViewById(R.id.attachmentsLayoutHolder);
	        horizontalRuleView = findViewById(R.id.horizontalRule);        
	        attachHere = (LinearLayout)findViewById(R.id.attachmentLayout);
	        sendAudioButton = (ImageButton)findViewById(R.id.sendAudioButton);
	        layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);
	        audioLayout = (LinearLayout)findViewById(R.id.audioLayout);
	        timerLayout = (LinearLayout)findViewById(R.id.timerLayout);
	        timerSeekBar = (SeekBar)findViewById(R.id.timerSeekBar);
	        timerTextView = (TextView)findViewById(R.id.timerTextView);
	        
	        rootLayout = (RelativeLayout)findViewById(R.id.root);
	        sendButton = (ImageButton)findViewById(R.id.sendButton);
	        flowLayoutsWrapper = (RelativeLayout)findViewById(R.id.flowLayoutsWrapper);	        
	        tokenLayout = (FlowLayout)findViewById(R.id.tokenFlowLayout);
			tokenLayoutHidden = (FlowLayout)findViewById(R.id.tokenFlowLayoutHidden);
	        // The collapsed recipient summary starts invisible and only appears once the to-field
	        // loses focus.
	        tokenLayoutHidden.setVisibility(View.INVISIBLE);
	        toFieldHidden = (TextView)findViewById(R.id.toFieldHidden);
	        
	        // Touching the full strip focuses the to-field and forces the keyboard open; touching
	        // the hidden strip focuses toFieldHidden, whose focus listener swaps back to the full
	        // strip.
	        tokenLayout.setOnTouchListener(onClickTokenLayoutListener);
	        tokenLayoutHidden.setOnTouchListener(onClickTokenLayoutHiddenListener);
	        
	        contactFetcher = ContactFetcher.getInstance();
	        names = new ArrayList<WickrUser>();
	        tokens = new ArrayList<TextView>();
	        androidContactsTextView = getLayoutInflater().inflate(R.layout.item_android_contacts, null);
			TextView androidContacts = (TextView)androidContactsTextView.findViewById(R.id.headerTextView);
			androidContacts.setText("Android " + getString(R.string.Contacts));
			
	        toField = (AutoCompleteTextView)findViewById(R.id.toField);	
	        // Typed recipient ids cannot contain whitespace.
	        toField.setFilters(new InputFilter[] { new WickrUtil.NoWhitespaceFilter() });
	        
	        Point pointSize = new Point();
			// Display.getSize only exists from API 13; older devices use getWidth. Either way the
			// suggestions dropdown spans the full screen width.
			if (android.os.Build.VERSION.SDK_INT > 12) {
				getWindowManager().getDefaultDisplay().getSize(pointSize);
				toField.setDropDownWidth(pointSize.x);
			} else {
				toField.setDropDownWidth(getWindowManager().getDefaultDisplay().getWidth());
			}
	        
	        // Losing focus collapses the tokens into the one-line summary and discards any
	        // half-typed id.
	        toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						tokenLayoutHidden.setVisibility(View.VISIBLE);
						tokenLayout.setVisibility(View.GONE);
						setChipOfUsers();
						toField.setText("");
					}	
				}
			});
	        
	    	// Focusing the summary expands the editable strip again and passes focus straight on
	    	// to the to-field.
	    	toFieldHidden.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						tokenLayoutHidden.setVisibility(View.INVISIBLE);
						tokenLayout.setVisibility(View.VISIBLE);
						toField.requestFocus();
					} 
				}
			});
			
			toField.addTextChangedListener(new TextWatcher(){
				
				@Override
				public void afterTextChanged(Editable s) {}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// When the first character typed is a digit, WickrUtil.getCountryCode is
					// inserted in front of it; that insert re-enters this listener with a longer
					// text, so the length-1 test does not fire twice. If text is then deleted
					// (count 0) after an insertion, doNotAddCountryCode blocks further insertions
					// until addButton resets both flags.
					if (toField.getVisibility() == View.VISIBLE) {
						if (s.length() == 1) {
							if (WickrUtil.parseInteger(s.toString())) {
								if (!doNotAddCountryCode) {
									toField.getText().insert(0, WickrUtil.getCountryCode());
									countryCodeInserted = true;
								}
							} else {
								countryCodeInserted = false;
							}
						} 
						if (count == 0 && countryCodeInserted) {
							doNotAddCountryCode = true;
						}
						
						// An empty field installs a freshly built, unfiltered picker adapter with
						// the search row inactive; any other text filters both adapters and shows
						// the typed text in the active search row.
						if (s.length() == 0) {
							friendMergeAdapter = getFriendMergeAdapter();
							getListView().setAdapter(friendMergeAdapter);
							friendMergeAdapter.setActive(customSearchTextView, false);
						} else {
							filterBothAdapters(s);
							TextView textView = (TextView)customSearchTextView.findViewById(android.R.id.text1);
							textView.setText(s);
							friendMergeAdapter.setActive(customSearchTextView, true);
						}	
						TextView textView = (TextView)customSearchTextView.findViewById(android.R.id.text1);
						textView.setText(s);
					}
				}
			});
	        
	        
	        
	        selectedUsers = new ArrayList<WickrUser>();
	        
	        ListView list = (ListView) findViewById(R.id.list);
	        // Until a conversation exists, the message list view doubles as the recipient picker.
	        list.setAdapter(getFriendMergeAdapter());
	        
	        audioHelper = new AudioHelper(this);
	        
			// The seek bar indexes WickrUtil.allowedTime, so its maximum is the last valid index
			// and progress i means a time-to-live of allowedTime[i] seconds.
			timerSeekBar.setMax(WickrUtil.allowedTime.length - 1);
			
			timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
		            // The conversation's TTL is written only when dragging stops; during the drag
		            // onProgressChanged just refreshes the labels and mCurrentTtl. With no
		            // conversation yet the value lives only in mCurrentTtl until initConvo applies
		            // it.
		            if (convo != null) {
		            	convo.setTTL(WickrUtil.allowedTime[seekBar.getProgress()]);
		            }
		        }

		        public void onStartTrackingTouch(SeekBar seekBar) {}

		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		            //Display the value in textview
		            updateDisplay(WickrUtil.allowedTime[progress], false);
		        }
		    });
	        
	    	/* init our conversation ID based on what we've been given...
	    	 * Otherwise, if the conversation id comes back as -1, then we are doing a 'new convo' */
	        convoId = this.getIntent().getIntExtra(CONVO_DETAIL_ID, -1);
	        // An existing conversation has its expired messages cleaned, the recipient editor
	        // hidden and the timer started at its own TTL; a new conversation starts from the
	        // session's default self-destruct time.
	        if (convoId != -1) {
	    		/* load the conversation with the ID we've been given */
	    		convo = WickrConvo.getConvoWithID(convoId);
	    		convo.cleanUpMessages();
	    		flowLayoutsWrapper.setVisibility(View.GONE);
	    		mCurrentTtl = (int) convo.getTTL();
	    		updateDisplay(convo.getTTL(), true);
	    	} else {
	    		convo = null;
	    		mCurrentTtl = (int)currentSession.getDefaultSDTime();
	    		updateDisplay(WickrSession.getActiveSession().getDefaultSDTime(), true);
	    	}
	        
	        ImageButton sendButton = (ImageButton)findViewById(R.id.sendButton);
	        // A new conversation cannot be sent until addButton adds a recipient and enables the
	        // button.
	        if (convoId == -1) sendButton.setEnabled(false);
	        
	        if (convoId != -1) {
	        	getSupportActionBar().setTitle(getGroupTitle());
	       	}
	        else {
	        	getSupportActionBar().setTitle(getResources().getString(R.string.New_Conversation));	
	        }     
	        
	        // Participants panel shown under the search action view: a header button followed by
	        // one row per conversation user.
	        userNameListView = new ListView(this);
	        userNameListView.setBackgroundColor(Color.parseColor("#f2ffffff"));
	        
	        int paddingInPixels = WickrUtil.convertDpToPx(this, 16);
	        userNameListView.setPadding(paddingInPixels, 0, paddingInPixels, 0);
	        
	        Button btn = new Button(this);
	        btn.setText(getString(R.string.Add_Remove_Participants));
	        btn.setBackgroundColor(Color.TRANSPARENT);
	        btn.setTextColor(getResources().getColor(R.color.primary));
	        // Switches back into recipient editing: existing token views are stripped from the
	        // strip, every current participant is added again as a token through addButton, the
	        // editor is shown, this panel is removed and group-name editing is disabled until the
	        // next collapse.
	        btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					getListView().setDivider(new ColorDrawable(Color.GRAY));
		        	getListView().setDividerHeight(1);
		        	
			        names = new ArrayList<WickrUser>();
					tokens = new ArrayList<TextView>();
					getViewsByTag(tokenLayout, "name");
					selectedUsers = new ArrayList<WickrUser>();
			        toField.setVisibility(View.VISIBLE);
			        toFieldHidden.setVisibility(View.VISIBLE);
			        flowLayoutsWrapper.setVisibility(View.VISIBLE);
					for (WickrUser user : convo.getAllUsers()) {
						addButton(user);
					}
					flowLayoutsWrapper.invalidate();
					toField.invalidate();
					toFieldHidden.invalidate();
					editMode = true;
					toFieldHidden.requestFocus();
					rootLayout.removeView(userNameListView);
					groupNameEditText.setEnabled(false);
				}
			});
	        userNameListView.addHeaderView(btn);
	        
	        if(convoId != -1) {
	        	// The participants panel only gets rows here for an existing conversation;
	        	// initConvo fills it once a new one is created.
	        	ArrayList<WickrUser> users = new ArrayList<WickrUser>(Arrays.asList(convo.getAllUsers()));
	        	WickrConvoMsgUsersAdapter userNameAdapter = new WickrConvoMsgUsersAdapter(this, users, this);
		        userNameListView.setAdapter(userNameAdapter);
	        }
	        
	        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        if (convoId != -1) {
		        // The message adapter receives this activity for each of its six callback
		        // arguments, so row events come back to the methods below.
		        adapter = convo.getMsgAdapter(this, this, this, this, this, this);
		        mListView.setAdapter(adapter);
	        }
	        // Normal transcript mode scrolls to new rows only when the list is already showing its
	        // last row.
	        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            setLongClickAndScrolling();   
	        
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            // Gray one-pixel dividers mark picker mode; initConvo removes them when messages take
            // over the list.
            if (convoId == -1) { 
            	getListView().setDivider(new ColorDrawable(Color.GRAY));
            	getListView().setDividerHeight(1);	  
            }
            
            setOnClick();           
            if (convoId == -1) {
            	editMode = true;
            }
            
            // While scrollingEnabled is false, move events are consumed so the list stays still
            // under a preview; otherwise a move hides the keyboard and the list scrolls as usual.
            getListView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					boolean handled = false;
					if (event.getAction() == MotionEvent.ACTION_MOVE && !scrollingEnabled)  {
						handled = true;
					} else if (scrollingEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
						hideKeyboard();
					}
					return handled;
				}
			});
		}
    }
    

    
    /**
     * Hides the soft keyboard only when some view holds focus, because the window token is taken
     * from that view.
     */
    private void hideKeyboard() {
  	   // Check if no view has focus:
  	   View view = this.getCurrentFocus();
  	   if (view != null) {
  	       InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
  	       inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  	   }    
  	}
    
    /**
     * Public so other components holding this activity can hide or show the address-book header in
     * the current merge adapter.
     */
    public void hideAndroidContactsHeader() {
    	friendMergeAdapter.setActive(androidContactsTextView, false);
    }
    
    public void showAndroidContactsHeader() {
    	friendMergeAdapter.setActive(androidContactsTextView, true);
    }
    
    /**
     * Re-enables both list scrolling and the long-press menu; paired with
     * unsetLongClickAndScrolling around the attachment preview.
     */
    public void setLongClickAndScrolling() {
    	scrollingEnabled = true;
    	setLongClick();
    }
    
    /**
     * A long press on a message opens a delete dialog whose text depends on its state: unopened
     * inbox, opened inbox with its delete time, outbox still uploading, outbox not sent (cleanup
     * time 0), or outbox sent with its delete time. A Copy button is added only for messages
     * without an audio body and with non-empty cached text; for opened inbox messages a lone
     * byte-order mark also counts as empty. Rows that are not messages get no dialog.
     */
    public void setLongClick() {
    	getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, final int index, long arg3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConvoDetailActivity.this);
				builder.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.Delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The row is looked up again when the button is pressed, because
								// the list may have changed since the long press; null means the
								// message is already gone.
								WickrMessage selectedMessage = (WickrMessage)getListView().getItemAtPosition(index);
								if (selectedMessage != null) {
									// This message's audio playback is stopped before deleting it;
									// the delete runs on a worker thread and only the adapter
									// refresh returns to the UI thread.
									stopAudioPlaybackForMessageId(selectedMessage.getMsgIDSecure());
									final WickrMessage finalMessage = selectedMessage;
									new Thread(new Runnable() {
										@Override
										public void run() {
											finalMessage.delete();
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													adapter.notifyDataSetChanged();											
												}
											});		
										}
									}).start();
								} else {
									dialog.dismiss();
									WickrUtil.showDialog(ConvoDetailActivity.this, getResources().getString(R.string.The_message_is_already_deleted));
								}
							}
							
						})
						.setNegativeButton(getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				Class<WickrMessage> c = WickrMessage.class;
				Object obj = getListView().getItemAtPosition(index);
				if (c.isInstance(obj)) {
					WickrMessage thisMessage = (WickrMessage)obj;
					final String msg;
					if (thisMessage.isInbox() == true) {
						WickrInbox inbox = (WickrInbox)thisMessage;
						if (inbox.getInboxState() == WickrInboxState.WICKR_INBOX_UNOPENED)
							msg = "From: " + inbox.getTimestampText() + "\n\nThis message is still not opened. Are you sure you want to delete it now?";
						else
						{
							msg = "From: " + inbox.getTimestampText() + "\n\nThis message will automatically delete from your device on: " + inbox.getLongDeleteTime() + ". Are you sure you want to delete it now?";
							if (thisMessage.getAudioBody() == null  && !isByteOrderMark(thisMessage.getCachedText()) && !thisMessage.getCachedText().equals("")) {
								builder.setNeutralButton(ConvoDetailActivity.this.getResources().getString(R.string.Copy), 
									new DialogInterface.OnClickListener() {
								        	public void onClick(DialogInterface dialog, int id) {
								        		WickrMessage selectedMessage = (WickrMessage)getListView().getItemAtPosition(index);
								        		if (selectedMessage != null) {
								        			// Before Honeycomb only the text-based
								        			// ClipboardManager exists; later versions store the
								        			// text as a plain ClipData.
								        			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
								        			if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
								        				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								        				clipboard.setText(selectedMessage.getCachedText());
								        			} 
								        			else {
								        				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								        				android.content.ClipData clip = android.content.ClipData.newPlainText("clip", selectedMessage.getCachedText());
								        				clipboard.setPrimaryClip(clip);
								        			}
								        		} else {
								        			dialog.dismiss();
													WickrUtil.showDialog(ConvoDetailActivity.this, getResources().getString(R.string.The_message_is_already_deleted));
												}
								        	}
								    });
							}
						}
					} else {
						WickrOutbox outbox = (WickrOutbox)thisMessage;
						String tempMsg;
						// The upload queue is asked first, then a cleanup time of 0 means the
						// message has not been sent; otherwise the dialog quotes the automatic
						// delete time.
						if (WickrSession.getActiveSession().getUploadQueue().msgIsUploading(outbox)) {
							tempMsg = "\n\nThis message is still uploading";
						}
						else {
							if (outbox.getOutboxCleanupTime() == 0) {
								tempMsg = "\n\nThis message is not sent yet";
							} else {
								tempMsg = "\n\nThis message will automatically delete from your device on: " + outbox.getLongDeleteTime();
							}
						}
						msg = "From: " + outbox.getTimestampText() + tempMsg + ". Are you sure you want to delete it now?";
						if (thisMessage.getAudioBody() == null && !thisMessage.getCachedText().equals("")) {
							builder.setNeutralButton("Copy", 
								new DialogInterface.OnClickListener() {
							        	public void onClick(DialogInterface dialog, int id) {
							        		WickrMessage selectedMessage = (WickrMessage)getListView().getItemAtPosition(index);
							        		if (selectedMessage != null) {
							        			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							        			if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
							        				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
							        				clipboard.setText(selectedMessage.getCachedText());
							        			} 
							        			else {
							        				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
							        				android.content.ClipData clip = android.content.ClipData.newPlainText("clip", selectedMessage.getCachedText());
							        				clipboard.setPrimaryClip(clip);
							        			}
							        		} else {
							        			dialog.dismiss();
												WickrUtil.showDialog(ConvoDetailActivity.this, getResources().getString(R.string.The_message_is_already_deleted));
											}
							        	}
							    });
						}
					}
					builder.setMessage(msg);
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returning true marks the long press as handled, also for rows that showed no
				// dialog.
				return true;
			} 
    	});
    }
    
    /**
     * True only for a one-character string holding U+FEFF; an opened inbox message with that text
     * gets no Copy button.
     */
    public boolean isByteOrderMark(String messageText) {
    	return (messageText.length() == 1 && messageText.charAt(0) == '\uFEFF');
    }
    
    /**
     * Disables the long-press menu and freezes scrolling while an attachment preview covers the
     * list.
     */
    public void unsetLongClickAndScrolling() {
    	scrollingEnabled = false;
    	unsetLongClick();
    }
    
    public void unsetLongClick() {
    	getListView().setOnItemLongClickListener(null);
    }
    
    public void uploadFinished() {
    	uploadInProgress = false;
    }
    
    /**
     * Refreshes the rows and scrolls to the end; any exception, such as a null adapter while no
     * conversation is loaded, is swallowed.
     */
    protected void refresh() { 
		try {
			
			adapter.notifyDataSetChanged();
			mListView.smoothScrollToPosition(adapter.getCount());
		} catch (Exception e) {}
    }
    
    @Override
	public void acceptHit(WickrInbox inbox) {
    	lastKeyVerificationInbox = inbox;
	}
    
    @Override
    protected void onPause() {
    	// Undoes what onResume registered. The upload notification is posted only when the session
    	// does not already report the app as backgrounded and an upload is pending; the clock
    	// listener is removed so ticks stop while paused.
    	super.onPause();
    	unregisterReceiver(mConnReceiver);
		SuperCardToast.cancelAllSuperCardToasts();
    	if (!WickrSession.getActiveSession().appIsBackground()) {
    		inBackground = true;
    		if (uploadInProgress) {
    			displayUploadNotification();
    		}
    	}
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(msgQueueRefreshReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(msgQueueErrorReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(msgUploadFinishedReceiver);
    	if (!hasError) {
	        /* if we get paused then lets say goodbye to the attachment preview view. */
	        if (attachmentDisplayView != null)
	            this.removeAttachmentPreview();
	        
	        WickrSession.getActiveSession().getLocalAppClock().removeListener(this);
    	}
    }
    
    @Override
    protected void onResume() {
    	// A shared image (ACTION_SEND with an image/ type) is fed to the gallery handler once; the
    	// check is skipped while the session still needs its resume dialog, and
    	// alreadyWentToDoodle stops later resumes with the same intent from repeating it.
    	registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (!alreadyWentToDoodle && !WickrSession.getActiveSession().getNeedsResumeDialog()) {
        	if (Intent.ACTION_SEND.equals(action) && type != null) {
        		if (type.startsWith("image/")) {
        			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        			alreadyWentToDoodle = true;
        			handleImageFromGallery(imageUri);
        		} 
        	}
        }
    	super.onResume();
    	if (inBackground) {
    		inBackground = false;
    	}
    	if (!hasError) {
	    	// Cleared on every resume, so the notification in onPause only reflects uploads
	    	// started after this point.
	    	uploadInProgress = false;
	    	if (itemToEnable != null) {
	    		itemToEnable.setEnabled(true);
	    		itemToEnable = null;
	    	}
	    	WickrSession sess = WickrSession.getActiveSession();
	        WickrAppClock clk = sess.getLocalAppClock();
	        // Ticks now reach wickrAppClockDidTick; onPause removes this listener again.
	        clk.addListener(this);
	        
	        /* our list adapter updates on resume, so scroll back down... */
	        scrollMyListViewToBottom();
	        
	        /* since we do the same thing every time we onResume() perhaps it makes sense to declare our receivers in the onResume
	         * so that we can unregister them in onPause (easier to read, etc)
	         */
	        LocalBroadcastManager.getInstance(this).registerReceiver(msgQueueRefreshReceiver, new IntentFilter("com.lanbetro.wickr.dlqueuerefresh"));
	        // These action strings must match the ones the message queue broadcasts, and onPause
	        // unregisters the same three receivers.
	        LocalBroadcastManager.getInstance(this).registerReceiver(msgQueueErrorReceiver, new IntentFilter("com.lanbetro.wickr.dlqueueerror"));
	        LocalBroadcastManager.getInstance(this).registerReceiver(msgUploadFinishedReceiver, new IntentFilter("com.lanbetro.wickr.uploadfinished"));
    	}
    }

    @Override
    protected void onDestroy() {
    	if (hasError) {
			super.onDestroy();
    	} else {
			// Drops the attachment manager along with the shared static image, then removes
			// expired messages of a loaded conversation.
			clearWickrAttachmentManager();
	        if (convoId != -1) {
		    	convo.cleanUpMessages();   
	    	}
	        super.onDestroy();
    	}
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// A configuration change closes any open preview first, as if the finger had been lifted.
    	wickrAttachmentTouchUp(0);
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * WickrAppClockInterface | called on every clock tick.
     * 
     * posts to the UI thread and expires or cleans up the visible messages.
     */
    @Override
	public void wickrAppClockDidTick() {			
		// Runs on the UI thread because it reads list positions and notifies the adapter. Only
		// visible rows are checked: an inbox message that expireIfNecessary reports as expired
		// stops its audio, refreshes the list and closes any preview; an outbox message that needs
		// cleanup stops its audio and is deleted. Any exception, for example a picker row failing
		// the cast to WickrMessage, ends the pass silently.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					/* collect the messages currently visible in the list */
					ArrayList<WickrMessage> msgToCheck = new ArrayList<WickrMessage>();

					ListView list = getListView();
					
					/* first and last visible positions */
					int start = list.getFirstVisiblePosition();
					int j = list.getLastVisiblePosition();
					
					// Both ends are inclusive: with rows 3 to 7 visible, five messages are
					// checked.
					for (int i = start; i <= j; i++) {
						msgToCheck.add((WickrMessage) list.getItemAtPosition(i));
					}
					
					for (WickrMessage msg : msgToCheck) {
						if (msg.isInbox())
						{
							WickrInbox inbox = (WickrInbox)msg;
							if (inbox.expireIfNecessary(true)) {
								stopAudioPlaybackForMessageId(inbox.getMsgIDSecure());
				 				adapter.notifyDataSetChanged();
				 				wickrAttachmentTouchUp(0);
							}
						}
						else
						{
							WickrOutbox outbox = (WickrOutbox)msg;
							if (outbox.needsCleanup())
							{
								stopAudioPlaybackForMessageId(outbox.getMsgIDSecure());
				 				msg.delete();
				 				adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					
				}
			}
		});        
    }
    
    /**
     * Create the options menu!
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Menu setup is skipped on error, but true is still returned so the menu is shown.
    	if (!hasError) {
			uploadInProgress = false;
	    	super.onCreateOptionsMenu(menu);
	    	
	    	this.menu = menu;
	    	
	    	/* add the menu contents from message_detail.xml to our main display 'menu'*/
	    	this.getSupportMenuInflater().inflate(R.menu.message_detail, menu);
	    	
	    	// The search item's action view holds the group name editor and the Done button wired
	    	// below.
	    	View v = menu.findItem(R.id.search_menu_item).getActionView();
	    	
	    	MenuItem menuItem = menu.findItem(R.id.search_menu_item);
	    	
	    	MenuItem numberOfParticipants = menu.findItem(R.id.number_of_participants);
	    	
	    	// The participant count appears only for a loaded conversation, for example "(3)" for
	    	// three users.
	    	if (convo != null) {
	    		numberOfParticipants.setTitle("(" + convo.getAllUsers().length + ")");
	    	}
	    	
	    	// Expanding the item lays the participants panel over the content and disables long
	    	// press so presses reach the panel.
	    	menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {	
					unsetLongClick();
					rootLayout.addView(userNameListView);
                    return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					// Collapsing removes the panel if attached and, for more than one user, saves
					// the edited name: false from setVGroupTag means the name is taken and a
					// dialog reopens the editor, while InvalidParameterException restores the
					// current title.
					if (userNameListView.getParent() != null) {
						rootLayout.removeView(userNameListView);
					}
					
					if (groupNameEditText != null && convo.getAllUsers().length > 1) {
						try {
							if (convo.setVGroupTag(groupNameEditText.getText().toString()) == false) {
								displayInvalidGroupName();
							} else {
								getSupportActionBar().setTitle(getGroupTitle());
							}
						} catch (InvalidParameterException e) {
							e.printStackTrace();
							groupNameEditText.setText(getGroupTitle());
							getSupportActionBar().setTitle(getGroupTitle());
						}
					}
					// In edit mode a collapse commits the chosen recipients through initConvo;
					// otherwise long press, disabled on expand, is restored.
					if (editMode) {
						initConvo();
					} else {
						setLongClick();
					}
                    return true;
				}
			});
	    	
			// Tints the search icon with the primary color.
			menuItem.getIcon().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
			
	    	groupNameEditText = (EditText)v.findViewById(R.id.txt_search);
			groupNameEditText.setText(getGroupTitle());
			// Only conversations with more than one user can be renamed.
			if (convo != null)
			{
				if (convo.getAllUsers().length > 1)
				{
					groupNameEditText.setEnabled(true);
				}
				else
				{
					groupNameEditText.setEnabled(false);
				}
			}
			
			groupNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Enter from a key event (event non-null, key down) only hides the keyboard
			        // and consumes the key; other editor actions fall through.
			        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			        	InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			        	in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			            return true;
			        }
			    return false;
			    }
			 });
			
			if (convoId != -1 && convo.getAllUsers().length == 1) {
			} 
			
			if (convo != null) {
				/* reset the group name field to the current title when the first menu item is clicked */
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						groupNameEditText.setText(getGroupTitle());
						return false;
					}
				});
			}			
			
			Button doneButton = (Button) v.findViewById(R.id.Done);
			// CustomMenuListener only carries the menu; this subclass collapses the search item,
			// which runs the collapse listener above and saves the name.
			doneButton.setOnClickListener(new CustomMenuListener(menu)
			{
				@Override
				public void onClick(View v){
					menu.findItem(R.id.search_menu_item).collapseActionView();
				}
			});
    	}
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Hides the first menu item until a conversation exists; initConvo makes it visible again.
    	if (convo == null) {
    		menu.getItem(0).setVisible(false);
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void displayInvalidGroupName() {
    	// After the user acknowledges, the editor reverts to the stored group tag and the action
    	// view is expanded again so another name can be chosen.
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.Error))
        .setMessage(R.string.group_name_already_exists_choose_another)
        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	dialog.dismiss();
            	groupNameEditText.setText(convo.getVGroupTag());
            	menu.findItem(R.id.search_menu_item).expandActionView();
            }
        }).show();
    }
    
    /**
     * Holds a menu reference for subclasses; its own onClick does nothing.
     */
    public class CustomMenuListener implements View.OnClickListener{
		Menu menu;
		public CustomMenuListener(Menu menu){
			this.menu=menu;
		}
		
		@Override
		public void onClick(View v){
			
		}
	}
    
    /**
     * Posts an indeterminate progress notification whose tap reopens this conversation by id;
     * FLAG_UPDATE_CURRENT makes a pending intent with request code 0 carry the latest extras. The
     * id is WickrUploadManagerService.UPLOAD_NOTIFICATION_ID, so any later notify with that id
     * replaces this entry.
     */
    public void displayUploadNotification() {
    	Intent intent = new Intent(this, ConvoDetailActivity.class);
    	intent.putExtra(CONVO_DETAIL_ID, convoId);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PendingIntent pend = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// The upload-started broadcast goes out before the notification is built.
    	uploadNotificationStarted();
    	
    	mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	mBuilder = new NotificationCompat.Builder(this);
    			mBuilder.setContentTitle("Wickr")
    			.setContentText("Upload in progress")
    			.setSmallIcon(R.drawable.wickr_burst_96_1);
    			
    	mBuilder.setProgress(0, 0, true);
    	mBuilder.setContentIntent(pend);
    	
    	mNotifyManager.notify(WickrUploadManagerService.UPLOAD_NOTIFICATION_ID, mBuilder.build());
    }
    
    protected void uploadNotificationStarted() {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanbetro.wickr.uploadstarted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    
    public void wickrMsgQueueStarted() {}

    
    /**
     * Called by the refresh receiver; refreshInbox is a protected hook that subclasses can
     * override.
     */
    public void wickrMsgQueueRequestsRefresh()
    {
			refreshInbox();
    }
    protected void refreshInbox() {
    	refresh();
    }
    
    public void wickrMsgQueueHasError(final String error)
    {
		// The dialog is posted to the UI thread, so this can be called from any thread.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				WickrUtil.showDialog(ConvoDetailActivity.this, error);
			}
		});	 	    	
    }
    
    private void scrollMyListViewToBottom() {
		// Posting defers the jump until pending layout has run, so the adapter's latest count is
		// used; with no conversation there is no adapter and nothing happens.
		getListView().post(new Runnable() {
			@Override
			public void run() {
				if (convoId != -1) {
					getListView().setSelection(adapter.getCount());
				}
			}
		});
	}

    
    public void onRefreshButtonClick(RefreshActionItem sender) {
    	// Asks the session to fetch new messages; results arrive later through the refresh
    	// broadcast.
    	WickrSession.getActiveSession().checkForNewMessages();	
	}

    
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);      
        // Any result closes the options menu. A pending key-verification inbox is deleted only on
        // RESULT_OK and is forgotten either way.
        optionsMenuLayout.setVisibility(View.GONE);
        if (lastKeyVerificationInbox != null && resultCode == RESULT_OK) {
        	lastKeyVerificationInbox.delete();
        	lastKeyVerificationInbox = null;
        	adapter.notifyDataSetChanged();
        } else {
        	lastKeyVerificationInbox = null;      	
        }
        // A camera-image result, which also covers the doodle editor, may carry image_to_remove,
        // the index of a thumbnail being replaced; that attachment and its view are removed before
        // the new image is added, and -1 means no replacement.
        if (reqCode == CAMERA_TAKE_IMAGE && resultCode == RESULT_OK) {
        	int replacement = -1;
        	Bundle extras = data.getExtras();
        	if (extras != null) {
        		replacement = extras.getInt("image_to_remove");
        	}
        	if (mWickrAttachmentManager == null) {
            	mWickrAttachmentManager = new WickrAttachmentManager(this);
            } 
        	if (replacement != -1) {
                mWickrAttachmentManager.removeAttachmentFromArrayList(replacement);
                removeAttachmentView(mWickrAttachmentManager.imageViewToRemove, replacement, true, mWickrAttachmentManager);
        	}
        	mWickrAttachmentManager.addImageFromWickrCamera();	
        } else if (reqCode == GALLERY_TAKE_IMAGE && resultCode == RESULT_OK) {
        	// A gallery pick goes through handleImageFromGallery, which later reopens the doodle
        	// editor under the camera-image request code.
        	handleImageFromGallery(data.getData());
       	} else if (reqCode == CAMERA_TAKE_VIDEO && resultCode == RESULT_OK) {
    		if (mWickrAttachmentManager == null) {
            	mWickrAttachmentManager = new WickrAttachmentManager(this);
            }
    		mWickrAttachmentManager.addVideo(data);
    	}
        else if (reqCode == ADD_REMOVE_PARTICPANTS_REQUEST_CODE) {
        		if (menu != null) {
        			menu.findItem(R.id.search_menu_item).expandActionView();
        		}
        }
    }
    
    
    /**
     * Commits the picked recipients: every entry of names is appended to selectedUsers, the vgroup
     * id for that set is looked up, and an existing conversation is reused or a new one created,
     * then given the current TTL. The participants panel, menu, click handler and message adapter
     * are then rebuilt for it and the recipient editor is hidden. With nothing picked it only
     * leaves edit mode and restores long press, leaving convo unchanged.
     */
    public void initConvo() {
    	editMode = false;
    	setLongClick();
    	getListView().setDivider(null);
        for (WickrUser oneUser : names) {
        	selectedUsers.add(oneUser);
        }
        if (selectedUsers.size() == 0) { }
        else {
            String vGroupID = WickrConvo.getVGroupIDWithUsers(selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
            convo = WickrConvo.getConvoWithvGroupID(vGroupID);
            
            /* we may or may not have an existing VGroup ID --- so therefore this conversation
             * will be either loading an existing VGroup or initializing a new VGroup
             */
            String currentVgroupTag = null;
            // currentVgroupTag stays null, so a new conversation starts without a group name.
            if (convo == null)
            	convo = new WickrConvo(vGroupID, currentVgroupTag, selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
            convo.setTTL(mCurrentTtl);
            convo.cleanUpMessages();
            ArrayList<WickrUser> users = new ArrayList<WickrUser>(Arrays.asList(convo.getAllUsers()));
        	WickrConvoMsgUsersAdapter userNameAdapter = new WickrConvoMsgUsersAdapter(this, users, this);
	        userNameListView.setAdapter(userNameAdapter);
            convoId = convo.getID();
            
            scrollMyListViewToBottom();
            // A one-to-one conversation drops the first item's action view, so it gets no group
            // name editor.
            if (convo.getAllUsers().length == 1) {
            	try {
            		menu.getItem(0).setActionView(null);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}	
            }
            try {
            	menu.getItem(0).setVisible(true);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            // Invalidating re-runs onPrepareOptionsMenu, which now sees a non-null convo and
            // leaves the first item visible.
            invalidateOptionsMenu();
            setOnClick();
            adapter = convo.getMsgAdapter(this, this, this, this, this, this);
            mListView.setAdapter(adapter);
            toField.setVisibility(View.GONE);
            toFieldHidden.setVisibility(View.GONE);
            flowLayoutsWrapper.setVisibility(View.GONE);
            names = new ArrayList<WickrUser>();
            tokens = new ArrayList<TextView>();
            getSupportActionBar().setTitle(getGroupTitle());
        }	
    }

    
    public void setOnClick() {
    	// In edit mode rows map to recipients: WickrFriend rows add their user only when of type
    	// WICKR_USER, WickrUser rows are added directly, and Contact rows open a popup that adds
    	// the user it resolved, if any, on dismissal, with the list disabled meanwhile. In message
    	// mode a click on an unopened inbox message starts a single background decryption.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
	        	if (editMode) {
	        		Object item = friendMergeAdapter.getItem(position);
	        		if (item instanceof WickrFriend) {
	        			WickrFriend friend = (WickrFriend)friendMergeAdapter.getItem(position);
						if (friend.getType() == WickrFriend.WickrFriendType.WICKR_USER) {
							addButton(friend.getWickrUser());
						}
	        		} else if (item instanceof WickrUser) {
	        			addButton((WickrUser)item);
	        		} else if (item instanceof Contact){
						mListView.setEnabled(false);
						final ContactPopupFragment fragment = new ContactPopupFragment((Contact)item, true);
						if (convo != null) {
							fragment.hideNewConversation(convo.getAllUsers().length == 1);
						}						
						fragment.setDismissInterface(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mListView.setEnabled(true);
								WickrUser user = fragment.getRepresentedUser();
								if (user != null)
									addButton(user);
							}
						});
						fragment.show(getSupportFragmentManager(), "fragment_add_contact");
					}
	        	} else {
	        		WickrMessage msg = (WickrMessage)mListView.getItemAtPosition(position);
 	 	             if (msg.isInbox() == true)
 	 	             {
 	 	 	             WickrInbox msgInbox = (WickrInbox)msg;
 	 	 	             WickrInboxState state = msgInbox.getInboxState();
 	 	 	             if (state == WickrInboxState.WICKR_INBOX_UNOPENED) {
 	 	 	            	 if (!isDecrypting) {	 	 		            	 
 	 			 	             MessageUnlockerTask unlockTask = new MessageUnlockerTask(v, msgInbox);
 	 			 		        unlockTask.execute();
 	 			 	            // The sync-time listener refreshes the rows again once the inbox
 	 			 	            // reports that its sync has completed.
 	 			 	            msgInbox.setOnSyncTimeCompletedListener(new WickrInbox.OnSyncTimeCompletedListener() {
 	 								public void syncTime() {
 	 									adapter.notifyDataSetChanged();
 	 								}
 	 			 	            });
 	 		 		        } else {
 	 		 		        	Toast.makeText(ConvoDetailActivity.this, getString(R.string.please_wait_for_your_other_message_to_decrypt), Toast.LENGTH_SHORT).show();	
 	 		 		        }
 		 	             }
 	 	 	    	}
	        	}
	        }    
    	});
    }
           
    /**
     * Swaps the row's lock icon for a spinner, unlocks and validates the inbox in the background,
     * then refreshes the list and clears isDecrypting.
     */
    private class MessageUnlockerTask extends AsyncTask<Void, Void, Void> {
    	private View v;
    	private WickrInbox inbox;
    	
    	public MessageUnlockerTask(View v, WickrInbox inbox) {
    		this.v = v;
    		this.inbox = inbox;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		isDecrypting = true;
    		((ImageView)v.findViewById(R.id.decryptImageView)).setVisibility(View.GONE);
	        ((ProgressBar)v.findViewById(R.id.loadingSpinner)).setVisibility(View.VISIBLE);
    	}
    	
    	// decryption runs off the UI thread, one message at a time (see isDecrypting)
    	@Override
    	protected Void doInBackground(Void... params) {
    		inbox.unlock();
 	             
 	             /* validation is done from the inside so that in order for a UI update to take place, we really don't care what our 
			 	              * return value is.  In any event -- if we don't validate --- we need to inform our message user. */
 	            boolean didValidate = inbox.validateSender(false);
 	            
 	            /* if we pull() and we CANNOT decrypt --- we don't wanna invalidate our ciphertext */
 	            if (!inbox.hasAttachments() && didValidate == true) {
 	            	inbox.clearCache();
 	            }
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		runOnUiThread(new Runnable(){
 	        	 
 	        	 @Override
 		         public void run() {
 	        		 adapter.notifyDataSetChanged();
 	        		 isDecrypting = false;
 	        	 }
 	         });
    	}
    }

	@Override
	public void wickrAttachmentTouchDown(final int position, final int attachmentPosition) {
		tempStart = System.currentTimeMillis();
		
		/* Hide keyboard */
	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    /* hide actionbar */
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.hide();
	    
	    WickrUtil.hideStatusAndNavigationBar(this);
	    
	    final WickrMessage selectedMessage = (WickrMessage)this.mListView.getAdapter().getItem(position);
	    
	    if(currentLoadedMessage != null && !currentLoadedMessage.equals(selectedMessage)) {
	    	currentLoadedMessage.clearCache();
	    	currentLoadedMessage = null;
	    }
	    
	    currentLoadedMessage = selectedMessage;
	    if (selectedMessage != null) {
	        WickrAttachment oneAttachment;

	        try
	        {
	        	// An out-of-range index or a null attachment array ends up in the catch, which
	        	// shows the error dialog and returns without an overlay.
	        	oneAttachment = selectedMessage.getAttachments()[attachmentPosition];
	        }
	        catch (Exception e)
	        {
	        	WickrUtil.showDialog(this, getResources().getString(R.string.There_was_an_error_opening_this_file_This_is_likely_due_to_the_recent_Wickr_update_Please_email_us_if_you_have_any_further_problems));
        		return;
	        }
	         
	        if (oneAttachment.getType() == WickrAttachmentType.WICKR_ATTACH_IMAGE && currentLoadedMessage.getMsgClass() ==  WickrMsgClass.WICKR_SCREENSHOT_MESSAGE) {
	            attachmentDisplayView = new WickrAttachmentDisplayView(this, oneAttachment, true);
	        } else if (oneAttachment.getType() == WickrAttachmentType.WICKR_ATTACH_IMAGE) {
	            attachmentDisplayView = new WickrAttachmentDisplayView(this, oneAttachment);
	        } else if (currentLoadedMessage.getMsgClass() == WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE && oneAttachment.getType() ==   WickrAttachmentType.WICKR_ATTACH_VIDEO) {
	             attachmentDisplayView = new WickrAttachmentDisplayView(this, oneAttachment, selectedMessage.getSrvMsgID() + ".mp4", false);	             
	             LayoutInflater inflater = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             View view;
	             Rect rect;
	             // The table is inflated without a parent, and each of its thirteen cells is
	             // recorded in cells with its screen rect and in cellsRef under its number.
	             View table = (View) inflater.inflate(R.layout.kye_presentation_table, null);
	             
	             view = table.findViewById(R.id.t1);
	             rect = getRawCoordinatesRect(view);
	        		cells.put(view, rect);
	        		cellsRef.put(1, view);
	        		
	        	view = table.findViewById(R.id.t2);
	            rect = getRawCoordinatesRect(view);
	            cells.put(view, rect);
	            cells.put(view, rect);
	            cellsRef.put(2, view);
	            
	        	view = table.findViewById(R.id.t3);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(3, view);
	        		
	        	view = table.findViewById(R.id.t4);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(4, view);
	        		
	        	view = table.findViewById(R.id.t5);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(5, view);
	        		
	        	view = table.findViewById(R.id.t6);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(6, view);
	        		
	        	view = table.findViewById(R.id.t7);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(7, view);
	        		
	        	view = table.findViewById(R.id.t8);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cells.put(view, rect);
	       		cellsRef.put(8, view);
	        		
	        	view = table.findViewById(R.id.t9);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cellsRef.put(9, view);
	        		
	        	view = table.findViewById(R.id.t10);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cellsRef.put(10, view);

	        	view = table.findViewById(R.id.t11);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cellsRef.put(11, view);
	        		
	        	view = table.findViewById(R.id.t12);
	        	rect = getRawCoordinatesRect(view);
	       		cells.put(view, rect);
	       		cellsRef.put(12, view);
	        		
	        	view = table.findViewById(R.id.t13);
	        	rect = getRawCoordinatesRect(view);
	        	cells.put(view, rect);
	        	cellsRef.put(13, view);
	        		
	        	// For inbox messages the sender's short key identity is split into two-character
	        	// pairs, pair k going into cell k+1; an identity of 8 characters fills cells 1 to
	        	// 4.
	        	if (currentLoadedMessage.isInbox()) {
					String him = ((WickrInbox)currentLoadedMessage).getSender().getKeyIdentityShort();
					for (int i = 0; i < him.length(); i+=2) {
						TextView txt = (TextView)cellsRef.get(i/2+1);
						txt.setText(him.substring(i, i + 2));
						txt.setTextColor(-3355444);
						txt.setTextAppearance(this, R.style.ShadowedInfoOverlayText);
					}
		        }
	        	addTable = table;
	        } else if (oneAttachment.getType() == WickrAttachmentType.WICKR_ATTACH_VIDEO) {
	            attachmentDisplayView = new WickrAttachmentDisplayView(this, oneAttachment, selectedMessage.getSrvMsgID() + ".mp4", false);
	        }

	        // Scrolling and long press are disabled only when an overlay was actually built.
	        if (attachmentDisplayView != null) {
	        	this.unsetLongClickAndScrolling();
	            ViewGroup mainViewGroup = (ViewGroup)this.getWindow().getDecorView();
	            mainViewGroup.addView(attachmentDisplayView);
	            if (addTable != null)
	            	mainViewGroup.addView(addTable);
	        }
	    }
	}
	
	 @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (attachmentDisplayView != null) {
	    	if (ev.getAction() == MotionEvent.ACTION_UP) {
	    		wickrAttachmentTouchUp(0);
	    	}
	    }
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void wickrAttachmentTouchUp(int position) {
	    tempStop = System.currentTimeMillis();
	    if (tempStop - tempStart <= 500) {
	    	Toast.makeText(this, getString(R.string.press_and_hold_to_view_an_attachment), Toast.LENGTH_SHORT).show();
	    	tempStart = 0;
	    	tempStop = 0;
	    }
	    if (attachmentDisplayView != null) {
	        removeAttachmentPreview();
	    }
	}
	
	/**
	 * Reverses wickrAttachmentTouchDown: restores the system bars and action bar, lets the overlay
	 * clean up before detaching it, detaches the key table, and re-enables long press and
	 * scrolling. It needs attachmentDisplayView to be non-null, which every caller checks first.
	 */
	private void removeAttachmentPreview() {
	    WickrUtil.showStatusBar(this);
	    WickrUtil.showNavigationBar(this);
	    
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.show();
	    ViewGroup mainViewGroup = (ViewGroup)this.getWindow().getDecorView();
	    attachmentDisplayView.cleanup();
	    mainViewGroup.removeView(attachmentDisplayView);
	    attachmentDisplayView = null;
	    if (addTable != null) {
	    	mainViewGroup.removeView(addTable);
	    	addTable = null;
	    }
	    this.setLongClickAndScrolling();
	}
    
    public ListView getListView()
    {
    	return mListView;
    }
    
    @Override
	public void contactPopup(WickrUser user) {
    	FragmentManager fm = getSupportFragmentManager();
		final ContactPopupFragment editNameDialog = new ContactPopupFragment(user);
		editNameDialog.hideNewConversation(convo.getAllUsers().length == 1);
		editNameDialog.setDismissInterface(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (editNameDialog.madeChanges()){
					adapter.notifyDataSetChanged();
					getSupportActionBar().setTitle(getGroupTitle());
				}	
			}
		});
		menu.findItem(R.id.search_menu_item).collapseActionView();
		editNameDialog.show(fm, "fragment_edit_name");
	}

    /**
     * "New Conversation" with no conversation; a one-user conversation is titled by its users
     * string, a group by its vgroup tag.
     */
    private String getGroupTitle() {
    	return convo == null ? getResources().getString(R.string.New_Conversation) : 
    		convo.getAllUsers().length == 1 ? convo.getAllUsersString() : convo.getVGroupTag();
    }
    
	@Override
	public void wickrAudioPlayer(final String msgId, byte[] audio, final ImageView v, final WickrCircleProgressBar progressBar) {
		if (audioHelper == null) {
			audioHelper = new AudioHelper(this);
		}
		audioHelper.setOnFinishedPlayingListener(new AudioHelper.finishedPlayingListener() {
			@Override
			public void onCallback() {
				ConvoDetailActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						v.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_up));
						v.getDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
					}
				});
			}
		});
		audioHelper.setAudioProgressTickListener(new AudioHelper.audioProgressTickListener() {
			@Override
			public void onPositionChange(int position) {
				progressBar.setProgress(position);
			}
		});
		audioView = v;
		audioProgressBar = progressBar;
		audioHelper.setAudioMsgId(msgId);
		audioHelper.playAudio(audio);
		v.setImageResource(R.drawable.ic_action_playback_stop);
		v.getDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void errorPopup(final String errorString, final int index) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        
        LayoutInflater li = getLayoutInflater();
        View messageFailView = li.inflate(R.layout.message_fail_popup, null);
        builder.setView(messageFailView);	            
        
        final AlertDialog dialog = builder.create();
		dialog.show();
		
		Button retrySpecific = (Button)dialog.findViewById(R.id.retrySpecific);
        Button retry = (Button)dialog.findViewById(R.id.retry);
        Button delete = (Button)dialog.findViewById(R.id.delete);
        Button cancel = (Button)dialog.findViewById(R.id.cancel);
        TextView errorTextView = (TextView)dialog.findViewById(R.id.errorStringTextView);
        errorTextView.setText(errorString);
        
        WickrMessage selectedMessage = (WickrMessage)getListView().getItemAtPosition(index);
        boolean needsSendToOthers;
        if (convo.getAllUsers().length > 1) {
        	needsSendToOthers = true;
        } else {
        	needsSendToOthers = false;
        }
        if (needsSendToOthers) {
            int numUserErrors = 0;
            for (WickrError oneError : selectedMessage.getErrors()) {
            	if (oneError.getUserReference() != null) {
            		numUserErrors++;
            	}
            }
            if (numUserErrors == convo.getAllUsers().length) needsSendToOthers = false;
        }
        
        ErrorDialogOnClickListener onClickListener =
        		new ErrorDialogOnClickListener(selectedMessage, dialog);
        
        if (needsSendToOthers) {
        	retrySpecific.setVisibility(View.VISIBLE);
        	retrySpecific.setOnClickListener(onClickListener);
        } else {
        	retrySpecific.setVisibility(View.GONE);
        }
        
        if (selectedMessage.isInbox()) {
        	retry.setVisibility(View.GONE);
        }
        
        retry.setOnClickListener(onClickListener);
        delete.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
	}
	
	/**
	 * One listener serves all four dialog buttons and dispatches on the clicked view id.
	 */
	class ErrorDialogOnClickListener implements View.OnClickListener {
    	WickrMessage message;
    	AlertDialog dialog;
    	
    	public ErrorDialogOnClickListener(WickrMessage message, AlertDialog dialog) {
    		this.message = message;
    		this.dialog = dialog;
    	}
    	
    	/**
    	 * Rebuilds the message as a new compose context with the same text and attachments, or the
    	 * same audio, queues it, then deletes the failed message. Outbox messages keep their own
    	 * TTL; inbox messages take the current timer value.
    	 */
    	public void retryMessageSendInConvo(WickrConvo retryConvo) {
    		 WickrComposeCtx composeCtx;
    		 long ttl = message.isInbox() ? mCurrentTtl : ((WickrOutbox)message).getTTL();
             if (message.getAudioBody() == null) {
                 composeCtx = new WickrComposeCtx(WickrMsgClass.WICKR_TXT_MESSAGE, retryConvo, ttl);
                 composeCtx.setText(message.getCachedText());
                 if (message.getAttachments() != null) {
                     for (WickrAttachment attachment : message.getAttachments()) {
                         composeCtx.addAttachment(attachment);
                     }
                 }
             } else {
                 composeCtx = new WickrComposeCtx(WickrMsgClass.WICKR_AUDIO_MESSAGE, retryConvo, ttl);
                 composeCtx.setAudio(message.getAudioBody());
             }
             WickrSession.getActiveSession().getUploadQueue().enqueueComposeContext(composeCtx);
             message.delete();
             adapter.notifyDataSetChanged();
    	}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				dialog.dismiss();
				break;
			case R.id.retrySpecific:
				// The recipient set is all conversation users minus each user named by an error;
				// the conversation for that set is found or created, the message is re-sent there,
				// and that conversation opens in place of this screen.
				ArrayList<WickrUser> usersForNewConvo = new ArrayList<WickrUser>();
				for (WickrUser oneUser : message.getConvo().getAllUsers()) {
					usersForNewConvo.add(oneUser);
				}
				for (WickrError oneError : message.getErrors()) {
					WickrUser userRef = oneError.getUserReference();
					if (userRef != null) {
						usersForNewConvo.remove(userRef);
					}
				}
				String vGroupID = WickrConvo.getVGroupIDWithUsers(usersForNewConvo.toArray(new WickrUser[usersForNewConvo.size()]));
				WickrConvo newConvo = WickrConvo.getConvoWithvGroupID(vGroupID);
				if (newConvo == null) newConvo = new WickrConvo(vGroupID, null, usersForNewConvo.toArray(new WickrUser[usersForNewConvo.size()]));
				retryMessageSendInConvo(newConvo);
				Intent i = new Intent(ConvoDetailActivity.this, ConvoDetailActivity.class);
        		i.putExtra(CONVO_DETAIL_ID, newConvo.getID());
        		WickrUtil.startActivity(ConvoDetailActivity.this, i);
        		dialog.dismiss();
        		finish();
				break;
			case R.id.retry:
				retryMessageSendInConvo(convo);
				dialog.dismiss();
				break;
			case R.id.delete:
				message.delete();
	             adapter.notifyDataSetChanged();
	             dialog.dismiss();
				break;
			default:
				break;
			}
		}
    }

	public void onBackPressed() {
		// After a shared-image flow, backing out marks this activity as root before the normal
		// back handling runs.
		if (alreadyWentToDoodle) {
			isRootActivity = true;
		}
		super.onBackPressed();
	}
	
	/**
	 * Collapses the search view and commits recipients through initConvo before reading the text.
	 * Sending needs text or at least one attachment, and the checks run in order: attachment still
	 * loading, text over 1500 characters, attachments over 5,000,000 bytes. Otherwise every hidden
	 * participant is unhidden and saved, and a text compose context with the current TTL and the
	 * attachments is queued.
	 */
	public void sendButton(View v) {
		if (menu.findItem(R.id.search_menu_item).isActionViewExpanded()) {
			menu.findItem(R.id.search_menu_item).collapseActionView();
		}
		initConvo();
        // Only trailing whitespace is stripped: "hi  " becomes "hi", while leading spaces stay.
        String messageTextString = messageField.getText().toString().replaceFirst("\\s+$", "");
        
        /* there must be an attachment.... */
        if (messageTextString.length() == 0) {
	        try {
	        	if (mWickrAttachmentManager == null || mWickrAttachmentManager.getAttachments().size() == 0) {
	        		return;
	        	}
	        }
	        catch (Exception e) {
	        	return;
	        }
        }
        
        if (mWickrAttachmentManager != null && mWickrAttachmentManager.isAttachmentInProgress()) {
        	WickrUtil.showDialog(this, getResources().getString(R.string.Attachment_in_progress));
        }
        else if (messageTextString.length() > 1500) {
    		// The message quotes how far over the limit the text is: 1,620 characters gives 120.
    		String errString = String.format(getResources().getString(R.string.The_maximum_message_length_allowed_is_1500_characters__Your_current_message_is__0025i_characters_over_), (messageTextString.length() - 1500));
    		WickrUtil.showDialog(this, errString);
    	} else if (mWickrAttachmentManager != null && mWickrAttachmentManager.getAttachmentsInBytes() > 5000000)
        {
    		// Size over the limit in MB, rounded to two decimals before subtracting 5: 6,234,567
    		// bytes gives 6.234567, times 100 rounds to 623, divided by 100 gives 6.23, minus 5
    		// gives 1.23.
    		float sizeOverLimit = (Math.round(((mWickrAttachmentManager.getAttachmentsInBytes())/(1000000.0f)) * 100.0) / 100.0f) - 5;
        	String errString =  String.format(getResources().getString(R.string.The_maximum_message_size_is_5mb__Your_current_message_is__00250_1fmb_over_the_limit_), sizeOverLimit);                 
            WickrUtil.showDialog(this, errString);
        }
        else 
        {
        	/* Make sure the user is not hidden when sending a message */
        	for (WickrUser user : convo.getAllUsers()) {
        		// Sending to a hidden participant makes them visible again and saves that change.
        		if (user.isHidden()) {
        			user.setIsHidden(false);
        			user.save();
        		}
        	}
        	
            WickrComposeCtx composeContext = new WickrComposeCtx(WickrMsgClass.WICKR_TXT_MESSAGE, convo, mCurrentTtl);
            composeContext.setText(messageTextString);
            
            if (mWickrAttachmentManager != null)
            {
	            /* add attachments */
	            if (mWickrAttachmentManager.getAttachments() != null)
	            {
	            	 for (WickrAttachment curAttachment : mWickrAttachmentManager.getAttachments()) {
			                 composeContext.addAttachment(curAttachment);
			       }
	            }
	            // The manager reference is dropped once its attachments are in the context;
	            // clearWickrAttachmentManager then also clears the shared static image.
	            mWickrAttachmentManager = null;
            }
            
            clearWickrAttachmentManager();
            messageField.setText("");
            attachHere.removeAllViews();

            attachmentsLayout.setVisibility(View.GONE);
            horizontalRuleView.setVisibility(View.GONE);
            
            optionsMenuLayout.setVisibility(View.GONE);
            
            /* for now, just enqueue the context and let the message thread dequeue-->process */
            uploadInProgress = true;
            // The flag is set before queueing so that a pause right after sending still posts the
            // notification.
            WickrSession.getActiveSession().getUploadQueue().enqueueComposeContext(composeContext);
            // API 11 and later animate to the end; older versions switch to always-scroll
            // transcript mode stacked from the bottom.
            if (Build.VERSION.SDK_INT >= 11) {
            	mListView.smoothScrollToPosition(adapter.getCount());
            } else {
            	mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        		mListView.setStackFromBottom(true);
            }
            // A send that started from a shared image closes the screen.
            if (alreadyWentToDoodle) {
                finish();
            }
        }
	}
	
    public void wickrButton(View v) {
    	// Toggles the options menu and raises it above sibling views when shown.
    	if (optionsMenuLayout.getVisibility() == View.GONE) {
    		optionsMenuLayout.setVisibility(View.VISIBLE);
            optionsMenuLayout.bringToFront();
    	} else {
    		optionsMenuLayout.setVisibility(View.GONE);
    	}
    }
    
    public void timerButton(View v) {
    	// Swaps the compose bar for the timer panel and hides the keyboard; closeTimer swaps back.
    	optionsMenuLayout.setVisibility(View.GONE);
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	timerLayout.setVisibility(View.VISIBLE);
        timerLayout.bringToFront();
        layoutBottom.setVisibility(View.GONE);
    }
    
    public void cameraButton(View v) {
    	// Refuses when MAX_NUM_OF_ATTACHMENTS (3) are already attached; a manager whose list is
    	// null is discarded first, and any exception aborts without a dialog. Otherwise a
    	// two-choice dialog picks picture or video.
    	try {
	    	if (mWickrAttachmentManager != null && mWickrAttachmentManager.getAttachments() == null) {
	    		mWickrAttachmentManager = null;
	    	}
	    	if (mWickrAttachmentManager != null && mWickrAttachmentManager.getAttachments().size() == MAX_NUM_OF_ATTACHMENTS) 
	        {
	    		WickrUtil.showDialogWithTitle(this, getResources().getString(R.string.Max_Attachment_Size_Reached), getResources().getString(R.string.There_is_currently_a_limit_of_3_attachments_per_message));
	    		return;
	        }
    	}
    	catch (Exception e)
    	{
    		return;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Capture)).setItems(new String[]{getString(R.string.Picture), getString(R.string.Video)}, new DialogInterface.OnClickListener() {
			// video capture needs API 11 or later; older versions only get a toast
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					Intent cameraIntent = new Intent(ConvoDetailActivity.this, WickrSecureCam.class);
					WickrUtil.startActivityForResult(ConvoDetailActivity.this, cameraIntent,  CAMERA_TAKE_IMAGE);
					break;
				case 1:
					// Video capture needs Honeycomb (API 11) or later; older devices only get a
					// toast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Intent videoIntent = new Intent(ConvoDetailActivity.this, WickrSecureVideo.class);
						WickrUtil.startActivityForResult(ConvoDetailActivity.this, videoIntent, CAMERA_TAKE_VIDEO);
					} else {
						Toast.makeText(ConvoDetailActivity.this, "This functionality is not supported in OS 2.3 or earlier.", Toast.LENGTH_SHORT).show();	
					}
				}
			}
        });
        builder.create();
        builder.show();
    }
    
    public void galleryButton(View v) {
    	// Same three-attachment limit as cameraButton, then a system picker is opened for any
    	// openable image.
    	try {
	    	if (mWickrAttachmentManager != null && mWickrAttachmentManager.getAttachments() == null) {
	    		mWickrAttachmentManager = null;
	    	}
	    	if (mWickrAttachmentManager != null && mWickrAttachmentManager.getAttachments().size() == MAX_NUM_OF_ATTACHMENTS) {
	    		WickrUtil.showDialogWithTitle(this, getResources().getString(R.string.Max_Attachments_Reached), getResources().getString(R.string.There_is_currently_a_limit_of_3_attachments_per_message));
	    		return;
	        }
    	}
    	catch (Exception f)
    	{
    		return;
    	}
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		WickrUtil.startActivityForResult(ConvoDetailActivity.this, intent, GALLERY_TAKE_IMAGE);
    }
    
	
    public void audioButton(View v) {
    	// Swaps the compose bar for the audio panel and binds the record button, chronometer and
    	// labels, so the recording methods depend on this having run. Each chronometer tick stops
    	// the recording once elapsed time passes the helper's maximum.
    	layoutBottom.setVisibility(View.GONE);
        optionsMenuLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.VISIBLE);
        audioLayout.bringToFront();
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (!hasError) {
	        audioHelper.setBufferSize();
	        
	        mChronometer = (Chronometer)findViewById(R.id.chrono);
	        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer chronometer) {
					long elapsedMillis = (SystemClock.elapsedRealtime() - mChronometer.getBase());
					if (elapsedMillis > audioHelper.getMaxRecordingTime()) {
						Toast.makeText(ConvoDetailActivity.this, getString(R.string.recording_limit_reached), Toast.LENGTH_LONG).show();
						stopRecordingOfAudio();
					}
				}
	        });
			
			btn = (Button)findViewById(R.id.btn);   
			playButton = (ImageButton)findViewById(R.id.playButton);
			reloadButton = (ImageButton)findViewById(R.id.reload);
			audioTextView = (TextView)findViewById(R.id.audioTextView);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleAudio(false);
				}
			});
        }
    }
    
    TextView audioTextView;
    
    
    /**
     * forceStopRecording always takes the stop path; an exception while starting is swallowed and
     * leaves isRecording false.
     */
    private void toggleAudio(boolean forceStopRecording) {
    	try {
	    	if (!isRecording && !forceStopRecording) {
				startRecordingOfAudio();
				btn.setBackgroundResource(R.drawable.ic_action_big_mic_selected);
				isRecording = true;
				audioTextView.setText(getString(R.string.Tap_mic_to_stop_recording));
			}
			else {
				stopRecordingOfAudio();
				isRecording = false;
			}
    	} catch (Exception e) {}
    }
    
    
    
    public void documentButton(View v) {
    	Toast.makeText(this, "Documents will be added soon.", Toast.LENGTH_LONG).show();
    }
	
	
	/**
	 * Starts the helper's recorder, then resets the chronometer base to now; recordingStarted lets
	 * stopRecordingOfAudio tell a too-short recording from a stop with nothing started.
	 */
	protected void startRecordingOfAudio() throws Exception {
		
		audioHelper.startRecordingOfAudio();
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		recordingStarted = true;
	}

	private boolean recordingStarted;
	/**
	 * A chronometer still reading "00:00" means under one second: the panel and data reset, and
	 * the too-short toast shows if recording had started. Otherwise the seconds field after the
	 * colon is stored as recordingLength, so "01:15" gives 15, and the play, reload and send
	 * controls appear.
	 */
	public void stopRecordingOfAudio() {
		try{
			if (mChronometer.getText().toString().equals("00:00")) {
				resetAudioGuiAndData();
				audioHelper.stopRecordingOfAudio();
				if (recordingStarted) Toast.makeText(this, getString(R.string.your_recording_must_be_longer_than_1_second),Toast.LENGTH_SHORT).show();
				recordingStarted = false;
			} else {
				recordingLength = Integer.valueOf(mChronometer.getText().toString().split(":")[1]);
				mChronometer.stop();
				sendAudioButton.setVisibility(View.VISIBLE);
				playButton.setImageResource(R.drawable.ic_action_big_speaker);
				audioHelper.stopRecordingOfAudio();
				playButton.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.VISIBLE);
				btn.setVisibility(View.INVISIBLE);
				audioTextView.setText(getString(R.string.touch_to_play));
			}	
		} catch (Exception e) {
			
		}
	}

	
	private void stopAudioRecordingPlayback() {
		if (audioHelper != null) {
			if (audioHelper.isRecordingPlaying()) {
				audioHelper.stopPlayback();
			}
		}
	}
	
	/**
	 * Stops playback only when msgId matches the message the helper is playing, so deleting or
	 * expiring another message leaves it running.
	 */
	private void stopAudioPlaybackForMessageId(String msgId) {
		if (audioHelper != null && msgId != null) {
			if (msgId.equals(audioHelper.getAudioMsgId())) {
				audioHelper.stopPlayback();
			}
		}
	}
	
	public void onClickPlayRecording(View v) {
		audioHelper.onClickPlayRecording(playButton);
	}
	
	public void onClickReload(View v) {
		stopAudioRecordingPlayback();
		isRecording = false;
		resetAudioGuiAndData();
	}
	
	/**
	 * Commits recipients first; with none, it returns to edit mode. A recording longer than the
	 * TTL in seconds, say 40 s against 30 s, asks for confirmation. When sent, the audio bytes are
	 * queued as an audio message and the panel resets.
	 */
	public void sendAudioRecording(View v) {
		stopAudioRecordingPlayback();
		initConvo();
		if (convo == null) {
			Toast.makeText(this, "You must address this conversation to someone before sending.", Toast.LENGTH_SHORT).show();
			editMode = true;
			return;
		}
		if (recordingLength > mCurrentTtl) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.Warning_0021));
			alertDialogBuilder.setMessage(getString(R.string.The_recording_length_is_longer_than_the_message_expiration)).setCancelable(true)
			.setPositiveButton(getString(R.string.Send_Anyway),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (audioHelper.audio != null) {
						WickrComposeCtx composeContext = new WickrComposeCtx(WickrMsgClass.WICKR_AUDIO_MESSAGE, convo, mCurrentTtl);
				        composeContext.setAudio(audioHelper.audio);
						WickrSession.getActiveSession().getUploadQueue().enqueueComposeContext(composeContext);
						audioLayout.setVisibility(View.GONE);
				        layoutBottom.setVisibility(View.VISIBLE);
				        resetAudioGuiAndData();
					}
				}
			}).setNegativeButton("Back",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();	
		} else {
			if (audioHelper.audio != null) {
				WickrComposeCtx composeContext = new WickrComposeCtx(WickrMsgClass.WICKR_AUDIO_MESSAGE, convo, mCurrentTtl);
		        composeContext.setAudio(audioHelper.audio);
				WickrSession.getActiveSession().getUploadQueue().enqueueComposeContext(composeContext);
				audioLayout.setVisibility(View.GONE);
		        layoutBottom.setVisibility(View.VISIBLE);
		        resetAudioGuiAndData();
			}	
		}
	}
	
	/**
	 * Clears the recorded bytes, the recorder's temporary file and the chronometer, and returns
	 * the controls to the record state; the views must already be bound by audioButton.
	 */
	private void resetAudioGuiAndData() {
		audioHelper.audio = null;
		btn.setBackgroundResource(R.drawable.ic_action_big_mic);
		audioTextView.setText(getString(R.string.Tap_mic_to_start_recording));
		sendAudioButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		btn.setVisibility(View.VISIBLE);
		deleteFile("audiorecorder.mp4");
		reloadButton.setVisibility(View.GONE);
		mChronometer.stop();
		mChronometer.setText("00:00");
	}
	
	public void closeAudio(View v) {
		// Stops any playback and a running recording before resetting, then returns to the compose
		// bar.
		stopAudioRecordingPlayback();
		toggleAudio(true);
		resetAudioGuiAndData();
		audioLayout.setVisibility(View.GONE);
        layoutBottom.setVisibility(View.VISIBLE);
	}
	
	public void closeTimer(View v) {
		timerLayout.setVisibility(View.GONE);
        layoutBottom.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Updates the labels and mCurrentTtl; with updateSeekbarNeeded, an exact match in allowedTime
	 * selects its index and any other value ends at the last index. setProgress fires
	 * onProgressChanged, which sets mCurrentTtl to the bar's value; the final assignment then
	 * restores the exact requested seconds.
	 */
	public void updateDisplay(long timeInSeconds, boolean updateSeekbarNeeded) {
		timerTextView.setText(WickrUtil.seekbarDestructTimeString(getApplicationContext(), timeInSeconds));
		messageField.setHint(WickrUtil.destructTimeToStringFormal(timeInSeconds));
		if (updateSeekbarNeeded) {
			boolean appliedNewValue = false;
			for (int i = 0; i < WickrUtil.allowedTime.length; i ++) {
				if (WickrUtil.allowedTime[i] == timeInSeconds) {
					timerSeekBar.setProgress(i);
					appliedNewValue = true;
					break;
				} else if (i == 0) {
					
				} else if (WickrUtil.allowedTime[i-1] < timeInSeconds && WickrUtil.allowedTime[i] > timeInSeconds) {
					timerSeekBar.setProgress(i);
				}
			}

			if (!appliedNewValue) {
				timerSeekBar.setProgress(timerSeekBar.getMax());
			}
		}
		mCurrentTtl = timeInSeconds;
	}
	
	/* shows an attachment thumbnail in the attachment strip */
	public void addAttachmentView(WickrAttachmentImageView view)
	{
		attachmentsLayout.setVisibility(View.VISIBLE);
    	horizontalRuleView.setVisibility(View.VISIBLE);
		attachHere.setVisibility(View.VISIBLE);
		attachHere.addView(view);
	}

	/* removes an attachment thumbnail; hides the strip once no attachments are left */
	public void removeAttachmentView(WickrAttachmentImageView view, int index, boolean isRemovedImageBeingReplaced, WickrAttachmentManager wickrAttachmentManager)
	{
		attachHere.removeView(view);
		// Only an empty list hides the strip; when the removal is part of replacing an image, the
		// manager is kept so the replacement can be added to it.
		if (wickrAttachmentManager.getAttachments().size() == 0) {
	    	attachmentsLayout.setVisibility(View.GONE);
	    	horizontalRuleView.setVisibility(View.GONE);
	    	if (isRemovedImageBeingReplaced == false)
	    	{
	    		clearWickrAttachmentManager();
			}
	    }
	}
	
	@Override
	protected void onStop() {
		// Stops and releases the helper's AudioTrack if it is initialized, and resets the playing
		// message's icon and progress; any exception is only logged.
		if (!hasError) {
			try {
				if (audioHelper.at != null) {
					if (audioHelper.at.getState() == AudioTrack.STATE_INITIALIZED) {
						audioHelper.at.stop(); 
						audioHelper.at.release();
						audioHelper.at.flush();
						audioHelper.setPlaying(false);
					}
					if (audioView != null) {
						audioView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_up));
						audioView.getDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
						audioProgressBar.setProgress(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}	
		super.onStop();
	}
	
	public void clearWickrAttachmentManager()
	{
		// Also clears the static WickrAttachmentManager.oneImage, which is shared beyond this
		// instance.
		WickrAttachmentManager.oneImage = null;
		mWickrAttachmentManager = null;
	}
	
	private WickrUserFilterAdapter getUserFilterAdapter()
	{
		// A new user filter adapter is built from the current user cache on every call.
		userFilterAdapter = new WickrUserFilterAdapter(WickrUser.getUserCacheList(), this, false);
        return userFilterAdapter;
	}
	
	private WickrContactBookFilterAdapter getContactBookFilterAdapter() {
		// Created once from the fetched contacts and reused, so its filter state survives the
		// merge adapter being rebuilt.
		if (contactFilterAdapter == null) {
			contactFilterAdapter = new WickrContactBookFilterAdapter(contactFetcher.getContacts(), this);
			contactFilterAdapter.setActivity(this);
			contactFilterAdapter.setContactActivity(this);
		}
		return contactFilterAdapter;
	}
	
	/**
	 * Builds the picker adapter: known users, the contacts header, contacts and a newly inflated
	 * search row that starts inactive. Clicking the search row opens a lookup popup for the typed
	 * id, adds the resolved user on dismissal, and clears both filters and the typed text.
	 */
	private MergeAdapter getFriendMergeAdapter() {
		customSearchTextView = getLayoutInflater().inflate(R.layout.item_contact_filter, null);
		TextView textView = (TextView)customSearchTextView.findViewById(R.id.headerTextView);
		textView.setText(String.format(getString(R.string.Search_For__0025_0040ID_003a), getString(at.bookworm.R.string.app_name)));

		customSearchTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ContactPopupFragment fragment = new ContactPopupFragment(toField.getText().toString(), true);
				if (convo != null) {
					fragment.hideNewConversation(convo.getAllUsers().length == 1);
				}	
				fragment.setDismissInterface(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {						
						WickrUser user = fragment.getRepresentedUser();
						if (user != null)
							addButton(user);
					}
				});
				fragment.show(getSupportFragmentManager(), "fragment_add_contact");
				userFilterAdapter.getFilter().filter("");
				contactFilterAdapter.getFilter().filter("");
				toField.setText(null);
			}
		});

		friendMergeAdapter = new MergeAdapter();
		friendMergeAdapter.addAdapter(getUserFilterAdapter());
		friendMergeAdapter.addView(androidContactsTextView);
		friendMergeAdapter.addAdapter(getContactBookFilterAdapter());
		friendMergeAdapter.addView(customSearchTextView);
		friendMergeAdapter.setActive(customSearchTextView, false);
		
		return friendMergeAdapter;
	}
	
	// this is the array of the names we have in our username to add in 'to' field
    protected ArrayList<WickrUser> names;
    
    // this is the autoComplete text view so the name doesn't need to be typed in one by one:
    protected AutoCompleteTextView toField;
    
    protected TextView toFieldHidden;
    
    // to see if we add country code automatically (if our first digit is 0-9 we want to add the cc)
    boolean countryCodeInserted;
    
    // set once the user deletes an inserted country code, so it isn't added again
    boolean doNotAddCountryCode;
    
	ImageButton sendButton;
    
    /**
     * Summarizes recipients: a single name alone, or the first name plus a count of the rest, so
     * three recipients show "<first> + 2 other(s)".
     */
    public void setChipOfUsers() {
		if (names.size() > 0 && names.size() <2) {
			toFieldHidden.setText(names.get(0).getPrimaryName());
		} else if (names.size() > 1) {
			toFieldHidden.setText(names.get(0).getPrimaryName() + " + " + (names.size() - 1) + " other(s)");
		} else {
			toFieldHidden.setText("");
		}
	}
    
    /**
     * Adds a recipient token unless the user is already in names or nine are already chosen. Both
     * country-code flags reset so the next typed id can receive a code again, and focus moves to
     * the summary field.
     */
    private void addButton(final WickrUser c)
    {
    	doNotAddCountryCode = false;
		countryCodeInserted = false;
    	
        // we don't want to have duplicates
        if (names.contains(c)) {
            WickrUtil.showDialog(this, String.format(getResources().getString(R.string.You_have_already_added__0025_0040_to_the_conversation), c.getPrimaryName()));
            toField.setText(null);
        } else {
        	// With 9 recipients already chosen, a tenth is rejected.
        	if (names.size() < 9) {
	        	names.add(c);       	
	        	
	        	// a token showing the added user's name
	        	final TextView myBtn = new TextView(this);
	        	myBtn.setTag("name");
	        	myBtn.setText(c.getPrimaryName());
	        	myBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				tokenPopup(v, c, myBtn);
	    			}
	            });
	        	
	        	
	        	 float scale = getResources().getDisplayMetrics().density;
	             // 24 dp in pixels with rounding: at density 2.0 this is 48.5, truncated to 48.
	             int pixels = (int) (24 * scale + 0.5f);
		        myBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray));
		        myBtn.setMinHeight(pixels);
	        	
	
	        	// The token goes in at index names.size(), the count after adding.
	        	tokenLayout.addView(myBtn, names.size());
	        	tokens.add(myBtn);
	        	
	        	// need to do this, otherwise the text stays!
	            toField.setText(null);
	            tokenLayout.invalidate();
        	} else {
        		WickrUtil.showDialog(this, String.format(getResources().getString(R.string.Currently__0025_0040_only_allows_for_groups_up_to_9_people), getResources().getString(at.bookworm.R.string.app_name)));
        	}

            if (names.size() > 0) {
	        	sendButton.setEnabled(true);
	        }

            toFieldHidden.requestFocus();
        }
    }
    
	// we want to be able to remove one if the user makes a mistake (or changes their mind about adding to a convo)
	public void tokenPopup(View v, final WickrUser c, final TextView myBtn){
		// Asks for confirmation before removing the tapped token and its user.
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
		alertDialogBuilder2.setTitle(getResources().getString(R.string.Remove));
		alertDialogBuilder2.setMessage(getResources().getString(R.string.Remove) + " " + c.getPrimaryName()).setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.Yes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				removeButton(myBtn, c);
				dialog.cancel();
			}
		}).setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog2 = alertDialogBuilder2.create();
		alertDialog2.show();
	}
	
	/**
	 * Collects views with the given tag depth-first and calls removeView for each on root; a match
	 * nested deeper is returned but is not a child of root, so that call leaves it in place.
	 */
	private ArrayList<View> getViewsByTag(ViewGroup root, String tag){
	    ArrayList<View> views = new ArrayList<View>();
	    final int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        final View child = root.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            views.addAll(getViewsByTag((ViewGroup) child, tag));
	        }
	        final Object tagObj = child.getTag();
	        if (tagObj != null && tagObj.equals(tag)) {
	            views.add(child);
	        }

	    }
	    for(View view : views) {
	    	root.removeView(view);
	    }
	    return views;
	}
	
	/**
	 * Removes the token and its user and refreshes the summary; with no recipients left the send
	 * button is disabled.
	 */
	private void removeButton(TextView myBtn, WickrUser c) {
        tokenLayout.removeView(myBtn);
        names.remove(c);
        setChipOfUsers();
        // if we have 0 people in our names list, no one to send to, so therefore disable sendButton
        if (names.size() == 0) {
            sendButton.setEnabled(false);
        }
    }
    
	@Override
	public void onClick(View v) {
		// Only the send button is routed here, to sendButton.
		switch(v.getId()) {
			case R.id.sendButton: sendButton(v); break;
		}
	}

	View.OnTouchListener onClickTokenLayoutListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				toField.requestFocus();
			    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			return false;
		}
	};

	
	View.OnTouchListener onClickTokenLayoutHiddenListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				toFieldHidden.requestFocus();
			}
			return false;
		}
	};
	
	/**
	 * The user adapter is filtered directly and the contact adapter with a callback; when that
	 * filter completes, a new merge adapter holding the filtered contact list replaces
	 * friendMergeAdapter and is set on the list.
	 */
	public void filterBothAdapters(CharSequence s) {
		userFilterAdapter.getFilter().filter(s);
		contactFilterAdapter.getFilter().filter(s, new Filter.FilterListener(){

			@Override
			public void onFilterComplete(int count) {
				MergeAdapter tempMergeAdapter = new MergeAdapter();
				tempMergeAdapter.addAdapter(userFilterAdapter);
				tempMergeAdapter.addView(androidContactsTextView);
				tempMergeAdapter.addAdapter(contactFilterAdapter.filteredList);
				tempMergeAdapter.addView(customSearchTextView);
				friendMergeAdapter = tempMergeAdapter;
				
				ListView list = (ListView) findViewById(R.id.list);
		        list.setAdapter(friendMergeAdapter);
			}
		});
	}
    
    /**
     * Opens and closes a stream to probe the URI; only FileNotFoundException counts as missing,
     * and other I/O errors are logged and count as present.
     */
    private boolean doesContentExist(Uri uri) {
		try {
		    InputStream stream = getContentResolver().openInputStream(uri);
		    stream.close();
		    return true;
		} catch (FileNotFoundException e) {
		    return false;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return true;
	}
    
    /**
     * Loads the picked image into the attachment manager in the background under a progress
     * dialog; on success it opens the doodle editor under the camera-image request code, so its
     * result joins the camera branch of onActivityResult.
     */
    private void handleImageFromGallery(Uri uri) {
    	if (mWickrAttachmentManager == null) {
    		mWickrAttachmentManager = new WickrAttachmentManager(ConvoDetailActivity.this);
    	}
        if (!doesContentExist(uri)) { 
        	Toast.makeText(ConvoDetailActivity.this, R.string.The_attachment_you_picked_no_longer_exists, Toast.LENGTH_LONG).show();
        } else {
        	final ProgressDialog pd = new ProgressDialog(this);
        	pd.setMessage("Loading image...");
        	pd.show();
        	mWickrAttachmentManager.setFinishAsyncTaskListener(new WickrAttachmentManager.OnFinishedAsyncTask() {
				@Override
				public void onFinish(boolean success) {
					if (success) {
						pd.dismiss();
						Intent doodleIntent = new Intent(ConvoDetailActivity.this, MainDoodleActivity.class);
						WickrUtil.startActivityForResult(ConvoDetailActivity.this, doodleIntent, CAMERA_TAKE_IMAGE);						
					} else {
						pd.dismiss();
						Toast.makeText(ConvoDetailActivity.this, R.string.The_attachment_you_picked_is_not_a_valid_format, Toast.LENGTH_LONG).show();						
					}
				}
			});					
			mWickrAttachmentManager.imageToByteArray(uri);
		}
    }
}
