/*
 * Shows a dialog about one person in one of three modes chosen by the constructor: a known user
 * with edit, favorite, block, hide, key and conversation actions; a phone-book contact being
 * checked with the server; or a new ID typed in and searched for. onCreateView hides and shows
 * views for the mode, and onResume starts the server lookup. The validator callbacks
 * userValidatorCompleted and userValidatorFailed then switch the layout to the found user or to a
 * not-found state with invite buttons. The fields mode, currentUser, isEditing and madeChanges are
 * shared by the single click listener and the helpers it calls. onDismiss cancels any pending
 * validator and detaches the privacy-list callbacks that onCreateView registered.
 */
package com.lanbetro.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.lanbetro.gui.EditCircleTextView;
import com.lanbetro.gui.WickrKeyVerificationActivity;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.helpers.WCInviteMethods;
import com.lanbetro.interfaces.WickrPrivacyManInterface;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrAttachmentManager;
import com.lanbetro.wickr.WickrContactValidator;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrLibraryException;
import com.lanbetro.wickr.WickrPrivacyMan;
import com.lanbetro.wickr.WickrPrivacyType;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidator;
import com.lanbetro.wickr.WickrUserValidatorInterface;
import com.lanbetro.wickr.WickrUserValidatorResult;
import com.lanbetro.wickr.WickrUserVerificationStatus;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact popup fragment, shows the info of a {@link Contact} or {@link WickrUser}.
 */
@SuppressLint("ValidFragment")
public class ContactPopupFragment extends DialogFragment implements WickrPrivacyManInterface, WickrUserValidatorInterface  {
	private Button editButton, closeButton;
	Button inviteButton, addContact, inviteText, inviteEmail;
	private TextView usernameTextView;
	TextView notFoundTextView;
	ImageView blockImage, conversationImage,
			  favoriteUnfavoriteImage, trashImage, favoriteImage, keyImage;
	private EditCircleTextView circleTextView;
	/**
	 * Set only by the contact constructor; it supplies the display name in the not-found text and
	 * the target of invite().
	 */
	private Contact currentContact = null;

	/**
	 * Fixed by the constructor, except that onActivityResult turns NEW into USER once an image is
	 * picked in NEW mode.
	 */
	public enum WickrContactPopupMode {
		WICKR_CONTACT_USER, WICKR_CONTACT_CONTACT, WICKR_CONTACT_NEW
	}	
	
	/**
	 * Request code passed to startActivityForResult in circleTextViewToggle and matched in
	 * onActivityResult.
	 */
	private final int GALLERY_TAKE_IMAGE = 100;
	private ProgressBar progressBar;
	/**
	 * isEditing follows setIsEditing; madeChanges turns true on a name or image change, is never
	 * reset here, and callers read it through madeChanges().
	 */
	private boolean isEditing = false, madeChanges = false;
	/**
	 * Set by the user constructor or by a successful lookup in userValidatorCompleted; null in the
	 * other two modes until then.
	 */
	private WickrUser currentUser = null;
	/**
	 * In NEW mode it holds the ID to search for; the text watcher overwrites it with each valid
	 * entry typed.
	 */
	private String currentSearchString = null;
	/**
	 * closeAutomatically dismisses the dialog after a successful lookup; hideConversationImage
	 * keeps the conversation icon hidden everywhere it would otherwise be shown.
	 */
	private boolean closeAutomatically = false, hideConversationImage = false;
	private WickrContactPopupMode mode;
		
	/**
	 * Image picked while in NEW mode, before a user exists to hold it.
	 */
	Bitmap userImage = null;
	/* edit text used for name */
	private EditText nameEditText;
	/**
	 * Called first from onDismiss, before the fragment cleans up.
	 */
	private DialogInterface.OnDismissListener dismissInterface = null;
	/**
	 * searchForUser and the contact lookup in onResume set this field; onDismiss cancels it if it is set.
	 */
	WickrUserValidator newValidator;
	
	View view;
	@SuppressLint("ValidFragment")
	public ContactPopupFragment(WickrUser user){
		super();
		currentUser = user;
		mode = WickrContactPopupMode.WICKR_CONTACT_USER;
	}
	
	@SuppressLint("ValidFragment")
	public ContactPopupFragment(Contact cont, boolean closeAutomatically){
		super();
		currentContact = cont;
		this.closeAutomatically = closeAutomatically;
		mode = WickrContactPopupMode.WICKR_CONTACT_CONTACT;
	}

	/**
	 * Construct a new {@link ContactPopupFragment} that prompts the user to add an account with the provided
	 * {@code currentSearchString}.
	 * @param currentSearchString   The string to be auto-populated in the account name field.
	 * @param closeAutomatically    If {@code true} the dialog will close itself after a successful lookup.
	 */
	public ContactPopupFragment(String currentSearchString, boolean closeAutomatically){
		super();
		// A bare name gets the suffix, so "alice" becomes "alice@axeso5"; "bob@x" keeps its own,
		// and null stays null.
		if(currentSearchString != null && currentSearchString.indexOf("@") == -1){
			currentSearchString = currentSearchString + "@axeso5";
		}
		this.currentSearchString = currentSearchString;
		this.closeAutomatically = closeAutomatically;
		mode = WickrContactPopupMode.WICKR_CONTACT_NEW;
	}

	/**
	 * Must be set before the dialog closes to be told of the dismissal.
	 */
	public void setDismissInterface(DialogInterface.OnDismissListener dInterface){
		dismissInterface = dInterface;
	}

	/**
	 * Read in onCreateView and in every later place that would show the conversation icon, so
	 * calling it before the view is built covers all of them.
	 */
	public void hideNewConversation(boolean isHidden){
		hideConversationImage = isHidden;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// setCancelable(false) in onCreateView stops the dialog from cancelling itself, so the
		// back key is caught here and closes the dialog through dismiss().
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK){
		            dismiss();
		            return true;
		        }
		        return false;
		    }
		});
	
		if(mode == WickrContactPopupMode.WICKR_CONTACT_CONTACT && newValidator == null){
			// The contact validator is kept in the newValidator field, so onDismiss cancels it,
			// and it is started only on the first resume.
			newValidator = new WickrContactValidator(this, currentContact);
			// A start failure goes to userValidatorFailed with a null code, so no server message
			// is set in notFoundTextView.
			try {
				newValidator.start();
			} catch (WickrLibraryException e) {
				e.printStackTrace();
				userValidatorFailed(e.getErrStatus(), null);
			}
		}
		
		// The suffix is removed for display; setText fires the NEW-mode text watcher, which stores
		// the bare name in currentSearchString, and addContact then searches at once. Example:
		// "alice@axeso5" shows as "alice" and is searched as "alice".
		if(mode == WickrContactPopupMode.WICKR_CONTACT_NEW && currentSearchString != null){
			nameEditText.setText(currentSearchString.replace("@axeso5", ""));
			addContact();
		}
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Touches outside the dialog do not close it; only the close button, the back key and the
		// actions that dismiss do.
		setCancelable(false);
		// The no-title window feature must be requested before the content view is added, so this
		// comes before inflating.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		view = inflater.inflate(R.layout.fragment_contact_popup, container);
		editButton = (Button) view.findViewById(R.id.editButton);
		closeButton = (Button) view.findViewById(R.id.closeButton);
		blockImage = (ImageView) view.findViewById(R.id.blockImage);

		usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
		circleTextView = (EditCircleTextView) view.findViewById(R.id.circleTextView);
		circleTextView.setOnClickListener(listener);
		// Starts in editing state; the CONTACT branch and setIsEditing later set it to match the
		// mode.
		circleTextView.setEditing(true);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		conversationImage = (ImageView) view.findViewById(R.id.conversationImage);
		
		favoriteUnfavoriteImage = (ImageView) view.findViewById(R.id.favoriteUnfavoriteImage);
		favoriteUnfavoriteImage.setOnClickListener(listener);
		favoriteImage = (ImageView) view.findViewById(R.id.favoriteImage);
		favoriteImage.setOnClickListener(listener);
		trashImage = (ImageView) view.findViewById(R.id.trashImage);
		trashImage.setOnClickListener(listener);

		inviteButton = (Button) view.findViewById(R.id.inviteButton);
		inviteButton.setOnClickListener(listener);
		addContact = (Button) view.findViewById(R.id.addContact);
		addContact.setOnClickListener(listener);
		inviteText = (Button) view.findViewById(R.id.inviteText);
		inviteEmail = (Button) view.findViewById(R.id.inviteEmail);
		keyImage = (ImageView) view.findViewById(R.id.advancedImage);
		// Stays hidden until setIsEditing(false) shows it for users other than the bot.
		keyImage.setVisibility(View.GONE);
		inviteText.setOnClickListener(listener);
		inviteEmail.setOnClickListener(listener);
		keyImage.setOnClickListener(listener);
		nameEditText = (EditText) view.findViewById(R.id.nameEditText);
		notFoundTextView = (TextView) view.findViewById(R.id.notFoundTextView);
		notFoundTextView.setVisibility(View.GONE);
		if(mode == WickrContactPopupMode.WICKR_CONTACT_USER){
			inviteButton.setVisibility(View.GONE);
			addContact.setVisibility(View.GONE);
			inviteText.setVisibility(View.GONE);
			inviteEmail.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			// The bot account loses all actions except close and block; setIsEditing(false) below
			// also skips showing them again for it.
			if(isWickrBotUser()){
				editButton.setVisibility(View.GONE);
				favoriteUnfavoriteImage.setVisibility(View.GONE);
				keyImage.setVisibility(View.GONE);
				trashImage.setVisibility(View.GONE);
				conversationImage.setVisibility(View.GONE);
			}
			
			/* set button status and color */
			if(currentUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_VERIFIED.getValue()){
				Mode colorMode = Mode.SRC_ATOP; 
				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.key); 
				drawable.setColorFilter(getResources().getColor(R.color.verified_green), colorMode); 
				keyImage.setImageDrawable(drawable);
				circleTextView.setColor(getResources().getColor(R.color.verified_green));
			}
			else if (currentUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_UNVERIFIED.getValue()){
				Mode colorMode = Mode.SRC_ATOP; 
				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.key); 
				drawable.setColorFilter(0, colorMode); 
				keyImage.setImageDrawable(drawable);
				circleTextView.setColor(null);
			}
			else if (currentUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue()){
				Mode colorMode = Mode.SRC_ATOP; 
				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.key); 
				drawable.setColorFilter(getResources().getColor(R.color.pending_yellow), colorMode); 
				keyImage.setImageDrawable(drawable);
				circleTextView.setColor(getResources().getColor(R.color.pending_yellow));
			}
			
			/* set button status */
			if(currentUser.getIsStarred()){
				Mode colorMode = Mode.SRC_ATOP; 
				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.favorite_128); 
				drawable.setColorFilter(getResources().getColor(R.color.primary), colorMode); 
				favoriteUnfavoriteImage.setImageDrawable(drawable);
				favoriteImage.setVisibility(View.VISIBLE);
			}
			else{
				Mode colorMode = Mode.SRC_ATOP; 
				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.favorite_128); 
				drawable.setColorFilter(0, colorMode); 
				favoriteUnfavoriteImage.setImageDrawable(drawable);
				favoriteImage.setVisibility(View.GONE);
			}
			
			
			// isEditing is still false here, so nothing is saved; the call only fills in name,
			// initials, image and block icon and shows the action icons.
			setIsEditing(false);
		}
		else if(mode == WickrContactPopupMode.WICKR_CONTACT_CONTACT){
			blockImage.setVisibility(View.GONE);
			conversationImage.setVisibility(View.GONE);
			favoriteUnfavoriteImage.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			favoriteImage.setVisibility(View.GONE);
			trashImage.setVisibility(View.GONE);
			keyImage.setVisibility(View.GONE);
			inviteText.setVisibility(View.GONE);
			inviteEmail.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			nameEditText.setText(null);
			nameEditText.setVisibility(View.GONE);
			addContact.setVisibility(View.GONE);
			circleTextView.setEditing(false);
			usernameTextView.setText(currentContact.displayName);
		}
		else if(mode == WickrContactPopupMode.WICKR_CONTACT_NEW){
			blockImage.setVisibility(View.GONE);
			conversationImage.setVisibility(View.GONE);
			favoriteUnfavoriteImage.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			favoriteImage.setVisibility(View.GONE);
			trashImage.setVisibility(View.GONE);
			keyImage.setVisibility(View.GONE);
			inviteText.setVisibility(View.GONE);
			inviteEmail.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			usernameTextView.setVisibility(View.GONE);
			nameEditText = (EditText) view.findViewById(R.id.nameEditText);
			// Checks the text on every change: empty text disables adding; an invalid ID while no
			// user is known shows an error; anything else becomes currentSearchString and enables
			// the add button.
			nameEditText.addTextChangedListener(new TextWatcher(){
	            public void afterTextChanged(Editable s) {}
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            public void onTextChanged(CharSequence s, int start, int before, int count){
					String user = nameEditText.getText().toString();
					if( user.equals("")){
						notFoundTextView.setVisibility(View.GONE);
						inviteText.setVisibility(View.GONE);
						inviteEmail.setVisibility(View.GONE);
						addContact.setText(getString(R.string.Add_Friend));
						addContact.setEnabled(false);
					}
					else if(!WickrUtil.validateUsername(user) && currentUser == null){
						notFoundTextView.setText( user + " " + String.format(getString(R.string.is_not_a_valid__0025_0040ID), getString(at.bookworm.R.string.app_name)));
						notFoundTextView.setVisibility(View.VISIBLE);
						inviteText.setVisibility(View.GONE);
						inviteEmail.setVisibility(View.GONE);
						addContact.setText(getString(R.string.Add_Friend));
						addContact.setEnabled(false);
					}
					else{
						currentSearchString = user;
						addContact.setEnabled(true);
						notFoundTextView.setVisibility(View.GONE);
					}					
	            }
	        });
		}
		
		// Only the key-down event of Enter starts a search; the key-up event and other editor
		// actions return false so the default handling still runs.
		nameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				  if(event.getAction()==KeyEvent.ACTION_DOWN){
					  addContact();
					  return true;
				  }
				}
				return false;
			}
		});
		if(hideConversationImage){
			conversationImage.setVisibility(View.GONE);
		}
		conversationImage.setOnClickListener(listener);
		editButton.setOnClickListener(listener);
		closeButton.setOnClickListener(listener);
		blockImage.setOnClickListener(listener);
		circleTextView.setOnClickListener(listener);
		// Registers this fragment for the wickrServerCall* and wickrPrivacyManStatus callbacks;
		// onDismiss clears the registration.
		WickrSession.getActiveSession().getPrivacyList().setPrivacyGUIManager(this);
		return view;
	}
	
	/* is this the wickr bot user? */
	private boolean isWickrBotUser(){
		// True only in USER mode and only when the alias exactly matches the string below; a null
		// user or alias gives false.
		return (mode == WickrContactPopupMode.WICKR_CONTACT_USER && currentUser != null && currentUser.getUserAlias() != null && currentUser.getUserAlias().equals("wickr"));
	}

    /**
     * Switches the dialog to its searching state and starts the lookup; the result comes back
     * through userValidatorCompleted or userValidatorFailed.
     */
    public void addContact(){
    	if(nameEditText.getText().toString().equals("")){
    		Toast.makeText(getActivity(), "Enter a Wickr ID", Toast.LENGTH_LONG).show();
    	}
    	else{
    		circleTextView.setEditing(false);
			addContact.setText("Searching...");
			addContact.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			// The search uses lower case while the label keeps the typed case, so "Alice" is
			// searched as "alice" but shown as "Alice".
			searchForUser(nameEditText.getText().toString().toLowerCase());
			nameEditText.setVisibility(View.GONE);
			usernameTextView.setText(nameEditText.getText().toString());
			usernameTextView.setVisibility(View.VISIBLE);
    	}
    }
    
    public WickrUser getRepresentedUser(){
    	return currentUser;
    }

	/**
	 * Each call replaces newValidator, so onDismiss cancels only the latest search; the alias type
	 * is taken from the string itself.
	 */
	protected void searchForUser(String userAliasString) {
		try {
		 	newValidator = new WickrUserValidator(userAliasString, WickrUtil.aliasTypeFromString(userAliasString), this);
            newValidator.start();
		} catch (WickrLibraryException e) {
			userValidatorFailed(e.getErrStatus(), null);
		}
	}

	/**
	 * Finds the conversation for the one-member set, or creates it with a null tag, opens its
	 * detail screen under "con_det_id" and then closes the dialog. On either error a message
	 * dialog is shown and the popup stays open.
	 */
	public void startConversation(){
		ArrayList<WickrUser>selectedUsers = new ArrayList<WickrUser>();
		selectedUsers.add(currentUser);	
		
		WickrConvo conv = null;
		String currentVgroupTag = null;
		try {
			String vGroupID = WickrConvo.getVGroupIDWithUsers(
					selectedUsers.toArray(new WickrUser[selectedUsers.size()])
					);
			conv = WickrConvo.getConvoWithvGroupID(vGroupID);
			if(conv == null){
				conv = new WickrConvo(vGroupID, currentVgroupTag, selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
			}
			Intent i = new Intent(getActivity(), ConvoDetailActivity.class);
			i.putExtra("con_det_id", conv.getID());
			WickrUtil.startActivity(getActivity(), i);
			getDialog().dismiss();
		} catch (InvalidParameterException e1) {
			e1.printStackTrace();
			WickrUtil.showDialog(getActivity(), e1.getMessage());
		}
		catch (Exception e2){
			e2.printStackTrace();
			WickrUtil.showDialog(getActivity(), getResources().getString(R.string.There_was_an_unknown_error_while_creating_your_conversation_Please_try_again_If_this_error_persists_please_contact_Wickr_Support));
		}
	}
	
	/**
	 * Flips the starred flag and redraws the star tint and badge to match the new value.
	 */
	public void favorite(){
		if(currentUser.getIsStarred()){
			currentUser.setIsStarred(false);
			Mode colorMode = Mode.SRC_ATOP; 
			Drawable drawable = getActivity().getResources().getDrawable(R.drawable.favorite_128); 
			drawable.setColorFilter(0, colorMode); 
			favoriteUnfavoriteImage.setImageDrawable(drawable);
			favoriteImage.setVisibility(View.GONE);
		}
		else{
			favoriteImage.setVisibility(View.VISIBLE);
			currentUser.setIsStarred(true);
			Mode colorMode = Mode.SRC_ATOP; 
			Drawable drawable = getActivity().getResources().getDrawable(R.drawable.favorite_128); 
			drawable.setColorFilter(getResources().getColor(R.color.primary), colorMode); 
			favoriteUnfavoriteImage.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Only the "yes" answer marks the user hidden and closes the dialog; "no" leaves both
	 * unchanged.
	 */
	public void hideUser(){
		new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.Hide_User))
		.setMessage(getResources().getString(R.string.Are_you_sure_you_want_to_hide_this_user))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		        currentUser.setIsHidden(true);
		        getDialog().dismiss();
		    }
		 })
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		 })
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	/**
	 * Leaving edit mode saves the name when a session of editing was open, then redraws the view
	 * state. Entering it shows the name field filled with the user name and hides the other
	 * actions.
	 */
	protected void setIsEditing(boolean editing){
		if(!editing){
			if(isEditing){
				// Non-blank text becomes the new name, and an invalid one shows a dialog without
				// setting madeChanges; blank text clears the name, so "   " removes it.
				if(nameEditText.getText().toString().trim().length() > 0){
					try {
						currentUser.setUserName(nameEditText.getText().toString());
						madeChanges = true;
					} catch (InvalidParameterException e) {
						e.printStackTrace();
						WickrUtil.showDialog(getActivity(), getResources().getString(R.string.The_username_you_have_entered_is_invalid));
					}
				}
				else{
					currentUser.setUserName(null);
					madeChanges = true;
				}
				// madeChanges may already be true from an image change, which also causes the
				// conversation tags to be marked for requery.
				if(madeChanges){
					List<WickrConvo> convos = WickrConvo.getConvoList();
					for(WickrConvo convo : convos){
						convo.markDefaultVGroupTagForRequery();
					}
				}
			}
			nameEditText.setText(null);
			nameEditText.setVisibility(View.GONE);
			blockImage.setVisibility(View.VISIBLE);
			blockImage.setImageDrawable(blockButtonImage());
			closeButton.setText(getResources().getString(R.string.Close));
			usernameTextView.setText(currentUser.getPrimaryName());
			
			circleTextView.setTextInitials(currentUser.getPrimaryName());
			circleTextView.setImage(currentUser.getUserImage());
			// For the bot user these icons stay hidden after editing.
			if(!isWickrBotUser()){
				editButton.setVisibility(View.VISIBLE);
				keyImage.setVisibility(View.VISIBLE);
				if(!hideConversationImage)	conversationImage.setVisibility(View.VISIBLE);
				favoriteUnfavoriteImage.setVisibility(View.VISIBLE);
			}
		}
		else{
			keyImage.setVisibility(View.GONE);
			nameEditText.setVisibility(View.VISIBLE);
			nameEditText.requestFocus();
			blockImage.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			closeButton.setText(getResources().getString(R.string.Done));
			usernameTextView.setText(currentUser.getSecondaryName());
			nameEditText.setText(currentUser.getUserName());
			conversationImage.setVisibility(View.GONE);
			favoriteUnfavoriteImage.setVisibility(View.GONE);
			blockImage.setVisibility(View.GONE);
		}
		// circleTextViewToggle reads isEditing to decide whether a tap picks or removes an image.
		circleTextView.setEditing(editing);			
		isEditing = editing;
	}
	

	/**
	 * On confirmation the action depends on the list type: on a black list, members are unblocked
	 * and others blocked; for any other type the mapping is reversed. The icon is redrawn later in
	 * wickrPrivacyManStatus.
	 */
	private void blockUserToggle(){
		new AlertDialog.Builder(getActivity())
		.setTitle(blockButtonText())
		.setMessage(getString(R.string.Are_you_sure))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	WickrStatus status;
		    	WickrPrivacyMan privacyManager  = WickrSession.getActiveSession().getPrivacyList();
		    	boolean isOnPrivacyList  = currentUser.isOnPrivacyList();
		    	WickrPrivacyType privacyMode = WickrSession.getActiveSession().getPrivacyList().getType();
				if(privacyMode == WickrPrivacyType.WICKR_PRIVACY_BLACK){
					if(isOnPrivacyList){
						status = privacyManager.unblockUser(currentUser);
					}
					else{
						status = privacyManager.blockUser(currentUser);
					}
				}
				else{
					if(isOnPrivacyList){
						status = privacyManager.blockUser(currentUser);
					}
					else{
						status = privacyManager.unblockUser(currentUser);
					}
				}
				// The error text includes the numeric status value from getValue().
				if(status.isError()){
					WickrUtil.showDialog(
			    			getActivity(),
			    			getResources().getString(R.string.Unknown) + " " + 
			    			getResources().getString(R.string.Error) + ": " + 
			    			status.getValue() + " " + 
			    			getResources().getString(R.string.while_attempting_to_unblock) + " " + 
			    			currentUser.getPrimaryName());
				}
		    }
		 })
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		 })
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	/**
	 * While editing, the button reads Done and saves through setIsEditing(false); otherwise it
	 * reads Close and closes the dialog.
	 */
	private void closeToggle(){
		if(isEditing){
			setIsEditing(false);
		}
		else{
			getDialog().dismiss();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Other request codes, and results other than RESULT_OK, are ignored.
		if (reqCode == GALLERY_TAKE_IMAGE){
			if (resultCode == Activity.RESULT_OK){
				Bitmap returnedBitmap = null;
				try {
 					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first pass reads only the image size into options, without decoding the
					// pixels.
					options.inJustDecodeBounds = true;
					
					InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
					BitmapFactory.decodeStream(is, null, options);
					is.close();

					// The sample size is chosen from that size for a target of about 100 by 100
					// pixels, so a large photo is decoded at a reduced scale.
					options.inSampleSize = WickrAttachmentManager.calculateInSampleSize(options, 100, 100);
					options.inJustDecodeBounds = false;

					is = getActivity().getContentResolver().openInputStream(data.getData());
					returnedBitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();


					// Turned a quarter at a time until upright; an unknown orientation (-1) is not turned.
					int orientation = WickrAttachmentManager.getOrientation(data.getData(), getActivity());
					// Orientation 180 runs the loop for angles 0 and 90, so the bitmap is turned
					// twice.
					for (int angle = 0; angle < orientation; angle += 90){
						returnedBitmap = WickrAttachmentManager.rotateBitmap(returnedBitmap);
					}

					// In NEW mode the picked image is kept in userImage and the mode becomes USER;
					// in other modes it is stored on the user and edit mode is left, which saves
					// any name change too.
					if (mode == WickrContactPopupMode.WICKR_CONTACT_NEW) {
						userImage = returnedBitmap;
						circleTextView.setImage(userImage);
						madeChanges = true;
						circleTextView.setEditing(true);
						mode = WickrContactPopupMode.WICKR_CONTACT_USER;
						currentUser.setUserImage(userImage);
					}
					else{
						currentUser.setUserImage(returnedBitmap);
						madeChanges = true;
						setIsEditing(false);
					}
				}
				catch (Exception e){
					e.printStackTrace();
					WickrUtil.showDialog(getActivity(), getResources().getString(R.string.Error_adding_image));
				}
			}
		}
	}
	
	public void invite(){
		WCInviteMethods invite = new WCInviteMethods();
		// Opens the invite flow for the contact that was checked, then closes the popup.
		invite.showInvite(currentContact, getActivity());
		getDialog().dismiss();
	}
	
	private void circleTextViewToggle(){
		// In these modes a tap works only while editing: with no image it opens the picker, and
		// with an image it removes it and sets madeChanges.
		if(mode == WickrContactPopupMode.WICKR_CONTACT_USER || mode == WickrContactPopupMode.WICKR_CONTACT_CONTACT){
			if(isEditing){
				if(currentUser.getUserImage() == null){
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(intent, GALLERY_TAKE_IMAGE);
				}
				else{
					madeChanges = true;
					currentUser.setUserImage(null);
					circleTextView.setImage(null);
					circleTextView.invalidate();
				}
			}
		}
		else if(mode == WickrContactPopupMode.WICKR_CONTACT_NEW){
			// In NEW mode the picker opens only when there is no image and editing is on; any
			// other tap clears the picked image, even when not editing.
			if(userImage == null  && isEditing){
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, GALLERY_TAKE_IMAGE);
			}
			else{
				userImage = null;
				circleTextView.setImage(null);
				circleTextView.invalidate();
			}
		}	
	}
	
	private String blockButtonText(){
		// Returns the label of the action a confirmation in blockUserToggle would take, using the
		// same list-type mapping.
		boolean isOnPrivacyList  = currentUser.isOnPrivacyList();
    	WickrPrivacyType privacyMode = WickrSession.getActiveSession().getPrivacyList().getType();
    	if(privacyMode == WickrPrivacyType.WICKR_PRIVACY_BLACK){
			if(isOnPrivacyList){
				return getResources().getString(R.string.Unblock_User);
			}
			else{
				return getResources().getString(R.string.Block_User);
			}
		}
		else{
			if(isOnPrivacyList){
				return getResources().getString(R.string.Block_User);
			}
			else{
				return getResources().getString(R.string.Unblock_User);
			}
		}
	}
	
	private Drawable blockButtonImage(){
		// The icon is tinted primary when the user is blocked, either on a black list or absent
		// from a list of another type; otherwise it is left untinted.
		boolean isOnPrivacyList  = currentUser.isOnPrivacyList();
    	WickrPrivacyType privacyMode = WickrSession.getActiveSession().getPrivacyList().getType();
    	Drawable drawable;
    	if(privacyMode == WickrPrivacyType.WICKR_PRIVACY_BLACK){
			if(isOnPrivacyList){
				Mode colorMode = Mode.SRC_ATOP; 
				 drawable = getActivity().getResources().getDrawable(R.drawable.block_128); 
				drawable.setColorFilter(getResources().getColor(R.color.primary), colorMode); 
			}
			else{
				Mode colorMode = Mode.SRC_ATOP; 
				 drawable = getActivity().getResources().getDrawable(R.drawable.block_128); 
				drawable.setColorFilter(0, colorMode); 
			}
		}
		else{
			if(isOnPrivacyList){
				Mode colorMode = Mode.SRC_ATOP; 
				 drawable = getActivity().getResources().getDrawable(R.drawable.block_128); 
				drawable.setColorFilter(0, colorMode); 
			}
			else{
				Mode colorMode = Mode.SRC_ATOP; 
				 drawable = getActivity().getResources().getDrawable(R.drawable.block_128); 
				drawable.setColorFilter(getResources().getColor(R.color.primary), colorMode); 
			}
		}
    	return drawable;
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The external listener is told first, before the validator and the privacy callbacks are
		// released.
		if(dismissInterface != null){
			dismissInterface.onDismiss(dialog);
		}
		// Cancelling runs on a new thread, so the dismiss path does not wait for it; newValidator
		// is read when that thread runs.
		new Thread(new Runnable() {
			public void run() {
				if (newValidator != null)
					newValidator.cancel();
			}}).start();
		WickrSession.getActiveSession().getPrivacyList().setPrivacyGUIManager(null);
		// Asks the contact manager to post a backup if one is needed, because name, star, hidden
		// or image changes may have been made.
		WickrSession.getActiveSession().getContactManager().postBackupIfNeeded();
		super.onDismiss(dialog);
	}

	@Override
	public void wickrServerCallStarted() {
		// The edit button is hidden while a privacy-list server call is running and shown again
		// when it returns, unless the user is the bot.
		editButton.setVisibility(View.GONE);		
	}
	
	@Override
	public void wickrServerCallReturned() {
		if(!isWickrBotUser()) editButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void wickrServerCallNetError() {		
		String waiting = getResources().getString(R.string.Waiting); 
		// Puts the "Waiting" text into the connection-check format and shows the result on the
		// edit button.
		String formattedString = String.format(getResources().getString(R.string._0025_0040_000a_0028Check_Connection_0029), waiting);
		editButton.setText(formattedString);
	}

	@Override
	public void wickrPrivacyManStatus(final WickrStatus status, WickrAPICode code, char caller) {
		// The user's privacy flag is taken from the current member list, which is searched with
		// indexOf; a user not in the list is marked as not on it.
		List<WickrUser> privacyList = WickrSession.getActiveSession().getPrivacyList().getCurrentMembersList();
		int currentUserIdx = privacyList.indexOf(currentUser);
		if(currentUserIdx != -1){
			WickrUser user = privacyList.get(currentUserIdx);
			currentUser.setIsOnPrivacyList(user.isOnPrivacyList());
		}
		else{
			currentUser.setIsOnPrivacyList(false);
			}
		// The block icon is redrawn on the UI thread through runOnUiThread.
		getActivity().runOnUiThread(new Runnable() {
	        @Override 
	        public void run() {
	        	blockImage.setImageDrawable(blockButtonImage());
	        }
	    });
		
    	Context context =  WickrSession.getActiveSession().getContext();
		// An error in either the status or the API code shows a dialog worded for a block-list
		// update.
		if(status.isError() || code.isError()){
			WickrUtil.showDialog(
	    			getActivity(),
	    			code.toString(getResources().getString(R.string.Updating_your_block_list), context)
	    			);
		}
	}

	/* return the result of madeChanges */
	public boolean madeChanges(){
		// Lets the caller learn after dismissal whether the name or image was changed.
		return madeChanges;
	}

	@Override
	public void userValidatorCompleted(WickrUserValidatorResult[] result) {
		// Only result[0] is read. The conversation and favorite icons are shown before the check,
		// and userValidatorFailed hides them again on error.
		if(!hideConversationImage)	conversationImage.setVisibility(View.VISIBLE);
		favoriteUnfavoriteImage.setVisibility(View.VISIBLE);
		inviteButton.setVisibility(View.GONE);

		if(!result[0].getAPICode().isError()){
			// The found user replaces currentUser; setIsEditing(false) then fills the view from
			// it, and the user is marked not hidden.
			currentUser = result[0].getUser();
			progressBar.setVisibility(View.GONE);
			addContact.setVisibility(View.GONE);
			usernameTextView.setVisibility(View.VISIBLE);
			setIsEditing(false);
			currentUser.setIsHidden(false);
			if(closeAutomatically == true)   getDialog().dismiss(); 			
		}
		else{
			// An error API code goes to the failure path with status 1 and that code, so its text
			// is shown.
			userValidatorFailed(new WickrStatus(1), result[0].getAPICode());
		}
		
	}
	
	@Override
	public void userValidatorFailed(WickrStatus errRef, WickrAPICode code) {
		blockImage.setVisibility(View.GONE);
		conversationImage.setVisibility(View.GONE);
		favoriteUnfavoriteImage.setVisibility(View.GONE);
		inviteButton.setVisibility(View.VISIBLE);
		addContact.setVisibility(View.GONE);
		addContact.setText(getString(R.string.Add_Friend));
		progressBar.setVisibility(View.GONE);
		favoriteImage.setVisibility(View.GONE);
		trashImage.setVisibility(View.GONE);
		// The trash listener is removed as well as hidden, so the trash icon cannot act on a
		// missing user.
		trashImage.setOnClickListener(null);
		circleTextView.setTextInitials("?");
		
		nameEditText.setVisibility(View.GONE);
		// The label uses the contact name in CONTACT mode and the typed text in the other modes.
		if(currentContact != null){
			usernameTextView.setText(currentContact.displayName);
		}
		else{
			usernameTextView.setText(nameEditText.getText().toString());
		}
		usernameTextView.setVisibility(View.VISIBLE);
        circleTextView.setEditing(false);
    	isEditing = false;
    	
    	/* the code is null when the validator could not be started */
    	if(code != null){
    		if(currentContact != null){		
    			notFoundTextView.setText(code.toString(currentContact.displayName, getActivity()));
    		}
    		else if(currentSearchString != null){
    			// The suffix is removed so the message names the ID as the user typed it.
    			String displayString = currentSearchString.replace("@axeso5", "");
    			notFoundTextView.setText(code.toString(displayString, getActivity()));
    		}
    	}
  
    	
    	// Shown even when the code is null, in which case it keeps whatever text it already had.
    	notFoundTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void userValidatorHasNetworkIssue() {
	}
	
    public void inviteText(){
    	WCInviteMethods invite = new WCInviteMethods();
    	// Opens the phone invite with an empty number for the user to fill in; the popup stays
    	// open, unlike with invite().
    	invite.sendByPhoneNo("", getActivity());
    }

	public void advancedOptions(){
		// Passes the user's ID hash under "id" to the key verification screen and closes the
		// popup.
		Intent i = new Intent(getActivity(), WickrKeyVerificationActivity.class);
		i.putExtra("id", currentUser.getUserIDHash());
		WickrUtil.startActivity(getActivity(), i);
		getDialog().dismiss();
	}
	
    public void inviteEmail(){
    	WCInviteMethods invite = new WCInviteMethods();
    	// Opens the email invite with an empty address; the popup stays open.
    	invite.sendByEmail("", getActivity());
    }

	/**
	 * Shared by every clickable view and dispatched on view ID; a click from a view not listed
	 * does nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.editButton:
					setIsEditing(!isEditing);
					break;
				case R.id.closeButton:
					closeToggle();
					break;
				case R.id.circleTextView:
					circleTextViewToggle();
					break;
				case R.id.favoriteUnfavoriteImage:
					favorite();
					break;
				case R.id.advancedImage:
					advancedOptions();
					break;
				case R.id.blockImage:
					blockUserToggle();
					break;
				case R.id.trashImage:
					hideUser();
					break;
				case R.id.conversationImage:
					startConversation();
					break;
				case R.id.inviteButton:
					invite();
					break;
				case R.id.addContact:
					addContact();
					break;
				case R.id.inviteText:
					inviteText();
					break;
				case R.id.inviteEmail:
					inviteEmail();
					break;
			}
		}
	};

}
