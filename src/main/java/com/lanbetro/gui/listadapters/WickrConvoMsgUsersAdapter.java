/*
 * Renders the participants of a message as rows, each with a circle showing the user's image or
 * initials, the primary name and an info icon. Tapping the info icon passes that row's user to the
 * popup callback given at construction, if one was given. The list passed in is both the adapter's
 * backing data and the list getView reads by position, so changes to it appear once the adapter is
 * notified.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.interfaces.WickrContactPopupInterface;
import com.lanbetro.wickr.WickrUser;

import java.util.ArrayList;

public class WickrConvoMsgUsersAdapter extends ArrayAdapter<WickrUser> {
    private Context ctx = null;

    private WickrContactPopupInterface contactPopupInterface = null;

    /**
     * Same list object handed to the superclass, so positions here match the adapter's count.
     */
    private ArrayList<WickrUser> users;
    public WickrConvoMsgUsersAdapter(Context ctx, ArrayList<WickrUser> objects, WickrContactPopupInterface _contactPopupInterface) {
        super(ctx, R.layout.msg_username_row, objects);
        this.ctx = ctx;
        this.contactPopupInterface = _contactPopupInterface;
        this.users = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (v == null) {

            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout parameters without adding it; recycled rows skip this step.
            v = vi.inflate(R.layout.msg_username_row, parent, false);
        }

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.rootLayout);


        CircleTextView circleTextView = (CircleTextView) v.findViewById(R.id.circleTextView);
        TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);


        ImageView infoTextView = (ImageView) v.findViewById(R.id.infoTextView);





        final WickrUser thisUser = users.get(position);

        // The listener is replaced on every bind, so a recycled row always opens the popup for the
        // user it now shows, not the one it showed before.
        infoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contactPopupInterface!=null) {
                    contactPopupInterface.contactPopup(thisUser);
                }
            }
        });


        circleTextView.setTextInitials(thisUser.getPrimaryName());
        circleTextView.setImage(thisUser.getUserImage());
        nameTextView.setText(thisUser.getPrimaryName());


        return v;
    }

}
