/*
 * Draws one inbox row for each conversation in the list it shares with ArrayAdapter. Each
 * notifyDataSetChanged first re-sorts that list with WickrConvoComparator, newest last message
 * first, so getView positions follow that order. A row shows the conversation name, the last
 * user's avatar colored by verification status, a star, the last timestamp and an unread badge.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrUserVerificationStatus;

import java.util.ArrayList;
import java.util.Collections;

public class WickrConvoAdapter extends ArrayAdapter<WickrConvo> {

    /**
     * Same list passed to the superclass; it is sorted in place on every notifyDataSetChanged.
     */
    private ArrayList<WickrConvo> convos;
    Context ctx;

    /**
     * Class constructor.
     *
     * @param data - A NON-NULL list of convos to show in this list adapter
     * @param ctx  - the context of the parent application.
     */
    public WickrConvoAdapter(ArrayList<WickrConvo> data, Context ctx) {
        super(ctx, R.layout.msg_username_row, data);
        this.ctx = ctx;
        convos = data;
    }

    @Override
    public void notifyDataSetChanged() {
        Collections.sort(convos, new WickrConvoComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused, so each field below is set or hidden on every call to
        // overwrite values left from another conversation.
        View v = convertView;
        WickrConvo thisConvo = convos.get(position);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.inbox_conversation_item, null);
        }

        String userNameToDisplay;
        TextView lastUserName = (TextView) v.findViewById(R.id.conversation_name);
        TextView groupNameTextView = (TextView) v.findViewById(R.id.group_message);
        // A single user marks a one-to-one chat: the member list is hidden and the all-users
        // string is the name. Groups take the last user's primary name and show the member list.
        if (thisConvo.getAllUsers().length == 1) {
            v.findViewById(R.id.conversation_user_list).setVisibility(View.GONE);
            userNameToDisplay = thisConvo.getAllUsersString();
        } else {
            userNameToDisplay = thisConvo.getLastUser().getPrimaryName();
            TextView convoUserList = (TextView) v
                    .findViewById(R.id.conversation_user_list);
            convoUserList.setVisibility(View.VISIBLE);
            convoUserList.setText(thisConvo.getAllUsersString());
        }

        groupNameTextView.setVisibility(View.GONE);

        try {
            // Show all the people in the conversation on the inbox if it's a 1-on-1 chat
            if (thisConvo.getAllUsers().length == 1) {
                lastUserName.setText(userNameToDisplay);
            } else {
                // Groups show their vGroupTag as the title; if reading the name throws, the
                // Decryption_Error string is shown instead.
                lastUserName.setText(thisConvo.getVGroupTag());
            }
        } catch (Exception e) {
            lastUserName.setText(ctx.getResources().getString(R.string.Decryption_Error));
        }

        // Color the avatar circle by the last user's verification status
        CircleTextView userCircle = (CircleTextView) v
                .findViewById(R.id.conversation_image);
        // Verified gives green and pending gives yellow; any other status passes null to setColor.
        if (thisConvo.getLastUser().getVerificationStatus() == WickrUserVerificationStatus.WICKR_VERIFIED.getValue())
            userCircle.setColor(ctx.getResources().getColor(R.color.verified_green));
        else if (thisConvo.getLastUser().getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue()) {
            userCircle.setColor(ctx.getResources().getColor(R.color.pending_yellow));
        } else {
            userCircle.setColor(null);
        }
        userCircle.setImage(thisConvo.getLastUser().getUserImage());
        // Initials come from userNameToDisplay, so group rows use the last user's name rather than
        // the group tag.
        userCircle.setTextInitials(userNameToDisplay);
        userCircle.invalidate();

        ImageView favoriteImage = (ImageView) v.findViewById(R.id.favoriteImage);
        if (thisConvo.getLastUser().getIsStarred()) {
            favoriteImage.setImageResource(R.drawable.favorite_star_18);
            favoriteImage.setVisibility(View.VISIBLE);
        } else
            favoriteImage.setVisibility(View.GONE);
        TextView convoLastTS = (TextView) v
                .findViewById(R.id.conversation_date);
        convoLastTS.setText(thisConvo.getLastTimestampString());

        CircleTextView unreadMessages = (CircleTextView) v
                .findViewById(R.id.conversation_unread);
        // The badge shows the count as text, so 3 becomes "3"; a count of zero or less hides it.
        if (thisConvo.getUnreadMessageCount() > 0) {
            unreadMessages.setVisibility(View.VISIBLE);
            unreadMessages.setTextNonInitial(""
                            + thisConvo.getUnreadMessageCount()
            );
        } else {
            unreadMessages.setVisibility(View.GONE);
        }

        return v;
    }
}
