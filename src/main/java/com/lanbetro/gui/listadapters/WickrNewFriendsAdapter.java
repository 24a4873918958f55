/*
 * Shows friends as rows that may be contact book entries, Wickr users or groups, and lets the user
 * star an entry or open a conversation with it. getView binds each row by entry type and installs
 * two click handlers, which look up the entry by the position stored in the clicked view's tag.
 * The nested filter matches text against a snapshot taken on the first getFilter call and writes
 * the matches back into the adapter's list. startConversation finds or creates a one-user
 * conversation and opens it, while startGroupConversation opens a given conversation; both show
 * failures in a dialog.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrFriend;
import com.lanbetro.wickr.WickrFriend.WickrFriendType;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class WickrNewFriendsAdapter extends ArrayAdapter<WickrFriend> implements Filterable {
    /**
     * The same list the superclass holds, so the filter's clear and add calls change what getView
     * and the click handlers read here.
     */
    private ArrayList<WickrFriend> friends;
    private Context context;

    public WickrNewFriendsAdapter(ArrayList<WickrFriend> objects, Context ctx) {
        super(ctx, R.layout.item_friend, objects);
        this.friends = objects;
        this.context = ctx;
        notifyDataSetChanged();
    }

    /**
     * Created on first use and kept, so it always filters the entries as they stood at the first
     * getFilter call.
     */
    private WickrFriendFilter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new WickrFriendFilter(friends);
        }

        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        WickrFriend thisUser = friends.get(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_friend, null);
        }

        // Only the first row shows the "Wickr ID" header; all other rows hide it, which also
        // clears it from a recycled first-row view.
        if (position == 0) {
            TextView header = (TextView) v.findViewById(R.id.headerTextView);
            header.setVisibility(View.VISIBLE);
            header.setText("Wickr ID");
        } else {
            View header = (TextView) v.findViewById(R.id.headerTextView);
            header.setVisibility(View.GONE);
        }

        TextView primaryName = (TextView) v.findViewById(R.id.primaryNameTextView);
        TextView secondaryName = (TextView) v.findViewById(R.id.secondaryNameTextView);
        TextView inviteText = (TextView) v.findViewById(R.id.inviteText);
        CircleTextView avatarView = (CircleTextView) v.findViewById(R.id.userImage);
        ImageView favoriteImage = (ImageView) v.findViewById(R.id.favoriteImage);


        // Contact book entries show the invite text in place of an avatar. Users and groups do the
        // reverse, and their star icon follows their starred flag.
        if (thisUser.getType() == WickrFriendType.CONTACT_BOOK_ENTRY) {
            avatarView.setVisibility(View.INVISIBLE);
            inviteText.setVisibility(View.VISIBLE);
        } else if (thisUser.getType() == WickrFriendType.WICKR_USER) {
            WickrUser wUser = thisUser.getWickrUser();

            if (wUser.getIsStarred()) {
                favoriteImage.setImageResource(R.drawable.mask_star);
            } else {
                favoriteImage.setImageResource(R.drawable.mask_star_outline);
            }

            inviteText.setVisibility(View.INVISIBLE);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setImage(thisUser.getUserImage());
            avatarView.setTextInitials(thisUser.getPrimaryName());

            // invalidate makes the circle view redraw with the new image and initials.
            avatarView.invalidate();

        } else if (thisUser.getType() == WickrFriendType.WICKR_GROUP) {
            WickrConvo wGroup = thisUser.getWickrUserGroup();

            if (wGroup.getIsStarred()) {
                favoriteImage.setImageResource(R.drawable.mask_star);
            } else {
                favoriteImage.setImageResource(R.drawable.mask_star_outline);
            }

            inviteText.setVisibility(View.INVISIBLE);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setImage(thisUser.getUserImage());
            avatarView.setTextInitials(thisUser.getPrimaryName());

            avatarView.invalidate();

        }
        if (thisUser.getIsNew()) {
            primaryName.setText(thisUser.getPrimaryName());
        } else {
            primaryName.setText(thisUser.getPrimaryName());
        }
        // Groups always show a secondary line; other entries show one only when they have a user
        // name, and otherwise it is hidden and emptied so a recycled row keeps no stale text.
        if (thisUser.getType() == WickrFriendType.WICKR_GROUP) {
            secondaryName.setVisibility(View.VISIBLE);
            secondaryName.setText(thisUser.getSecondaryName());
        } else if (thisUser.getUserName() != null) {
            secondaryName.setVisibility(View.VISIBLE);
            secondaryName.setText(thisUser.getSecondaryName());
        } else {
            secondaryName.setVisibility(View.GONE);
            secondaryName.setText("");
        }

        ImageView chatButton = (ImageView) v.findViewById(R.id.conversation_button);
        // The position is stored as the tag and read back at click time, since each bind rewrites
        // it on a recycled view. A button bound at row 3 holds tag 3, which parses back to 3 and
        // fetches friends.get(3).
        chatButton.setTag(position);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String positionStr = v.getTag().toString();
                int position = Integer.parseInt(positionStr);
                WickrFriend thisUser = friends.get(position);
                // Contact book entries match neither branch, so the chat button does nothing for
                // them.
                if (thisUser.getType() == WickrFriendType.WICKR_USER) {
                    startConversation(thisUser.getWickrUser());
                } else if (thisUser.getType() == WickrFriendType.WICKR_GROUP) {
                    startGroupConversation(thisUser.getWickrUserGroup());
                }
            }
        });

        favoriteImage.setTag(position);

        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String positionStr = v.getTag().toString();
                int position = Integer.parseInt(positionStr);
                WickrFriend thisUser = friends.get(position);
                if (thisUser.getType() == WickrFriendType.WICKR_USER) {
                    // Flips the starred flag on the user or group behind the row, then refreshes
                    // the list so the star icon is redrawn.
                    if (thisUser.getWickrUser().getIsStarred()) {
                        thisUser.getWickrUser().setIsStarred(false);
                    } else {
                        thisUser.getWickrUser().setIsStarred(true);
                    }
                } else if (thisUser.getType() == WickrFriendType.WICKR_GROUP) {
                    if (thisUser.getWickrUserGroup().getIsStarred()) {
                        thisUser.getWickrUserGroup().setIsStarred(false);
                    } else {
                        thisUser.getWickrUserGroup().setIsStarred(true);
                    }
                }
                notifyDataSetChanged();
                Intent mesgIntent = new Intent();
                // After the refresh, an Intent with no action or extras goes out through the local
                // broadcast manager of the active session's context.
                LocalBroadcastManager.getInstance(WickrSession.getActiveSession().getContext()).sendBroadcast(mesgIntent);
            }
        });

        return v;
    }


    public class WickrFriendFilter extends Filter {
        /**
         * A copy taken at construction, so each filter pass starts from the full set and not from
         * earlier results.
         */
        private ArrayList<WickrFriend> sourceUsers; //the original values

        public WickrFriendFilter(ArrayList<WickrFriend> userlist) {
            this.sourceUsers = new ArrayList<WickrFriend>();
            synchronized (this) {
                sourceUsers.addAll(userlist);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            final ArrayList<WickrFriend> tempList = new ArrayList<WickrFriend>();

            //We implement here the filter logic
            if (constraint == null || constraint.length() <= 0 || sourceUsers == null) {
                //No filter implemented we return all the list
                synchronized (this) {
                    // An empty or null constraint returns the whole snapshot itself as the result,
                    // not a copy of it.
                    results.values = sourceUsers;
                    results.count = sourceUsers.size();
                }
            } else {
                // Case-insensitive substring match on either name: "ann" matches the primary name
                // "Joanna" because "joanna" contains "ann".
                final String filterPattern = constraint.toString().toLowerCase();

                for (final WickrFriend oneUser : sourceUsers) {
                    if (oneUser.getPrimaryName().toLowerCase().contains(filterPattern) || oneUser.getSecondaryName().toLowerCase().contains(filterPattern)) {
                        tempList.add(oneUser);
                    }
                }
                results.values = tempList;
                results.count = tempList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering and replaces every entry in the
            // adapter's list with the results, one add at a time.
            final ArrayList<WickrFriend> filtered = (ArrayList<WickrFriend>) results.values;
            notifyDataSetChanged();
            clear();
            final int l = filtered.size();
            for (int i = 0; i < l; i++) {
                add(filtered.get(i));
            }
            // Signals attached views that the previous data is no longer valid once all entries
            // have been replaced.
            notifyDataSetInvalidated();
        }
    }

    /**
     * Opens the conversation detail screen with the conversation's ID under "con_det_id". An
     * InvalidParameterException shows its own message, and any other exception shows a generic
     * error string.
     */
    public void startGroupConversation(WickrConvo currentGroup) {
        WickrConvo convo = currentGroup;
        try {
            Intent intent = new Intent(context, ConvoDetailActivity.class);
            intent.putExtra("con_det_id", convo.getID());
            WickrUtil.startActivity(context, intent);
        } catch (InvalidParameterException ex) {
            ex.printStackTrace();
            WickrUtil.showDialog(context, ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            WickrUtil.showDialog(context, context.getResources().getString(R.string.There_was_an_unknown_error_while_creating_your_conversation_Please_try_again_If_this_error_persists_please_contact_Wickr_Support));
        }
    }

    /**
     * Derives the group ID from a one-user array, uses the conversation that getConvoWithvGroupID
     * returns for it, and then opens that conversation the same way startGroupConversation does.
     */
    public void startConversation(WickrUser currentUser) {
        ArrayList<WickrUser> selectedUsers = new ArrayList<WickrUser>();

        selectedUsers.add(currentUser);

        try {
            String vGroupID = WickrConvo.getVGroupIDWithUsers(selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
            WickrConvo convo = WickrConvo.getConvoWithvGroupID(vGroupID);
            String currentVgroupTag = null;
            // A null lookup leads to a new conversation built from the same single-user array with
            // a null tag.
            if (convo == null) {
                convo = new WickrConvo(vGroupID, currentVgroupTag, selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
            }

            Intent intent = new Intent(context, ConvoDetailActivity.class);
            intent.putExtra("con_det_id", convo.getID());

            WickrUtil.startActivity(context, intent);

        } catch (InvalidParameterException ex) {
            ex.printStackTrace();
            WickrUtil.showDialog(context, ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            WickrUtil.showDialog(context, context.getResources().getString(R.string.There_was_an_unknown_error_while_creating_your_conversation_Please_try_again_If_this_error_persists_please_contact_Wickr_Support));
        }
    }
}
