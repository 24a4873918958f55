/*
 * A camera fragment that records a short video in one of two modes, chosen by the
 * "setKeyValidation" argument. In the plain mode, stopping the recording returns RESULT_OK to the
 * host activity and closes it. In the key-validation mode, a once-per-second timer shows spoken
 * prompts and reveals the key string on screen while recording. After stopping, the record button
 * becomes a replay toggle, and "save" sends the file as a key video message. Recording writes to
 * filesDir/temp_vids/video.mp4 through WickrCameraHost, and replay and send both read the file
 * back from that path.
 */
package com.lanbetro.gui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.lanbetro.gui.WickrAttachmentDisplayView;
import com.lanbetro.gui.WickrSecureVideo;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.wickr.WickrAttachment;
import com.lanbetro.wickr.WickrComposeCtx;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrMsgClass;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@TargetApi(11)
public class WickrSecureVideoFragment extends com.commonsware.cwac.camera.CameraFragment
{
	/**
	 * Static, so the state is shared by every instance; recordingToggle flips it, and the record
	 * button listener reads it to decide whether to start the timer.
	 */
	public static boolean isRecording = false;
	public static int currentAttachmentIndex = 0;
	public static boolean attachmentInProgress ;
	private static final String KEY_USE_FFC = "com.commonsware.cwac.camera.demo.USE_FFC";
	/**
	 * Set in onAttach and used to drive the chronometer and to finish the activity from click
	 * handlers and async tasks.
	 */
	static public WickrSecureVideo thisActivity = null; // for callbacks
	ViewGroup mainViewGroup ;
	private ProgressDialog pd;
	public WickrAttachment mWickrAttachments ;
	private static final int CONTENT_REQUEST = 1337 ;
	/**
	 * Camera host installed in onCreate before any recording; it fixes the camera side, the output
	 * path and the recorder profile.
	 */
	private WickrCameraHost CurrentCamera ;
	private WickrAttachmentDisplayView attachmentDisplayView = null ;
	/**
	 * True while the recorded key video is being played back; it makes the next replay-button tap
	 * stop playback instead of starting it.
	 */
	private boolean replay = false ;
	/**
	 * Current playback timer; Stop() is called on it only while replay is true, so it is always
	 * set by then.
	 */
	private WaitForKeyVideoToFinish exec = null ;
	public static Context mContext ;
	private Handler updateBarHandler = new Handler();
	private ProgressBar dialog = null;
	Button reject ;
	ImageView button ;
	ImageView upperButton ;
	Button accept ;
	private String usrToCall ;
	ImageButton flashButton ;
	/**
	 * Message sent by the save button; CircularWait polls its outbox message and deletes it when
	 * done.
	 */
	public WickrComposeCtx composeContext = null ;
    /**
     * Each key cell view mapped to its on-screen rectangle, captured once in onCreate.
     */
    protected Map<View, Rect> cells = new HashMap<View, Rect>();
    /**
     * Key cells by position 1 to 13; the timer fills cell n with characters 2n-2 and 2n-1 of the
     * key string.
     */
    protected Map<Integer, View> cellsRef = new HashMap<Integer, View>();
    protected boolean hasCoordinatesPopulated ;
    private long startTime = 0L;
    private int zoomLevel = 0;
    private int maxZoomLevel = 0;
    private Boolean zoomSupport = false ;
    private Boolean std = false ;
    private Handler customHandler = new Handler();
    private SeekBar zoomer = null ;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;
    /**
     * Replaced in onCreate by whether the "setKeyValidation" argument equals "true"; it selects
     * the prompt, reveal and send flow.
     */
    private boolean keyValidation = true ;
    /**
     * Stays null if no "keyValidationString" argument was given; the record button starts the
     * timer only when it is non-null.
     */
    private String keyValidationStr = null ;
    private TextView helpTV , valueTV;
    /**
     * Index of the next key character pair to reveal; it advances by 2 on each tick after the
     * sixth.
     */
    private int textLocation = 0 ;
    /**
     * Counts timer ticks since recording began; each prompt step is keyed to an exact tick value.
     */
    private int updatesCounter = 0 ;
    /**
     * Set once recording stops, so the timer does not fire the automatic stop click at tick 20
     * after a manual stop.
     */
    private boolean clickPerformed = false ;


    // Ticks once per second while recording the key video: shows the prompts and reveals the key two characters at a time
    private Runnable updateTimerThread = new Runnable() {

    	// Reposts itself first, so it keeps ticking every second until a removeCallbacks call; the
    	// first run is posted with no delay, so tick 1 comes right when recording starts.
    	public void run() {
    		// Rescheduling before the work means an exception later in the body would still leave
    		// the next tick queued.
    		customHandler.postDelayed(this, 1000);
    		updatesCounter ++;
    		if (updatesCounter == 1){
    			helpTV.setText("\n\n\n\nMy name is ______.") ;
    		}
    		if (updatesCounter == 3){
    			java.text.DateFormat df = DateFormat.getDateFormat(getActivity());
    			String formattedDate = df.format(new Date()).toString(); 	
    			helpTV.setText("\n\n\n\nToday is " +formattedDate +"... ") ;
    		}
    		// At tick 6 all thirteen key cells, hidden during setup, are made visible so the pairs
    		// can be written into them.
    		if (updatesCounter == 6){
    			helpTV.setText("\n\n\n\nMy key is: ") ;

    			for (int i = 1 ; i <= 13 ; i++)
    				cellsRef.get(i).setVisibility(View.VISIBLE);
    		}
    		// The bound keeps substring(textLocation, textLocation+2) inside the string: for a
    		// 26-character key the last pair is 24 to 26, filling cell 13 at tick 19; with an odd
    		// length the single trailing character fails the test and is not shown.
    		if (updatesCounter > 6 && !keyValidationStr.isEmpty() && textLocation < (keyValidationStr.length()-1)){

    			// textLocation is even, so this is textLocation/2 + 1: for example, 0 gives cell 1
    			// and 4 gives cell 3.
    			int loc = (int) (Math.ceil(textLocation/2) + 1) ;

    			TextView t = (TextView)cellsRef.get(loc); 

    			t.setText(keyValidationStr.substring(textLocation,textLocation+2));
    			textLocation = textLocation + 2 ;
    		}
    		// About nineteen seconds after recording starts, the stop is triggered through the
    		// button's own listener, so the stop flow is the same as a manual tap.
    		if (updatesCounter == 20 && clickPerformed == false){
    			button.performClick();
    		}
    	}
    };

	
	/**
	 * The caller's bundle is changed in place and must be non-null; WickrCameraHost later reads
	 * the front-camera flag back from the arguments.
	 */
	public static WickrSecureVideoFragment newInstance(boolean useFFC, Bundle args) {
		WickrSecureVideoFragment f = new WickrSecureVideoFragment();
		args.putBoolean(KEY_USE_FFC, useFFC);
		f.setArguments(args);
		return f;
	}
	
    // Returns the rectangle of the view in global screen coordinates
    private Rect getRawCoordinatesRect(View view)
    {
        // Example: a 50x30 view whose top-left corner is at screen point (100, 200) gives the
        // rectangle left 100, top 200, right 150, bottom 230.
        int[] coords = new int[2];
        
        // Get the integer array coords filled with the
        // physical X and Y of the top left corner of the view
        view.getLocationOnScreen(coords);
        
        Rect rect = new Rect();
        rect.left = coords[0];
        rect.top = coords[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate looks up views through getActivity(), so the host activity's layout must
		// already hold the record, switch, flash, table and bottom-bar views.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The host must be set before the camera fragment opens the camera, because it chooses the
		// front or back camera and the video file.
		CurrentCamera = new WickrCameraHost(getActivity());
		setHost(CurrentCamera);
		
		button = (ImageView) getActivity().findViewById(R.id.takeVideoButton);		
        
        // Key-validation mode needs the string "true"; a missing argument or any other value
        // selects the plain recording mode.
        if (getArguments().getString("setKeyValidation") != null && getArguments().getString("setKeyValidation").equals("true")){
            keyValidation = true ;
            
            // The other user's ID comes from the activity intent, not from the fragment arguments,
            // and it becomes the recipient when the save button is pressed.
            if (getActivity().getIntent().getExtras().getString("otherUser") != null)
            	usrToCall = getActivity().getIntent().getExtras().getString("otherUser");
            
            if (getArguments().getString("keyValidationString") != null){

                keyValidationStr = getArguments().getString("keyValidationString");
                valueTV = new TextView(getActivity().getApplicationContext());
                helpTV = new TextView(getActivity().getApplicationContext());
                TableLayout table = (TableLayout)getActivity().findViewById(R.id.tablepickup);
                // The cell lookup runs only once per instance; the rectangles are measured at this
                // point, so they reflect the layout as it stands during onCreate.
                if (hasCoordinatesPopulated == false) {
                    View view = table.findViewById(R.id.t1);
                    Rect rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(1,view);

                    view = table.findViewById(R.id.t2);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(2,view);


                    view = table.findViewById(R.id.t3);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(3,view);

                    view = table.findViewById(R.id.t4);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(4,view);

                    view = table.findViewById(R.id.t5);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(5,view);

                    view = table.findViewById(R.id.t6);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(6,view);

                    view = table.findViewById(R.id.t7);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(7,view);

                    view = table.findViewById(R.id.t8);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cells.put(view, rect);
                    cellsRef.put(8,view);
                    
                    view = table.findViewById(R.id.t9);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(9,view);

                    view = table.findViewById(R.id.t10);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(10,view);

                    view = table.findViewById(R.id.t11);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(11,view);
                    view = table.findViewById(R.id.t12);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(12,view);

                    view = table.findViewById(R.id.t13);
                    rect = getRawCoordinatesRect(view);
                    cells.put(view, rect);
                    cellsRef.put(13,view);

                    // Cells stay hidden until tick 6 of the timer, so the key is not on screen
                    // before the prompts reach it.
                    for (int i = 1 ; i <= 13 ; i++)
                        cellsRef.get(i).setVisibility(View.GONE);

                    hasCoordinatesPopulated = true;
                }
                RelativeLayout relativelayout = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayout1);
                
                RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textparams.addRule(RelativeLayout.ABOVE, button.getId());
                textparams.addRule(RelativeLayout.CENTER_HORIZONTAL, button.getId());
                pd = new ProgressDialog(getActivity());

                valueTV.setBackgroundColor(Color.argb(0, 0, 255, 85));
                valueTV.setTextSize(50);
                valueTV.setText("test");
                valueTV.setId(9);
                RelativeLayout.LayoutParams textparamsh = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                upperButton = (ImageView) getActivity().findViewById(R.id.switchButton);
                
                textparamsh.addRule(RelativeLayout.BELOW, upperButton.getId());
                textparamsh.addRule(RelativeLayout.CENTER_HORIZONTAL, upperButton.getId());
                helpTV.setBackgroundColor(Color.argb(0, 0, 255, 85));
                helpTV.setTextSize(27);
                helpTV.setText("\n\n\n\nTap  record button when you are ready to begin...");
                helpTV.setTextColor(Color.WHITE);
                helpTV.setId(9);
   
                // The prompt text view is added under the switch button and is then rewritten by
                // the timer at ticks 1, 3 and 6.
                relativelayout.addView(helpTV,textparamsh);
            }
            else{
            	Toast.makeText(getActivity(), "Error - No Key received\n Contact administrator", Toast.LENGTH_SHORT);
            }
        }
        else {
        	// Plain mode hides the key table completely; only this branch looks at zoom support.
        	keyValidation = false ;
            TableLayout table = (TableLayout)getActivity().findViewById(R.id.tablepickup);
            table.setVisibility(View.GONE);

			try
			{
				zoomSupport = doesZoomReallyWork() ;
			}
			catch ( Exception e)
			{
				e.printStackTrace();
				zoomSupport = false ; 
				if (std)
					zoomSupport = true ;
			}
			finally 
			{
				zoomSupport = false ; 
			}
			
			if (zoomSupport)
			{
				zoomer = (SeekBar) getActivity().findViewById(R.id.zoomBar);
				zoomer.setMax(30);
				zoomer.setVisibility(View.VISIBLE);
				int step;
				step = ((zoomer.getProgress() / zoomer.getMax()));
				zoomer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					int progress = 0 ;
					 
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
					 
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}
					 
					@Override
					public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
					 
						// Only user drags start a zoom, and the bar is disabled until the zoom's
						// completion callback, so a new zoom request cannot start while one is
						// still running.
						if(fromUser)
						{
							zoomer.setEnabled(false);
							zoomTo(zoomer.getProgress()).onComplete(new Runnable() {

		                        @Override
		                        public void run() {
		                        	zoomer.setEnabled(true);

		                        }


		                    }).go();
						}
						progress = progresValue ;
					}
				});
			}
        }

        // The button is disabled for the length of the toggle so repeated taps cannot start or
        // stop recording twice.
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				button.setEnabled(false);
				recordingToggle();

				if (keyValidation){

                    // Removing callbacks first means the timer is never queued twice; it is
                    // restarted only when the toggle has just started recording and a key string
                    // exists.
                    customHandler.removeCallbacks(updateTimerThread);
                    if (isRecording && keyValidationStr != null)
                        customHandler.postDelayed(updateTimerThread, 0);

                    if (!isRecording()) {
                    }
				}
				button.setEnabled(true);
			}
		});

		// Tapping the flash button switches between off and torch; any other current mode counts
		// as on and is switched off.
		flashButton = (ImageButton) getActivity().findViewById(R.id.flashButton);


		flashButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
						setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						flashButton.setImageResource(R.drawable.flash_on);
					} else {
						setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						flashButton.setImageResource(R.drawable.flash_off);
					}
				}
				catch (NullPointerException e){
					
				}
			}

		});
		
		if (isFlashSupported()) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.GONE);
		}
	}
	
    /**
     * Flash is offered only on the back camera of a device that reports a camera flash.
     */
    private boolean isFlashSupported() {
       return !CurrentCamera.useFrontFacingCamera() && getActivity().getPackageManager()
           .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
     }
    
    
    @Override
    public void onPause() {
      // The torch is forced off when the fragment pauses so it is not left on in the background,
      // and the icon is kept in step.
      if (isFlashSupported()) {
        setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        flashButton.setImageResource(R.drawable.flash_off);
      }
      super.onPause();
    }

    @Override
    public void onDestroy() {
      // Stops the once-per-second prompt timer, which would otherwise keep posting itself after
      // the fragment is gone.
      customHandler.removeCallbacks(updateTimerThread);
      super.onDestroy();
    }
    
	/**
	 * Starts recording when isRecording is false and stops it otherwise. If record() throws, the
	 * flag stays false, so the next tap tries to start again.
	 */
	public void recordingToggle()
	{

		if (isRecording == false) {

			try {
				
				record();
				
				isRecording = true;
				startChrono();
				
				button.setImageResource(R.drawable.wickr_camera_stop);
			} catch (Exception e) {
			        e.printStackTrace();
			}


		}

		else if (isRecording == true) {
			try {
				showProgress();
				// The clock is stopped before stopRecording so recTime, which later times the
				// replay, covers only the recorded span.
				stopChrono();
				button.setImageResource(R.drawable.wickr_video_capture);
				
				stopRecording();

				clickPerformed = true ;
				
								
				isRecording = false;
								
				// Plain mode returns RESULT_OK with a "data" extra of "none" and closes the
				// activity; the in-app navigation flag is set before finish.
				if (keyValidation == false){
				    Intent retData = new Intent();
				    retData.putExtra("data", "none");
				    
				    if( getActivity() != null )
				    {
				        WickrSherlockFragmentActivity wcsfa = (WickrSherlockFragmentActivity) getActivity();
				        wcsfa.setNavigatingInApp( true );
				    }
	
				    getActivity().setResult(Activity.RESULT_OK, retData);
	
				    getActivity().finish();
				}else{
	
	                // Key mode shows the bottom bar and reuses the record button as a replay
	                // toggle next to the save and cancel buttons.
	                RelativeLayout bottomBar = (RelativeLayout) getActivity().findViewById(R.id.mainBottomBar);
	                bottomBar.setVisibility(View.VISIBLE);
	
	                reject = (Button) bottomBar.findViewById(R.id.cancel);
	                button.setImageResource(R.drawable.ic_action_video_message);
	                button.setImageResource(R.drawable.ic_navigation_refresh_light);
	                
	                // This listener replaces the record listener, so after the first stop the
	                // button never records again. It is created before accept is assigned below,
	                // but it only runs on a later tap, when accept is already set.
	                button.setOnClickListener(new View.OnClickListener() {

	    				@Override
	    				public void onClick(View v) {
	    					button.setImageResource(R.drawable.ic_action_playback_pause);
	
	                        if (replay){
	                        	button.setImageResource(R.drawable.ic_navigation_refresh_light);
	                            exec.Stop();
	
	                        } else{
	                            Intent retData = new Intent();
	                            retData.putExtra("data", "none");
	
	                            // Same path that WickrCameraHost uses for the recording, so this
	                            // reads the video just written.
	                            File storagePath = new File(getActivity().getFilesDir() + "/temp_vids");
	                            File file = new File( storagePath, "video.mp4");
	                            FileInputStream fis = null;
	                            try {
	                                fis = new FileInputStream(file.getAbsoluteFile());
	                            } catch (FileNotFoundException e) {
	
	                                e.printStackTrace();
	                            }
	
	                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                            byte[] buf = new byte[1024];
	                            try {
	                                for (int readNum; (readNum = fis.read(buf)) != -1;) {
	                                    bos.write(buf, 0, readNum);
	
	                                }
	                            } catch (IOException ex) {
	                                ex.printStackTrace();
	                            }
	                            byte[] byteArray = bos.toByteArray();
	                            try {
	                                bos.close();
	                                fis.close();
	
	                            } catch (IOException e) {
	                                e.printStackTrace();
	                            }
	                            mWickrAttachments = new WickrAttachment(byteArray);
	                            attachmentDisplayView = new WickrAttachmentDisplayView(getActivity(), mWickrAttachments,
	                                    "video2syk.mp4", false);
	                            mainViewGroup = (ViewGroup) getActivity().getWindow()
	                                    .getDecorView();                        
	                            // The player is added to the window's decor view at 350 by 400
	                            // pixels; WaitForKeyVideoToFinish removes it again when playback
	                            // time is up.
	                            mainViewGroup.addView(attachmentDisplayView, 350, 400);
	
	                            sendViewToFront(button);
	                            sendViewToFront(accept);
	                            sendViewToFront(reject);

	                            button.buildLayer();
	                            accept.buildLayer();
	                            reject.buildLayer();
	
	                            // replay is set before the task starts so that a tap during
	                            // playback goes to the stop branch.
	                            replay = true;
	                            exec = new WaitForKeyVideoToFinish();
	                            exec.execute("");
	                        }
	
	                    }
	                });
	                
	                // Save reads the same recorded file, wraps it as an attachment and queues a
	                // key video message to the user named in the intent's "otherUser" extra.
	                accept = (Button) bottomBar.findViewById(R.id.save);
	                accept.setEnabled(true);
	                
	                accept.setOnClickListener(new View.OnClickListener() {
	                	
	    				@Override
	    				public void onClick(View v) {
	                        File storagePath = new File(getActivity().getFilesDir() + "/temp_vids");
	                        File file = new File( storagePath, "video.mp4");
	                        FileInputStream fis = null;
	                        try {
	                            fis = new FileInputStream(file.getAbsoluteFile());
	                        } catch (FileNotFoundException e) {
	                            e.printStackTrace();
	                        }
	
	                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                        byte[] buf = new byte[1024];
	                        try {
	                            for (int readNum; (readNum = fis.read(buf)) != -1;) {
	                                bos.write(buf, 0, readNum);
	                            }
	                        } catch (IOException ex) {
	                            ex.printStackTrace();
	                        }
	                        byte[] byteArray = bos.toByteArray();
	                        try {
	                            bos.close();
	                            fis.close();
	
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	
	                        mWickrAttachments = new WickrAttachment(byteArray);
	                        final WickrUser oneUser = WickrUser.getUserWithID( usrToCall );
	            			final WickrUser[] allUsers = {oneUser};
	            			
	            			// Looks up the group ID for the one recipient, then gets that
	            			// conversation; the last argument is passed as true.
	            			final String vGroup = WickrConvo.getVGroupIDWithUsers(allUsers);
	            			WickrConvo convo = WickrConvo.getConvoWithvGroupID(vGroup, allUsers, null, true);
	            			
	            			WickrComposeCtx composeCtx = new WickrComposeCtx(WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE , convo,
	            			                                                 WickrSession.getActiveSession().getDefaultSDTime());
	            			composeCtx.setText("This is a key verification request from user: " + WickrSession.getActiveSession().getUserName().toString());
	            			composeCtx.addAttachment(mWickrAttachments);
	            			
	            			// The message goes to the upload queue; composeContext is kept so that
	            			// CircularWait can watch its outbox message.
	            			WickrSession.getActiveSession().getUploadQueue().enqueueComposeContext(composeCtx);
	            			
	            			composeContext = composeCtx ;
	            			CircularWait cw = new CircularWait();
	            			cw.execute("");
	            				    				
	    	    		}
	    			});
	                
	                // Cancel leaves without sending; the in-app navigation flag is set before the
	                // activity finishes.
	                reject.setOnClickListener(new View.OnClickListener() {

	    				@Override
	    				public void onClick(View v) {
	    				    ((WickrSherlockFragmentActivity)getActivity()).setNavigatingInApp( true );
	    			
	                        thisActivity.finish();
	                        if(attachmentDisplayView!= null){
	                        }
	
	
	                    }
	                });
				}
			}catch (RuntimeException e){
				clickPerformed = true ;
				isRecording = false ;
			}catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * Takes the view out of its parent and puts it back at child index 1; a view with no parent is
	 * left as it is.
	 */
	public static void sendViewToFront(final View child) {
	    final ViewGroup parent = (ViewGroup)child.getParent();
	    if (null != parent) {
	        parent.removeView(child);
	        parent.addView(child, 1);
	    }
	}
	
	
	/**
	 * Records the start in uptime milliseconds, which the sleep clock does not affect; stopChrono
	 * subtracts this value.
	 */
	public void startChrono() {
	    thisActivity.startChrono();
	    sartRecTime = SystemClock.uptimeMillis();

	    button.setEnabled(true);
	
	}
	
	/**
	 * Example: stopping 12,000 ms of uptime after startChrono gives recTime 12000, which the
	 * replay task splits into 19 waits.
	 */
	public void stopChrono() {
	    thisActivity.stopChrono();
	    recTime = SystemClock.uptimeMillis() - sartRecTime;
	}

	public void showProgress()
	{
	}
	
	/**
	 * Both values are replaced by uptime readings in startChrono and stopChrono when those run in
	 * order.
	 */
	public long sartRecTime = System.currentTimeMillis();
	public long recTime = System.currentTimeMillis();
	
    public void setStd( )
	{
		std = true ;
	}
	
	/**
	 * Removes the zoom bar from the main layout and drops the reference; repeat calls do nothing
	 * once it is null.
	 */
	public void removeZoomer(){
		if (zoomer != null){
			RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayout1);
			if (layout != null)
			{
				layout.removeView(zoomer);
			}
			zoomer = null ;
		}
	}
	
	@Override
	  public void onAttach(Activity activity) {
	      // This makes sure that the container activity has implemented
	      // the callback interfaces. If not, it throws an exception
	      super.onAttach(activity);
	      // The cast throws ClassCastException if the fragment is attached to any other activity
	      // type; the activity is stored in a static field.
	      thisActivity = (WickrSecureVideo)activity;
	  }
	
	/**
	 * Sends the system video-capture intent with output to a file in the public DCIM folder, using
	 * CONTENT_REQUEST as the request code.
	 */
	public void startVideoRecordForBB10(String FileName){
	    Intent i = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
	    
	    File dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
	    
	    i.putExtra( MediaStore.EXTRA_OUTPUT , Uri.fromFile( new File( dir, "CameraContentDemo.mp4" )));
	    startActivityForResult( i, CONTENT_REQUEST );
	}

	/**
	 * Results from the capture intent reach this method and are not acted on here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * Times the replay of the recorded video, since the player view is simply removed after a wait
	 * as long as the recording.
	 */
	private class WaitForKeyVideoToFinish extends AsyncTask<String, Void, String> {
	    @Override
        protected String doInBackground(String... params) {
	        // The wait is cut into 19 sleeps of recTime/19 so a Stop() request is noticed within
	        // one slice; for example, recTime 19000 gives 19 sleeps of 1000 ms.
	        for (int i = 0 ; i < 19 ; i++){
                try {

                    long sleep = recTime/19 ;
                    
                    if (i == 18){
                        sleep = sleep + (recTime%19);
                    }
                    Thread.sleep(recTime/19);
                    if (stop == true){
                        stop = false ;
                        replay = false;
				        // doInBackground runs off the UI thread, so the icon change is posted to
				        // the button's thread.
				        button.post(new Runnable() {
				            @Override
				            public void run() {
				                button.setImageResource(R.drawable.ic_navigation_refresh_light);
				            }
				        });
                        return "Executed" ;
                    }

                }
                catch (InterruptedException e) {
                    Thread.interrupted();

                }
	        }
            return "Executed";
        }

        /**
         * Written by Stop() on the UI thread and read by the background loop between sleeps; after
         * a stop the loop resets it and returns early.
         */
        private boolean stop = false ;
        public void Stop(){
            stop = true ;
        }

	        @Override
	        protected void onPostExecute(String result) {
	            // remove the playback view when done
	            mainViewGroup.removeView(attachmentDisplayView);
	            // Always resets the replay state and icon once the task ends, including after an
	            // early stop.
	            replay = false;
		        button.setImageResource(R.drawable.ic_navigation_refresh_light);
	    }
	}
	
	
	/**
	 * Shows a spinner while the queued key video uploads, then closes the activity whether or not
	 * the upload finished.
	 */
	private class CircularWait extends AsyncTask<String, Void, String>{
        ProgressDialog progress ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(WickrSecureVideoFragment.this.getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
            progress.setMessage("Sending...");
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            int jumpTime = 0;
            
        	// Each 100 ms poll adds 2, so the 1500 limit is reached after 750 polls, about 75
        	// seconds, if the message is still uploading.
        	while ((jumpTime < 1500) && (WickrSession.getActiveSession().getUploadQueue().msgIsUploading(composeContext.getOutboxMessage())) )
        	{
                try {
					Thread.sleep(100);
					jumpTime += 2 ;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            // A timed-out wait returns "Not Executed"; a finished upload returns "Executed".
            if (jumpTime >= 1500) {
           
                return "Not Executed" ;
            }else{
                return "Executed" ;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            WickrSherlockFragmentActivity activity = ((WickrSherlockFragmentActivity)getActivity());
            // The outbox message is deleted in both outcomes before the activity closes.
            composeContext.getOutboxMessage().delete();
            progress.dismiss(); 
            // Only the success path sets RESULT_OK on the activity; the other path finishes
            // without setting a result here.
            if (result != "Executed"){            
                activity.setNavigatingInApp( true );
                thisActivity.finish();
            } else {
                Intent retData = new Intent();
                retData.putExtra("data", "none");
                thisActivity.setResult(Activity.RESULT_OK, retData);
                activity.setNavigatingInApp( true );
                thisActivity.finish();
                }
        }
	}
	
    /**
     * Camera settings for this fragment: which camera to use, where the video is saved, and how
     * the recorder is configured.
     */
    class WickrCameraHost extends SimpleCameraHost {

        public WickrCameraHost(Context _ctxt) {
          super(_ctxt);
        }

        @Override
        public boolean useFrontFacingCamera() {
          // Reads the flag that newInstance put into the arguments.
          return(getArguments().getBoolean(KEY_USE_FFC));
        }
        
        @Override
        protected String getVideoFilename() {

          return("video.mp4");
        }
        
        @Override
        protected File getVideoDirectory() {
            // The folder under app-private storage is created if it does not exist, and is the
            // same folder the replay and save handlers read from.
            File file = new File(getActivity().getFilesDir() + "/temp_vids");
            file.mkdir();
            return(file);
          }
        
        
      @Override
      protected boolean scanSavedImage() {
        // Returning false keeps saved media from being passed to the media scanner.
        return(false);
      }
      
      @Override
      public void configureRecorderProfile(int cameraId,
                                           MediaRecorder recorder) {
       
        // Profiles are tried in the order 480p, QVGA, CIF; the first one the camera has is used,
        // and if none exists recording fails with IllegalStateException.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P));
          }
          else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA));
          }
          else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF));
          }
          else
          {
            throw new IllegalStateException("cannot find valid CamcorderProfile");
          }                            
          
          // On these HTC product names the frame size is forced to 640x480 after the profile is
          // applied.
          if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && (Build.PRODUCT.equalsIgnoreCase("evita") ||
            Build.PRODUCT.equalsIgnoreCase("htc_evita") || Build.PRODUCT.contains("primo")))
          {
        	  recorder.setVideoSize(640, 480);
          }
          // Bit rate is fixed at 1,000,000 bits per second, and recording length is capped by
          // WickrSecureVideo.MAX_RECORDING_TIME.
          recorder.setVideoEncodingBitRate(1000000);
          recorder.setMaxDuration(WickrSecureVideo.MAX_RECORDING_TIME);
      }
    } 
}
