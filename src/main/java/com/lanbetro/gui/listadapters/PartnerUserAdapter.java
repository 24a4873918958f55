/*
 * Fills a list with partner users and draws one of three row layouts for each entry. Which layout
 * is used depends on whether the entry has a linked messenger user and, if not, on its status.
 * Rows for linked users can open a one-to-one conversation through startConversation. Pending
 * requests get accept and deny buttons, each confirmed in a dialog before calling PartnerApi, and
 * the remaining entries get an invite button. The users list is the same object handed to
 * ArrayAdapter, so the nested filter's clear and add calls change it in place. For that reason the
 * filter searches its own copy, taken when getFilter is first called.
 */
package com.lanbetro.gui.listadapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lanbetro.gui.CircleImageView;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.partner.PartnerApi;
import com.lanbetro.wickr.PartnerUser;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class PartnerUserAdapter extends ArrayAdapter<PartnerUser> implements Filterable {

    /**
     * Same list object given to the superclass, so getView reads by position whatever the filter
     * last published into it.
     */
    private ArrayList<PartnerUser> users;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * When false, rows for linked users hide their conversation button instead of wiring it to
     * startConversation.
     */
    boolean showConversationButton;
    /**
     * Built on the first getFilter call and reused after that.
     */
    private PartnerUserFilter filter;

    /**
     * Class constructor.
     *
     * @param data - A NON-NULL list of users to show in this list adapter
     * @param ctx  - the context of the parent application.
     */
    public PartnerUserAdapter(ArrayList<PartnerUser> data, Context ctx, boolean showConversationButton) {
        super(ctx, R.layout.item_user, data);
        users = data;
        context = ctx;
        this.showConversationButton = showConversationButton;
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The snapshot of users is taken only here, on the first call, so entries added to the
        // adapter later are not part of what the filter searches.
        if (filter == null)
            filter = new PartnerUserFilter(users);
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        Log.e("DEBUG", "72");
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The position comes from the list view, which counts the same users list, so it indexes
        // users directly.
        PartnerUser partnerUser = users.get(position);
        // v starts null and convertView is not read, so each branch below inflates a fresh layout
        // on every call.
        View v = null;
        // A linked messenger user selects the item_user row; otherwise the partner status chooses
        // between the request row and the invite row.
        if (users.get(position).getWickrUser() != null) {
            final WickrUser thisUser = users.get(position).getWickrUser();
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_user, null);
            }
            TextView primaryName = (TextView) v.findViewById(R.id.primaryNameTextView);
            TextView secondaryName = (TextView) v.findViewById(R.id.secondaryNameTextView);
            CircleTextView avatarView = (CircleTextView) v.findViewById(R.id.userImage);
            // The avatar gets both the user image and the primary-name initials, and invalidate
            // asks it to redraw with them.
            avatarView.setImage(thisUser.getUserImage());
            avatarView.setTextInitials(thisUser.getPrimaryName());
            avatarView.invalidate();

            ImageView favoriteImage = (ImageView) v.findViewById(R.id.favoriteImage);
            // Starred users show the small star; for others it is set to GONE so it takes no space
            // in the row.
            if (thisUser.getIsStarred()) {
                favoriteImage.setImageResource(R.drawable.favorite_star_14);
                favoriteImage.setVisibility(View.VISIBLE);
            } else
                favoriteImage.setVisibility(View.GONE);

            // Four &nbsp; entities are used because Html.fromHtml collapses ordinary runs of
            // spaces into one.
            if (thisUser.getIsNew()) {
                primaryName.setText(Html.fromHtml(thisUser.getPrimaryName() + "&nbsp;&nbsp;&nbsp;&nbsp;<small><b>NEW</b></small>"));
            } else {
                primaryName.setText(thisUser.getPrimaryName());
            }
            // Visibility depends on whether a user name exists, but the text shown is the
            // secondary name; with no user name the field is hidden and its text emptied.
            if (thisUser.getUserName() != null) {
                Log.e("secondary name", thisUser.getSecondaryName());
                secondaryName.setVisibility(View.VISIBLE);
                secondaryName.setText(thisUser.getSecondaryName());
            } else {
                secondaryName.setVisibility(View.GONE);
                secondaryName.setText("");
            }

            ImageView img = (ImageView) v.findViewById(R.id.conversation_button);

            // The listener captures the final thisUser of this row, so a tap opens a conversation
            // with exactly that user.
            if (showConversationButton) {
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startConversation(thisUser);
                    }
                });
            } else {
                img.setVisibility(View.GONE);
            }
        } else {
            Log.e("DEBUG", "73");
            // Status 1 draws the row labelled FRIEND REQUEST with accept and deny buttons; any
            // other status draws the row with the invite button.
            if (partnerUser.getStatus() == 1) {
                Log.e("DEBUG", "74");
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_user_partner_request, null);
                }
                TextView primaryName = (TextView) v.findViewById(R.id.primaryNameTextView);
                primaryName.setText(partnerUser.getUserName());
                TextView secondaryName = (TextView) v.findViewById(R.id.secondaryNameTextView);
                secondaryName.setText("FRIEND REQUEST");
                CircleImageView img = (CircleImageView) v.findViewById(R.id.userImageImageView);
                CircleTextView avatarView = (CircleTextView) v.findViewById(R.id.userImage);
                avatarView.setTextInitials(partnerUser.getUserName());
                avatarView.invalidate();

                // UrlImageViewHelper loads the avatar URL into the circular image view, while the
                // initials go into the separate CircleTextView.
                UrlImageViewHelper.setUrlDrawable(img, partnerUser.getAvatarUrl());

                Button accept = (Button) v.findViewById(R.id.accept_button);
                Button deny = (Button) v.findViewById(R.id.deny_button);

                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The prompt is looked up by resource name in the com.axeso5.messenger
                        // package, and the user name fills its format specifier.
                        String message = String.format(context.getResources().getString(context.getResources().getIdentifier("Are_you_sure_you_want_to_accept_this_request_from", "string", "com.axeso5.messenger")), partnerUser.getUserName());
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog = new ProgressDialog(context);
                                        // Confirming sends the user name to
                                        // PartnerApi.confirmFriend; the negative button only
                                        // dismisses the dialog.
                                        PartnerApi.confirmFriend(context, partnerUser.getUserName());
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                deny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = String.format(context.getResources().getString(context.getResources().getIdentifier("Are_you_sure_you_want_to_deny_this_request_from", "string", "com.axeso5.messenger")), partnerUser.getUserName());
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog = new ProgressDialog(context);
                                        // Same flow as accept, except that confirming calls
                                        // PartnerApi.rejectFriend.
                                        PartnerApi.rejectFriend(context, partnerUser.getUserName());
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

            } else {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_user_partner, null);
                }

                TextView primaryName = (TextView) v.findViewById(R.id.primaryNameTextView);
                primaryName.setText(partnerUser.getUserName());
                CircleImageView img = (CircleImageView) v.findViewById(R.id.userImageImageView);
                CircleTextView avatarView = (CircleTextView) v.findViewById(R.id.userImage);
                avatarView.setTextInitials(partnerUser.getUserName());
                avatarView.invalidate();

                UrlImageViewHelper.setUrlDrawable(img, partnerUser.getAvatarUrl());
                ImageView imageView = (ImageView) v.findViewById(R.id.invite_button);
                // The row position is stored as the button's tag and read back on click to find
                // which user to invite.
                imageView.setTag(new Integer(position));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is turned back into an int with toString and parseInt, then
                        // indexes users as it is at click time; for example, tag 3 invites the
                        // user name of users.get(3).
                        String positionString = view.getTag().toString();
                        int position = Integer.parseInt(positionString);
                        PartnerUser thisUser = users.get(position);
                        PartnerApi.inviteToMessenger(context, thisUser.getUserName());
                    }
                });
            }
        }
        return v;
    }

    /**
     * Opens a conversation with one other user, reusing an existing conversation for that user set
     * or creating one, then starts ConvoDetailActivity with its ID.
     */
    public void startConversation(WickrUser currentUser) {
        ArrayList<WickrUser> selectedUsers = new ArrayList<WickrUser>();
        selectedUsers.add(currentUser);

        try {
            // The group ID is derived from a one-element user array and then used to look up an
            // existing conversation.
            String vGroupID = WickrConvo.getVGroupIDWithUsers(selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
            WickrConvo convo = WickrConvo.getConvoWithvGroupID(vGroupID);
            String currentVgroupTag = null;
            // If none is found, a new conversation is built with a null tag and the same single
            // user.
            if (null == convo)
                convo = new WickrConvo(vGroupID, currentVgroupTag, selectedUsers.toArray(new WickrUser[selectedUsers.size()]));

            // The detail screen receives only the conversation ID, under the con_det_id extra.
            Intent intent = new Intent(context, ConvoDetailActivity.class);
            intent.putExtra("con_det_id", convo.getID());
            WickrUtil.startActivity(context, intent);

        } catch (InvalidParameterException ipe) {
            ipe.printStackTrace();
            // An InvalidParameterException has its own message shown in a dialog; any other
            // exception gets a fixed generic message.
            WickrUtil.showDialog(context, ipe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            WickrUtil.showDialog(context, "There was an unknown error while creating your conversation. Please try again. If this error persists, please contact Wickr Support");
        }
    }

    /**
     * Searches a private copy of the users, because publishResults clears the adapter's live list
     * and would otherwise empty the source it filters from.
     */
    public class PartnerUserFilter extends Filter {
        private ArrayList<PartnerUser> sourceUsers;

        /**
         * Class constructor.
         *
         * @param users - A NON-NULL list of users to filter
         */
        public PartnerUserFilter(ArrayList<PartnerUser> users) {
            // A new list is filled from users, so later changes to the adapter's list leave this
            // copy unchanged.
            sourceUsers = new ArrayList<PartnerUser>();
            synchronized (this) {
                sourceUsers.addAll(users);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.

            FilterResults filterResults = new FilterResults();
            ArrayList<PartnerUser> tempList = new ArrayList<PartnerUser>();
            // if constraint is empty return the original names

            if (constraint != null && constraint.length() > 0
                    && sourceUsers != null) {
                // Matching is case-insensitive and by substring: the constraint and each user name
                // are lower-cased, so "an" matches both "Dana" and "ANNA".
                String filterString = constraint.toString().toLowerCase();

                for (PartnerUser oneUser : sourceUsers) {

                    if (oneUser.getUserName().toLowerCase().contains(filterString)) {
                        tempList.add(oneUser);
                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();

            } else {
                synchronized (this) {
                    // A null or empty constraint returns the whole snapshot, which publishResults
                    // then copies back into the adapter, restoring every user.
                    filterResults.values = sourceUsers;
                    filterResults.count = sourceUsers.size();
                }
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {

            // Replaces the adapter's contents with the results, adding them one at a time in
            // result order.
            ArrayList<PartnerUser> filteredContacts = (ArrayList<PartnerUser>) results.values;
            notifyDataSetChanged();
            // clear and add act on users itself, since it backs the adapter; the results list is a
            // separate object, so it survives the clear.
            clear();

            int l = filteredContacts.size();
            for (int i = 0; i < l; i++)
                add(filteredContacts.get(i));
            notifyDataSetInvalidated();
        }
    }
}
