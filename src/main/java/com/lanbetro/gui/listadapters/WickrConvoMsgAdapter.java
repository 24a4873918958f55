/*
 * Shows a conversation's messages as Android list rows, using one row layout for received messages
 * (WickrInbox) and another for sent ones (WickrOutbox). getView picks the layout from
 * getItemViewType and calls inboxGetView or outboxGetView. Each of those inflates a row or reuses
 * one, keeps the row's child views in a holder stored as the view's tag, and hands it to
 * settupInboxViews or settupOutboxViews. The setup methods first hide every optional child. They
 * then reveal parts according to message class, inbox state, errors, upload state and attachments,
 * so a recycled row keeps nothing from the message it showed before. Taps go to the callback
 * interfaces given to the constructor, and the key-verification buttons delete their message and
 * re-sort the list through notifyDataSetChanged.
 */
package com.lanbetro.gui.listadapters;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.gui.IntroBeforeKeyVerificationActivity;
import com.lanbetro.gui.ReverseChrono;
import com.lanbetro.gui.WickrCircleProgressBar;
import com.lanbetro.interfaces.WickrAttachmentDisplayInterface;
import com.lanbetro.interfaces.WickrAudioPlayerInterface;
import com.lanbetro.interfaces.WickrContactPopupInterface;
import com.lanbetro.interfaces.WickrErrorPopupInterface;
import com.lanbetro.interfaces.WickrKeyVerificationButtonInterface;
import com.lanbetro.wickr.WickrAttachmentType;
import com.lanbetro.wickr.WickrError;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrInboxState;
import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrMsgClass;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds a reference to the caller's list, not a copy, and sorts it in place. Every position used
 * below is an index into that sorted order, and later rows are compared with earlier ones by
 * index.
 */
public class WickrConvoMsgAdapter extends BaseAdapter  {

	// Data:
	private ArrayList<WickrMessage> messages;
	/**
	 * Used to inflate rows, read colours, drawables and strings, build attachment image views and
	 * start activities. It is used without a null check, so it must be non-null.
	 */
	private Context ctx;

	/**
	 * Each of these callbacks may be null. Every use below checks for null first, so a missing
	 * callback makes the matching tap do nothing.
	 */
	private WickrAttachmentDisplayInterface displayInterface = null;
	private WickrContactPopupInterface contactPopupInterface = null;
	private WickrErrorPopupInterface errorPopupInterface = null;
	private WickrAudioPlayerInterface audioPlayerInterface = null;
	private WickrKeyVerificationButtonInterface keyVerificationButtonInterface = null;
    /**
     * Overwritten each time a key-request row is bound. Inside the email button listener, a local
     * variable of the same name holds the sender's display name and hides this field.
     */
    private String otherUser = null;

	/**
	 * Inner class used to compare messages according to their timestamp.
	 */
	public class CustomComparator implements Comparator<WickrMessage> {
		@Override
		public int compare(WickrMessage o1, WickrMessage o2) {
			// Boxes both timestamps and compares them. For timestamps 100 and 200 the result is
			// negative, so the message stamped 100 sorts first.
			return new Long(o1.getMsgTimestamp()).compareTo(new Long(o2.getMsgTimestamp()));
		}
	}

	/**
	 * Fetched once in the constructor and reused for every inflation.
	 */
	LayoutInflater inflater;

	private Boolean AddDecisionView;

	public WickrConvoMsgAdapter(ArrayList<WickrMessage> theObjects, Context theContext, 
								WickrAttachmentDisplayInterface attachmentDisplayInterface, 
								WickrContactPopupInterface cPI, WickrErrorPopupInterface eI, 
								WickrAudioPlayerInterface apI, WickrKeyVerificationButtonInterface kVBI) {
		
		// Sorting before storing puts the oldest message at position 0. The date header and the
		// "last message shows its time" logic both depend on this timestamp order.
		Collections.sort(theObjects,new CustomComparator());
		this.messages = theObjects;
		this.ctx = theContext;
		this.displayInterface = attachmentDisplayInterface;
		this.contactPopupInterface = cPI;
		this.errorPopupInterface = eI;
		this.audioPlayerInterface = apI;
		this.keyVerificationButtonInterface = kVBI;
		// Cast from the system service lookup on ctx, so inflation uses the context the adapter
		// was built with.
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// This forces the array to be sorted each time the data set changes.
	@Override
	public void notifyDataSetChanged() {
		// Re-sorts the shared list with WickrMessageComparator before observers are told. As a
		// result, every add and every delete from a row button rebuilds the rows in sorted order.
		Collections.sort(messages,new WickrMessageComparator());
		super.notifyDataSetChanged(); 
	}

	@Override
	public int getCount() {
		// The same list that getItem and getView index into, so the count always matches the
		// positions the list view will request.
		return messages.size();
	}

	@Override
	public WickrMessage getItem(int position) {
		// A position at or past the end returns null instead of throwing. A negative position
		// still throws from ArrayList.get.
		return (position < messages.size()) ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids move whenever the list is re-sorted or a message
		// is deleted.
		return position;
	}

	// the number of different view types in the list, must match the MESSAGE_TYPE constants
	@Override
	public int getViewTypeCount() {
		// Evaluates to 2. Because it is derived from the same enum whose ordinals getItemViewType
		// returns, every type value stays below this count.
		return MESSAGE_TYPE.values().length;
	}

	// the view type of a particular line in the list
	@Override
	public int getItemViewType(int position) {
		// Yields INBOX's ordinal 1 for received messages and OUTBOX's ordinal 0 for sent ones. The
		// list view recycles rows only among views of the same type.
		return messages.get(position).isInbox() ? MESSAGE_TYPE.INBOX.ordinal() : MESSAGE_TYPE.OUTBOX.ordinal();
	}

	/**
	 * The declaration order fixes the ordinals used as view types. Reordering the constants swaps
	 * the type numbers, but both methods read them from this enum, so they stay consistent.
	 */
	public enum MESSAGE_TYPE {
		OUTBOX,
		INBOX,
	}
	// wraps the varying calls from the master getView method
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type decides both the layout to inflate and the cast applied to the message later,
		// so it must agree with isInbox.
		int type = getItemViewType(position);

		if (type == MESSAGE_TYPE.INBOX.ordinal()) {
			return inboxGetView(position, convertView, parent);
		}
		else {
			return outboxGetView(position, convertView, parent);
		}
	}

	/**
	 * A holder pattern that holds on to frequently used view objects of an incoming message
	 * without needing to find them a second time.
	 *
	 */
	static class InboxViewHolder {
		/**
		 * Filled once when an inbox_detail_row is inflated, then reused for every message later
		 * bound to that row.
		 */
		ImageView favoriteImage;
		RelativeLayout detailLayout;
		LinearLayout dateChangedLayout;
		TextView dateChangedTextView;
		TextView senderChangedTextView;
		CircleTextView initialTextView;
		TextView msgContentTextView;
		ProgressBar loadingSpinner;
		ImageView decryptImageView;
		ImageView audioPlayerImageView;
		LinearLayout attachmentLayout;
		WickrCircleProgressBar audioCircleProgressBar;
		ReverseChrono timeRemainingChrono;
		LinearLayout rootLayout;
		TextView errorTextView;
		WickrCircleProgressBar errorCircle;
        /**
         * The accept button of key-verification rows; its layout id is save.
         */
        Button save;
        /**
         * The dismiss button. It is bound to the cancel id in the layout and relabelled when the
         * row is inflated.
         */
        Button delete;
    }

	/**
	 * Handles the layout and formatting of an inbox message.
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
     */
	public View inboxGetView(final int position, View convertView, ViewGroup parent) {

		// Declared final so that each path below assigns it exactly once before settupInboxViews
		// uses it.
		final InboxViewHolder inboxViewHolder;

		// if the cell has not been inflated yet, then do that now and get references to the view objects
		// else we just get them from the place that they're stored
		if(convertView == null)
		{
			// Passing false for attachToRoot leaves adding the row to the list view, which is how
			// adapters must return rows.
			convertView = inflater.inflate(R.layout.inbox_detail_row, parent, false); 
			inboxViewHolder = new InboxViewHolder();
			inboxViewHolder.rootLayout = (LinearLayout)convertView.findViewById(R.id.rootLayout);
			inboxViewHolder.detailLayout = (RelativeLayout)convertView.findViewById(R.id.detailLayoutContainer);
			inboxViewHolder.dateChangedLayout = (LinearLayout)convertView.findViewById(R.id.dateChangedLayout);
			inboxViewHolder.dateChangedTextView = (TextView)convertView.findViewById(R.id.dateChangedTextView);
			inboxViewHolder.senderChangedTextView = (TextView)convertView.findViewById(R.id.senderChangedTextView);
			inboxViewHolder.initialTextView = (CircleTextView)convertView.findViewById(R.id.initialTextView);
			// to access the text object
			inboxViewHolder.msgContentTextView = (TextView)convertView.findViewById(R.id.msgContentView);
			inboxViewHolder.loadingSpinner = (ProgressBar)convertView.findViewById(R.id.loadingSpinner);
			inboxViewHolder.decryptImageView = (ImageView)convertView.findViewById(R.id.decryptImageView);
			inboxViewHolder.audioPlayerImageView = (ImageView)convertView.findViewById(R.id.audioPlayerImageView);
			inboxViewHolder.attachmentLayout = (LinearLayout)convertView.findViewById(R.id.attachmentLayout);
			inboxViewHolder.audioCircleProgressBar = (WickrCircleProgressBar)convertView.findViewById(R.id.audioCircleProgressBar);
			inboxViewHolder.timeRemainingChrono = (ReverseChrono)convertView.findViewById(R.id.timeRemainingReverseChrono);
			inboxViewHolder.errorTextView = (TextView)convertView.findViewById(R.id.errorTextView);
			inboxViewHolder.errorCircle = (WickrCircleProgressBar)convertView.findViewById(R.id.errorCircle);
			inboxViewHolder.favoriteImage = (ImageView)convertView.findViewById(R.id.favoriteImage);
            //Key Verification
            inboxViewHolder.save = (Button)convertView.findViewById(R.id.save);
            inboxViewHolder.delete = (Button)convertView.findViewById(R.id.cancel);
            // The label is replaced only at inflation; recycled rows keep the Dismiss text without
            // setting it again.
            inboxViewHolder.delete.setText(ctx.getString(R.string.Dismiss));

			// Storing the holder on the row lets later calls skip the findViewById lookups.
			convertView.setTag(inboxViewHolder);
		}
		else {
			try{
				// A recycled view normally comes from the same view type, so its tag should be an
				// InboxViewHolder.
				inboxViewHolder = (InboxViewHolder) convertView.getTag();
			}catch (ClassCastException e)
			{
				// If the tag is some other holder, recursing with a null view forces a fresh
				// inflation. The recursion stops after one level, because the null branch never
				// casts.
				return inboxGetView(position, null, parent);
			}
		} 

		// Binds the message at this position into the holder. settupInboxViews then casts it to
		// WickrInbox.
		return settupInboxViews(position, convertView,  messages.get(position), inboxViewHolder);
	}



	/** Class storing references to the view objects of an outgoing message
	 * 
	 *
	 */
	static class OutboxViewHolder {
		/**
		 * Filled once when an inbox_detail_row_outbox is inflated, then reused for every sent
		 * message bound to that row.
		 */
		LinearLayout dateChangedLayout;
		TextView dateChangedTextView;
		TextView msgContentTextView;
		ImageView decryptImageView;
		RelativeLayout contentLayout;
		LinearLayout attachmentLayout;
		TextView timeRemainingTextView;
		WickrCircleProgressBar audioCircleProgressBar;
		WickrCircleProgressBar uploadCircleProgressBar;
		TextView errorTextView;
		WickrCircleProgressBar errorCircle;
	}

	/**
	 * Handles the layout and formatting of a message.
	 * @param position
	 * @param convertView
	 * @param parent
     * @return
     */
	public View outboxGetView(int position, View convertView, ViewGroup parent) {

		// Assigned exactly once on either path before settupOutboxViews receives it.
		final OutboxViewHolder outboxViewHolder;

		if(convertView == null) {
			// A separate layout from the inbox rows. This matches the OUTBOX view type, so the
			// list view never hands an inbox row here.
			convertView = inflater.inflate(R.layout.inbox_detail_row_outbox, parent, false);

			outboxViewHolder = new OutboxViewHolder();

			outboxViewHolder.dateChangedLayout = (LinearLayout)convertView.findViewById(R.id.dateChangedLayout);
			outboxViewHolder.dateChangedTextView = (TextView)convertView.findViewById(R.id.dateChangedTextView);
			// to access the text object
			outboxViewHolder.msgContentTextView = (TextView)convertView.findViewById(R.id.msgContentView);
			outboxViewHolder.decryptImageView = (ImageView)convertView.findViewById(R.id.decryptImageView);
			outboxViewHolder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.contentLayout);
			outboxViewHolder.attachmentLayout = (LinearLayout)convertView.findViewById(R.id.attachmentLayout);
			outboxViewHolder.timeRemainingTextView = (TextView)convertView.findViewById(R.id.timeRemaining);
			outboxViewHolder.audioCircleProgressBar = (WickrCircleProgressBar)convertView.findViewById(R.id.audioCircleProgressBar);
			outboxViewHolder.uploadCircleProgressBar = (WickrCircleProgressBar)convertView.findViewById(R.id.uploadProgressBar);
			outboxViewHolder.errorTextView = (TextView)convertView.findViewById(R.id.errorTextView);
			outboxViewHolder.errorCircle = (WickrCircleProgressBar)convertView.findViewById(R.id.errorCircle);

			// The holder rides on the row's tag so a recycled row needs no lookups.
			convertView.setTag(outboxViewHolder);
		}
		else {
			try {
				outboxViewHolder = (OutboxViewHolder) convertView.getTag();
			}catch (ClassCastException e)
			{
				// A mismatched tag falls back to a fresh row, in the same way as inboxGetView.
				return outboxGetView(position, null, parent);
			}

		}

		// The message here is cast to WickrOutbox during setup; that holds because the view type
		// came from isInbox being false.
		return settupOutboxViews(position, convertView, messages.get(position), outboxViewHolder);
	}

	/**
	 * Utility method that handles the setup of outbox views
	 * @param position
	 * @param convertView
	 * @param thisMessage
	 * @param outboxViewHolder
	 * @return View
     */
	private View settupOutboxViews(int position, View convertView, WickrMessage thisMessage, OutboxViewHolder outboxViewHolder)
	{
		// make sure everything is cleared out to start
		outboxViewHolder.dateChangedLayout.setVisibility(View.GONE);
		outboxViewHolder.attachmentLayout.setVisibility(View.GONE);
		outboxViewHolder.timeRemainingTextView.setVisibility(View.GONE);
		outboxViewHolder.audioCircleProgressBar.setVisibility(View.GONE);
		outboxViewHolder.msgContentTextView.setVisibility(View.GONE);
		outboxViewHolder.errorTextView.setVisibility(View.GONE);
		// Restores the primary colour on every bind, so the row starts with the same text colour
		// whatever message it showed before.
		outboxViewHolder.errorTextView.setTextColor(ctx.getResources().getColor(R.color.primary));

		// Removes any upload operation and progress left from the message this recycled row showed
		// earlier. The upload check near the end sets it again only when this message is still
		// uploading.
		outboxViewHolder.uploadCircleProgressBar.setOperation(null, null);
		outboxViewHolder.uploadCircleProgressBar.setProgress(0);
		outboxViewHolder.uploadCircleProgressBar.setVisibility(View.GONE);

		outboxViewHolder.errorCircle.setVisibility(View.GONE);
		// Clears the old listener so a row reused for a message without errors has no clickable
		// error icon. setUpOutboxErrorIcon adds one back only when there are errors.
		outboxViewHolder.errorCircle.setOnClickListener(null);

		// set up the error icon and error details if need be
		setUpOutboxErrorIcon(position, thisMessage, outboxViewHolder);

		// add the time remaining text
		if (shouldDisplayTime(position, thisMessage)) {
			// Only the newest sent message gets a time. For example, with outbox messages at
			// positions 2 and 5 of seven, only position 5 shows its timestamp here.
			outboxViewHolder.timeRemainingTextView.setText(WickrUtil.timeFromTimestamp(thisMessage
					.getMsgTimestamp()));
			outboxViewHolder.timeRemainingTextView.setVisibility(View.VISIBLE);
		}

		// set view properties based on what type of message we have
		WickrOutbox thisOutbox = (WickrOutbox)thisMessage;
		// The class decides which content views are shown and, further down, whether the message
		// is deleted after binding.
		WickrMsgClass typeOfMsg = thisOutbox.getMsgClass();
		switch (typeOfMsg) {
			case WICKR_AUDIO_MESSAGE:
				// Audio messages show the player icon instead of text.
				setUpOutboxAudioMessage(thisMessage, outboxViewHolder, outboxViewHolder.audioCircleProgressBar);
				break;
            case WICKR_KEY_VIDEO_MESSAGE:
                addAttachments(thisMessage, outboxViewHolder.msgContentTextView, position,
                        outboxViewHolder.attachmentLayout);
			// Text messages and any class without its own case show the cached outbox text.
			default:
				setUpOutboxTextMessage(outboxViewHolder, thisOutbox);
				break;
        }

        // show the date changed view if necessary
        ifDateHasChanged(position, thisMessage, outboxViewHolder.dateChangedLayout,
                outboxViewHolder.dateChangedTextView);
        // add attachment views
        addAttachments(thisMessage, outboxViewHolder.msgContentTextView, position, outboxViewHolder.attachmentLayout);

		// if the message is uploading, then show upload progress
		if (WickrSession.getActiveSession().getUploadQueue().msgIsUploading(thisOutbox)) {
			// While the upload queue still holds this message, the progress bar follows the
			// queue's operation for it.
			outboxViewHolder.uploadCircleProgressBar.setOperation(
					WickrSession.getActiveSession().getUploadQueue().getUploadOp(thisOutbox),
					WickrSession.getActiveSession().getUploadQueue());
		} else if (thisMessage.getErrors().isEmpty()) {
			// make sure to clear up upload progress (since it may have been uploading before, but
			// no longer).  Messages with errors are left untouched.
			outboxViewHolder.errorTextView.setVisibility(View.GONE);
			// Detaches any upload operation this message had, since it is no longer uploading.
			outboxViewHolder.uploadCircleProgressBar.setOperation(null, null);
			// delete key requests immediately and do NOT display them
			if (typeOfMsg == WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE ||typeOfMsg == WickrMsgClass.WICKR_KEY_REQUEST_MESSAGE ) {
				// This branch runs only when the message is neither uploading nor carrying errors.
				// A key message with errors therefore stays in the list, showing its error icon.
				thisOutbox.delete();
				notifyDataSetChanged();
			}
		}

		return convertView;
	}

	/**
	 * Handles setting an outbox message in case it was an audio message
	 * @param thisMessage
	 * @param outboxViewHolder
	 * @param progressBar
     */
	private void setUpOutboxAudioMessage(final WickrMessage thisMessage, OutboxViewHolder outboxViewHolder, final WickrCircleProgressBar progressBar) {
		// Swaps in the volume icon and tints it with the primary colour through a MULTIPLY filter.
		outboxViewHolder.decryptImageView.setImageDrawable(ctx.getResources()
				.getDrawable(R.drawable.ic_action_volume_up));
		outboxViewHolder.decryptImageView.getDrawable()
				.setColorFilter(ctx.getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

		outboxViewHolder.msgContentTextView.setVisibility(View.GONE);
		outboxViewHolder.decryptImageView.setVisibility(View.VISIBLE);
		outboxViewHolder.audioCircleProgressBar.setVisibility(View.VISIBLE);
		outboxViewHolder.audioCircleProgressBar.setProgress(0);
		// A tap sends the message's secure id, its audio body, the tapped icon and this row's
		// progress bar to the audio player callback. The only caller passes the holder's own audio
		// bar as progressBar.
		outboxViewHolder.decryptImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioPlayerInterface != null) {
					audioPlayerInterface
					.wickrAudioPlayer(thisMessage.getMsgIDSecure(), 
							thisMessage.getAudioBody(),(ImageView)v,progressBar);
				}
			}
		});
	}

	/**
	 * Handles setting an outbox message in case it was a text message
	 * @param outboxViewHolder
	 * @param thisOutbox
     */
	private void setUpOutboxTextMessage(OutboxViewHolder outboxViewHolder, WickrOutbox thisOutbox) {
		// Text rows never show the decrypt or player icon.
		outboxViewHolder.decryptImageView.setVisibility(View.GONE);

		// get the message text
		String messageTextString = thisOutbox.getCachedText();
		// Text that is empty after trimming leaves the content view hidden, as settupOutboxViews
		// reset it. Unlike the inbox path, zero width no-break spaces are not stripped first.
		if (messageTextString.trim().length() != 0) {
			outboxViewHolder.msgContentTextView.setText(messageTextString);
			outboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles setting an outbox message in case it was a text message, using the given text
	 * @param outboxViewHolder
	 * @param thisOutbox
	 * @param override
     */
	private void setUpOutboxTextMessage(OutboxViewHolder outboxViewHolder, WickrOutbox thisOutbox, String override) {
		// Same layout rules as the other overload, but shows the caller's string in place of the
		// cached text.
		outboxViewHolder.decryptImageView.setVisibility(View.GONE);

		// use the given text instead of the message text
		String messageTextString = override;
		// Whitespace-only override text leaves the content view hidden.
		if (messageTextString.trim().length() != 0) {
			outboxViewHolder.msgContentTextView.setText(messageTextString);
			outboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up an error icon for a message.
	 * @param position
	 * @param thisMessage
	 * @param outboxViewHolder
     */
	private void setUpOutboxErrorIcon(final int position, WickrMessage thisMessage, OutboxViewHolder outboxViewHolder) { 

		// if these are errors, then display the error icon 
		if (!thisMessage.getErrors().isEmpty()) {
			// Both the icon and the error label appear together. Their reset to GONE happens in
			// settupOutboxViews before this call.
			outboxViewHolder.errorCircle.setVisibility(View.VISIBLE);
			outboxViewHolder.errorTextView.setVisibility(View.VISIBLE);

			// Joins every error string with a trailing newline. For errors "A" and "B" the popup
			// text is "A\nB\n".
			final StringBuilder stringBuilder = new StringBuilder();
			for (WickrError error : thisMessage.getErrors()) {
				stringBuilder.append(error.getErrString()+"\n");
			}

			// on click handling
			outboxViewHolder.errorCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (errorPopupInterface != null) {
						errorPopupInterface.errorPopup(stringBuilder.toString(),position);
					}
				}
			});
		}
	}

	/**
	 * Sets up an error icon for an inbox message.
	 * @param position
	 * @param thisMessage
	 * @param inboxViewHolder
     */
	private void setUpInboxErrorIcon(final int position, final WickrMessage thisMessage, InboxViewHolder inboxViewHolder) { 

		// if these are errors, then display the error icon 
		if (!thisMessage.getErrors().isEmpty()) {
			// Mirrors the outbox error icon. settupInboxViews has already hidden both views and
			// cleared the click listener.
			inboxViewHolder.errorCircle.setVisibility(View.VISIBLE);
			inboxViewHolder.errorTextView.setVisibility(View.VISIBLE);

			// Builds one newline-terminated line per error, exactly as the outbox version does.
			final StringBuilder stringBuilder = new StringBuilder();
			for (WickrError error : thisMessage.getErrors()) {
				stringBuilder.append(error.getErrString() + "\n");
			}

			// on click handling
			inboxViewHolder.errorCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (errorPopupInterface != null) {
						errorPopupInterface.errorPopup(stringBuilder.toString(),position);
					}
				}
			});
		}


	}

    /**
     * Utility method for handling the set up of inbox views
     * @param position
     * @param convertView
     * @param thisMessage
     * @param inboxViewHolder
     * @return View
     */
	private View settupInboxViews(final int position, View convertView, final WickrMessage thisMessage, InboxViewHolder inboxViewHolder)
	{
		// The cast holds because getView routes only messages with isInbox true here.
		final WickrInbox thisInbox = (WickrInbox)thisMessage;

		// make sure everything is cleared out to start
		inboxViewHolder.rootLayout.setVisibility(View.VISIBLE);
		inboxViewHolder.dateChangedLayout.setVisibility(View.GONE);
		inboxViewHolder.senderChangedTextView.setVisibility(View.GONE);
        inboxViewHolder.msgContentTextView.setVisibility(View.GONE);
		inboxViewHolder.attachmentLayout.setVisibility(View.GONE);
		inboxViewHolder.audioCircleProgressBar.setVisibility(View.GONE);
		inboxViewHolder.decryptImageView.setVisibility(View.GONE);
		inboxViewHolder.senderChangedTextView.setVisibility(View.GONE);
		inboxViewHolder.loadingSpinner.setVisibility(View.GONE);
		inboxViewHolder.audioPlayerImageView.setVisibility(View.GONE);
		inboxViewHolder.errorCircle.setVisibility(View.GONE);
		inboxViewHolder.errorTextView.setVisibility(View.GONE);
		inboxViewHolder.errorTextView.setTextColor(ctx.getResources().getColor(R.color.primary));
        inboxViewHolder.save.setVisibility(View.GONE);
        inboxViewHolder.delete.setVisibility(View.GONE);
        inboxViewHolder.favoriteImage.setVisibility(View.GONE);
        if (thisMessage.getMsgClass() == WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE
                || thisMessage.getMsgClass() == WickrMsgClass.WICKR_KEY_REQUEST_MESSAGE ) {
            inboxViewHolder.save.setVisibility(View.GONE);
            inboxViewHolder.delete.setVisibility(View.GONE);
        }

		// Cleared so only rows whose messages have errors respond to taps on the error circle.
		inboxViewHolder.errorCircle.setOnClickListener(null);

		// set up the error icon and error details if need be
		setUpInboxErrorIcon(position, thisMessage, inboxViewHolder);

		// Cleared before setup; only the audio branch of setUpInboxOpened installs a new listener.
		inboxViewHolder.audioPlayerImageView.setOnClickListener(null);

		// set up the initial icon
		inboxViewHolder.initialTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (contactPopupInterface != null) {
				contactPopupInterface.contactPopup(thisInbox.getSender());
                }
			}
		});
		inboxViewHolder.initialTextView.invalidate();
		// The initials come from the sender's primary name, and the image from the sender's stored
		// user image.
		inboxViewHolder.initialTextView.setTextInitials(thisInbox.getSender().getPrimaryName());
		inboxViewHolder.initialTextView.setImage(thisInbox.getSender().getUserImage());

		// set view properties based on what type of message we have
		WickrInboxState inboxState = thisInbox.getInboxState();
		// show unopened
		if (inboxState == WickrInboxState.WICKR_INBOX_UNOPENED) {
			// Unopened messages show the decrypt icon with no content, time or buttons. Only the
			// opened state shows text, audio or key-verification controls.
			setUpInboxUnopened(inboxViewHolder, thisInbox);

		}
		// display the contents if opened
		else if (inboxState == WickrInboxState.WICKR_INBOX_OPENED) {
			// Opened messages get their content, buttons and countdown from setUpInboxOpened.
			setUpInboxOpened(position, thisMessage, inboxViewHolder, thisInbox);

		} else if (inboxState == WickrInboxState.WICKR_INBOX_EXPIRED
				|| inboxState == WickrInboxState.WICKR_INBOX_DELETED) {
			// hide the view
			setUpInboxExpiredOrDeleted(inboxViewHolder);
		}

		// Shown for starred senders and explicitly hidden otherwise, so recycled rows never keep a
		// stale star.
		if(thisInbox.getSender().getIsStarred())
		{
			inboxViewHolder.favoriteImage.setImageResource(R.drawable.favorite_star_14);
			inboxViewHolder.favoriteImage.setVisibility(View.VISIBLE);
		}
		else {
			inboxViewHolder.favoriteImage.setVisibility(View.GONE);
		}

		// show the date changed view if necessary
		ifDateHasChanged(position, thisMessage, inboxViewHolder.dateChangedLayout,
				inboxViewHolder.dateChangedTextView);
		// Runs after the state setup, so even hidden expired rows set their sender label.
		ifSenderHasChanged(position, thisInbox, inboxViewHolder.senderChangedTextView);
		// add attachment views
		addAttachments(thisMessage, inboxViewHolder.msgContentTextView, position, inboxViewHolder.attachmentLayout);

		// The same row that came in, now bound; nothing here replaces it.
		return convertView;
	}

	/**
	 * Shows the view used to display expired inbox messages.
	 * @param inboxViewHolder
     */
	private void setUpInboxExpiredOrDeleted(InboxViewHolder inboxViewHolder) {
		// hide the view
		inboxViewHolder.rootLayout.setVisibility(View.GONE);
		// Hiding rootLayout collapses the row's content, but the message still counts toward
		// getCount and keeps its position.
		inboxViewHolder.decryptImageView.setVisibility(View.GONE);
        inboxViewHolder.msgContentTextView.setVisibility(View.GONE);
		inboxViewHolder.timeRemainingChrono.setVisibility(View.GONE);
	}

	/**
	 * Displays a view meant to represent an opened inbox message.
	 * @param position
	 * @param thisMessage
	 * @param inboxViewHolder
	 * @param thisInbox
     */
	private void setUpInboxOpened(final int position, final WickrMessage thisMessage,
			InboxViewHolder inboxViewHolder, final WickrInbox thisInbox) {
		// Any spinner left visible from an earlier bind of this row is hidden.
		inboxViewHolder.loadingSpinner.setVisibility(View.GONE);
        // Shows the accept and dismiss buttons and the text view for both key message classes. The
        // branches below decide what those buttons do.
        if (thisMessage.getMsgClass() == WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE
                || thisMessage.getMsgClass() == WickrMsgClass.WICKR_KEY_REQUEST_MESSAGE ) {
            inboxViewHolder.save.setVisibility(View.VISIBLE);
            inboxViewHolder.delete.setVisibility(View.VISIBLE);
            inboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
        }
        	// Key video messages show a prompt built from the sender's name instead of the video
        	// itself.
        	if (thisInbox.getMsgClass() == WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE) {
			inboxViewHolder.decryptImageView.setVisibility(View.GONE);  // hide the actual image!
		    String messageString =  thisInbox.getSender().getPrimaryName() + " wants you to confirm their key. Please confirm the content of the video is legitimate";
            // ignore zero width no-break spaces when checking for empty text
            String removeHexInMessage = messageString.replace("\uFEFF", "");
			if (removeHexInMessage.trim().length() != 0) {
				// The displayed text keeps any zero width no-break spaces; they are removed only
				// for the emptiness test above.
				inboxViewHolder.msgContentTextView.setText(messageString);
				inboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
			}
            // Accepting certifies the sender's public key, then deletes the message and re-sorts
            // the list, so the row disappears after the certification call returns.
            inboxViewHolder.save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WickrUser sender = thisInbox.getSender();
                    sender.certifyPublicKeyIdentity();
                    thisMessage.delete();
                    notifyDataSetChanged();
                }
            });
            // Dismissing deletes the message without certifying anything.
            inboxViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    thisMessage.delete();
                    notifyDataSetChanged();
                }
            });
		} else if (thisInbox.getMsgClass() == WickrMsgClass.WICKR_KEY_REQUEST_MESSAGE) {
        // Key requests hide the image and show a request line built from the sender's name and a
        // string resource.
        inboxViewHolder.decryptImageView.setVisibility(View.GONE);
             // Captured for this bind, so the in-person button opens verification for this row's
             // sender. The adapter-wide field still holds the most recently bound sender.
             final String senderIDHash = thisInbox.getSender().getUserIDHash();
             // Only the local copy is used by the in-person button below; the field keeps the most
             // recent sender.
             otherUser = senderIDHash;
            String messageString =  thisInbox.getSender().getPrimaryName().toString() +" " + ctx.getString(R.string.requests_that_you_verify_your_key_);
            String removeHexInMessage = messageString.replace("\uFEFF", "");
            if (removeHexInMessage.trim().length() != 0) {
                inboxViewHolder.msgContentTextView.setText(messageString);
                inboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
            }
            // The accept tap first notifies the key-verification callback, if there is one. It
            // then always opens a dialog offering in-person, email or SMS verification.
            inboxViewHolder.save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyVerificationButtonInterface != null) {
                        keyVerificationButtonInterface.acceptHit(thisInbox);
                    }
                    // Built from the tapped view's context, so the dialog attaches to the window
                    // that shows the list.
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.setContentView(R.layout.key_verification_dialog);
                    dialog.setTitle(ctx.getString(R.string.Verify_Your_Identity));


                    // Cancel closes the dialog and takes no other action.
                    Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // In-person
                    Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonBio);
                    // Starts IntroBeforeKeyVerificationActivity with the sender's id hash under
                    // the "userIDHash" extra, then closes the dialog.
                    dialogButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent i = new Intent(ctx,
                                    IntroBeforeKeyVerificationActivity.class);
                            i.putExtra("userIDHash", senderIDHash);
                            WickrUtil.startActivity(ctx,i);
                            dialog.dismiss();
                        }
                    });

                    //Email Button
                    Button dialogButton3 = (Button) dialog.findViewById(R.id.dialogButtonEmail);
                    dialogButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If getKeyIdentityLong throws, Key stays null and string
                            // concatenation writes the word null into the mail body.
                            String Key = null;
                            try {
                                Key = WickrSession.getActiveSession().getKeyIdentityLong();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            }



                            Intent i = new Intent(Intent.ACTION_SEND);
                            // The rfc822 type limits the chooser to apps that handle mail.
                            i.setType("message/rfc822");
                            String email = "";

                            i.putExtra(Intent.EXTRA_BCC, new String[]{email});
                            i.putExtra(Intent.EXTRA_SUBJECT, "Wickr Key Verification");
                            String otherUser = thisInbox.getSender().getPrimaryName();
                            // The body gives the user's own verification key, with steps for the
                            // named sender to import it.
                            i.putExtra(Intent.EXTRA_TEXT,
                                    "Instructions for "
                                            + WickrSession.getActiveSession()
                                            .getUserName()
                                            + ":\n"
                                            + "Wickr User Verification Key for "
                                            + WickrSession.getActiveSession()
                                            .getUserName() + " is: " + Key +
                                            "\nPlease forward this email (including the instructions below) to " + otherUser + "'s email address." +
                                            " \n\nInstructions for " + otherUser + ":\n1. Copy the User Verification Key above.\n2. Go to Wickr and tap " +
                                            otherUser + " from your Friend\u2019s list" + "\n" +
                                            "3. Tap the Key icon\n4. Tap \"Import User Verification Key\"");

                            // Needed when the context starting the activity is not an activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                // A missing mail app is caught below and reported with a short
                                // toast instead of crashing.
                                v.getContext().startActivity(Intent.createChooser(i, "Send mail..."));

                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(v.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                            // The dialog closes whether or not a mail app was found.
                            dialog.dismiss();
                        }
                    });

                    //SMS Button
                    Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonSms);
                    dialogButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Obtains the key the same way as the email button; a failure leaves
                            // the body text reading null.
                            String Key = null;
                            try {
                                Key = WickrSession.getActiveSession().getKeyIdentityLong();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            }
                            WickrSession.getActiveSession().getContext();
                            String toNumbers = "";
                            thisInbox.getSender().getPrimaryName();
                            // getPhoneIntent receives an empty recipient string here.
                            Intent smsIntent = WickrUtil.getPhoneIntent(toNumbers);


                            // Puts the key in the "sms_body" extra for the messaging app.
                            smsIntent.putExtra("sms_body", "The key is " + Key);
                            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                v.getContext().startActivity(smsIntent);
                            }
                            catch (ActivityNotFoundException ex) {
                                // With no SMS app, the user sees a short toast instead of an
                                // exception.
                                Toast.makeText(v.getContext(), "There are no SMS clients installed.", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });

                    // Shown only after every button has its listener.
                    dialog.show();



                }
            });
            // Dismissing a key request deletes it and re-sorts, in the same way as the key video
            // branch.
            inboxViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    thisMessage.delete();
                    notifyDataSetChanged();
                }
            });
		} else if (thisInbox.getMsgClass() == WickrMsgClass.WICKR_TXT_MESSAGE) {
			// Plain text messages show the cached text with no image.
			inboxViewHolder.decryptImageView.setVisibility(View.GONE);
			
			String messageString = thisInbox.getCachedText();
			// Zero width no-break spaces are removed only for the emptiness check, so text made
			// only of them leaves the row blank.
			String removeHexInMessage = messageString.replace("\uFEFF", "");
			if (removeHexInMessage.trim().length() != 0) {
				inboxViewHolder.msgContentTextView.setText(messageString);
				inboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
			}
		} else if(thisInbox.getMsgClass() == WickrMsgClass.WICKR_SCREENSHOT_MESSAGE){
			// Screenshot notices show a fixed line naming the sender.
			inboxViewHolder.decryptImageView.setVisibility(View.GONE);
            inboxViewHolder.msgContentTextView.setText(thisInbox.getSender().getPrimaryName() + " took a screenshot");
            inboxViewHolder.msgContentTextView.setVisibility(View.VISIBLE);
        }
            else {

			// Every class not matched above is treated as audio and gets the tinted volume icon.
			inboxViewHolder.audioPlayerImageView.setVisibility(View.VISIBLE);
			inboxViewHolder.audioPlayerImageView.setImageDrawable(ctx.getResources()
					.getDrawable(R.drawable.ic_action_volume_up));
			inboxViewHolder.audioPlayerImageView.getDrawable().
				setColorFilter(ctx.getResources().getColor(R.color.primary),PorterDuff.Mode.MULTIPLY);

			inboxViewHolder.msgContentTextView.setVisibility(View.GONE);  
			inboxViewHolder.audioCircleProgressBar.setVisibility(View.VISIBLE);
			inboxViewHolder.audioCircleProgressBar.setProgress(0);
			// Copied to a final local so the anonymous listener can capture this row's progress
			// bar.
			final WickrCircleProgressBar testCircleProgressBar = inboxViewHolder.audioCircleProgressBar;
			inboxViewHolder.audioPlayerImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					if (audioPlayerInterface != null) {
						audioPlayerInterface
								.wickrAudioPlayer(thisMessage.getMsgIDSecure(),
										thisMessage.getAudioBody(),(ImageView)v,testCircleProgressBar);

					}
				}
			});
		}

		// Only the newest received message gets a time prefix. The others get null, which clears
		// any prefix left from a recycled row.
		if (shouldDisplayTime(position, thisMessage)) {
			inboxViewHolder.timeRemainingChrono.setPrefixString(WickrUtil.timeFromTimestamp(thisMessage
					.getMsgTimestamp()));
		} else {
			inboxViewHolder.timeRemainingChrono.setPrefixString(null);
		}

		// initialize, set duration then start
		inboxViewHolder.timeRemainingChrono.setOverallDuration(thisInbox.getTimeRemaining());
		inboxViewHolder.timeRemainingChrono.setVisibility(View.VISIBLE);
		// Called on every bind of an opened message, after this message's remaining time has been
		// set.
		inboxViewHolder.timeRemainingChrono.run();
	}

	/**
	 * Displays a view meant to represent an unopened inbox message.
	 * @param inboxViewHolder
	 * @param thisInbox
     */
	private void setUpInboxUnopened(InboxViewHolder inboxViewHolder,
			WickrInbox thisInbox) {
		// The decrypt icon is the only content shown for an unopened message; the text stays
		// hidden from the reset.
		inboxViewHolder.decryptImageView.setVisibility(View.VISIBLE);
		inboxViewHolder.timeRemainingChrono.setVisibility(View.GONE);
        inboxViewHolder.save.setVisibility(View.GONE);
        inboxViewHolder.delete.setVisibility(View.GONE);
    }

	/**
	 * Sets up attachment views for a given message.
	 * @param thisMessage
	 * @param msgContentTextView
	 * @param position
	 * @param attachmentLayout
     */
	private void addAttachments(WickrMessage thisMessage, TextView msgContentTextView,
			final int position, LinearLayout attachmentLayout) {

		// Sent messages show their attachments whenever they have any. Received ones show them
		// only after being opened.
		boolean needsAttachDisplay = false;
		if (thisMessage.hasAttachments()) {
			if (thisMessage.isInbox()) {
				WickrInbox inbox = (WickrInbox)thisMessage;
				if (inbox.getInboxState() == WickrInboxState.WICKR_INBOX_OPENED) {
					needsAttachDisplay = true;
				}
			} else {
				needsAttachDisplay = true;
			}
		}

		if (!needsAttachDisplay) {
			// The layout is emptied on both paths, so a recycled row never keeps buttons built for
			// an earlier message.
			attachmentLayout.removeAllViews();
			attachmentLayout.setVisibility(View.GONE);
		} else {
			attachmentLayout.removeAllViews();
			attachmentLayout.setVisibility(View.VISIBLE);
			// Builds one button for each attachment type found in the message's type string.
			setupAttachmentButtons(thisMessage, position, attachmentLayout);
		}
    }

	/**
	 * Sets up the view objects for attachments of a message.
	 * @param message
	 * @param position
	 * @param attachmentLayout
     */
	protected void setupAttachmentButtons(WickrMessage message, final int position, LinearLayout attachmentLayout) {
		// The first character of the type string is skipped. Each later character is one
		// attachment's type digit, so index i maps to attachment i-1. For a three-character
		// string, indices 1 and 2 give subPositions 0 and 1.
		String thisStr = message.getMessageTypeString();
		// Sized by numAttachments. The type string therefore must not have more than
		// numAttachments characters after the first, or the store into this array would overflow.
		ImageView[] attachButtons = new ImageView[message.numAttachments()];
		for (int i = 1; i < thisStr.length(); i++) {
			Integer oneAttachmentType = 0;
			// should only ever be digit strings
			try {
				// A character that is not a digit parses to 0 through the catch and, like a 0
				// digit, produces no button.
				oneAttachmentType = Integer.parseInt(thisStr.substring(i, i + 1));
			} catch (Exception e) {
				oneAttachmentType = 0;
			}

			if (oneAttachmentType != 0) {
				ImageView oneImageButton = new ImageView(ctx);
				// The zero-based attachment index, reported to displayInterface along with the row
				// position.
				final int subPosition = i-1;
				if (oneAttachmentType == WickrAttachmentType.WICKR_ATTACH_IMAGE.getValue()) {
					oneImageButton.setImageDrawable(ctx.getResources().getDrawable(
							R.drawable.ic_action_camera_message));
					oneImageButton.setColorFilter(ctx.getResources().getColor(R.color.primary));
					// Acts only on ACTION_DOWN. Returning true consumes the whole gesture, so
					// later events of the same touch also reach this listener and are ignored.
					oneImageButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {

							case MotionEvent.ACTION_DOWN:
								// trigger the viewing of the picture
								if (displayInterface != null) {
									displayInterface.wickrAttachmentTouchDown(position,subPosition);
								}
								break;

							}
							return true;
						}
					});

				} else if (oneAttachmentType == WickrAttachmentType.WICKR_ATTACH_VIDEO.getValue()) {
					oneImageButton.setImageDrawable(ctx.getResources().getDrawable(
							R.drawable.ic_action_video_message));
					oneImageButton.setColorFilter(ctx.getResources().getColor(R.color.primary));
					// Also fires on ACTION_DOWN. Returning false leaves the gesture unclaimed by
					// this view.
					oneImageButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {

							case MotionEvent.ACTION_DOWN:
								// trigger the viewing of the video
								if (displayInterface != null) {
									displayInterface.wickrAttachmentTouchDown(position,subPosition);
								}
								break;

							}
							return false;
						}
					});


				} else {
					oneImageButton.setImageDrawable(ctx.getResources().getDrawable(
							R.drawable.wickr_unknown));

					// set the listener for onClick
					oneImageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							WickrUtil.showDialog(ctx, WickrSession.getActiveSession().getContext().getResources().getString(
									R.string.This_attachment_is_not_currently_viewable_in_your_version_of_Wickr_Documents_are_currently_not_supported_on_Wickr_Android));
						}
					});

				}

				// A transparent background so only the tinted icon shows.
				oneImageButton.setBackgroundColor(ctx.getResources().getColor(R.color.default_transparent_color));
				// Stored at the same zero-based index that is passed to the touch callbacks.
				attachButtons[i-1] = oneImageButton;
				//add the image view to the layout
				attachmentLayout.addView(oneImageButton);
			}
		} 
	}

    /**
     * Styles date headers appropriately if the date has been changed.
     * @param position
     * @param thisMessage
     * @param dateChangedLayout
     * @param dateChangedTextView
     */
	private void ifDateHasChanged(int position, WickrMessage thisMessage, 
			LinearLayout dateChangedLayout, TextView dateChangedTextView) {

		// Rows after the first compare their date with the previous message. A non-empty result
		// from isDateChanged becomes the header; otherwise the header stays hidden from the reset.
		if (position > 0) {
			String dateChange = WickrMessage.isDateChanged(thisMessage, messages.get(position-1));
			if (!dateChange.equals("")) {
				dateChangedLayout.setVisibility(View.VISIBLE);
				dateChangedTextView.setText(dateChange);
				dateChangedTextView.setText(dateChange);
			}
		} else {
			// The first row always shows a date header with its own date.
			String dateChange = WickrMessage.getDate(thisMessage);
			dateChangedLayout.setVisibility(View.VISIBLE);
			dateChangedTextView.setText(dateChange);
		}
	}

    /**
     * Displays the sender's name if the sender has changed in group conversations.
     * @param position
     * @param thisMessage
     * @param textView
     */
	private void ifSenderHasChanged(int position, WickrInbox thisMessage, 
			TextView textView) {

		// Sender names are shown unless the conversation lists exactly one user.
		if (thisMessage.getConvo().getAllUsers().length != 1) {
			WickrUser currentSender = thisMessage.getSender();
			if (position > 0) {
				// A name is shown when the previous row is a sent message or comes from a
				// different sender. For example, two received messages in a row from the same user
				// show the name only on the first.
				if (messages.get(position - 1).isInbox()) {
					WickrUser previousSender = ((WickrInbox) messages.get(position - 1)).getSender();

					if (!currentSender.equals(previousSender)) {
						textView.setVisibility(View.VISIBLE);
						textView.setText(currentSender.getPrimaryName());
					}
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(currentSender.getPrimaryName());
				}
			} else {
				// The first row of a group conversation always shows its sender.
				textView.setVisibility(View.VISIBLE);
				textView.setText(currentSender.getPrimaryName());
			}
		} 
	}

	public void isDateChanged() {
	}

    /**
     * Determines if the message is the last inbox or outbox message in the list, so its time is shown.
     * @param position
     * @param thisMessage
     * @return
     */
	private boolean shouldDisplayTime(int position,WickrMessage thisMessage) {
		// True only when no later message has the same direction. Identity is checked with ==, not
		// equals.
		if (thisMessage.isInbox()) {
			// For example, with received messages at positions 1 and 3 of five and sent ones
			// elsewhere: position 1 finds position 3 and gets false. Position 3 finds no later
			// received message and gets itself back, so it gets true.
			WickrInbox lastInbox = lastInboxMessage(position);
			if (lastInbox != null) {
				return lastInbox == (WickrInbox)thisMessage;
			} else {
				return false;
			}
		} else {
			WickrOutbox lastOutbox = lastOutboxMessage(position);

			if (lastOutbox != null) {
				return lastOutbox == (WickrOutbox)thisMessage;
			} else {
				return false;
			}
		}

	}

	/**
	 * Returns last outbox message from a given position.
	 * @param minPos
	 * @return
     */
	private WickrOutbox lastOutboxMessage(int minPos) {
		// Scans from the end down to just past minPos and returns the first sent message it meets.
		for (int i = getCount()-1; i > minPos; i--) {
			WickrMessage oneMessage = this.getItem(i);
			if (!oneMessage.isInbox()) {
				return (WickrOutbox)oneMessage;
			}

		}
		// Falls back to the message at minPos itself. Callers must pass the position of a sent
		// message, or this cast throws.
		return (WickrOutbox)this.getItem(minPos);
	}

	/**
	 * Returns last inbox message from a given position.
	 * @param minPos
	 * @return
     */
	private WickrInbox lastInboxMessage(int minPos) {
		// The same scan as lastOutboxMessage, looking for received messages instead.
		for (int i = getCount()-1; i > minPos; i--) {
			WickrMessage oneMessage = this.getItem(i);
			if (oneMessage.isInbox()) {
				return (WickrInbox)oneMessage;
			}

		}
		// Falls back to the message at minPos; the cast requires that message to be a received
		// one.
		return (WickrInbox)this.getItem(minPos);
	}

	public void add(WickrMessage message) {
		// Appends to the shared list, which the caller also sees. notifyDataSetChanged then
		// re-sorts, so the new message takes its timestamp position rather than staying last.
		messages.add(message);
		notifyDataSetChanged();
	}	

}
