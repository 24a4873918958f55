/*
 * Shows conversations as list rows in the item_user layout, with the group tag as the only name.
 * The secondary name and the section header are hidden on every bind, whatever state a recycled
 * row was left in.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.wickr.WickrConvo;

import java.util.ArrayList;

public class WickrGroupAdapter extends ArrayAdapter<WickrConvo> {
    private ArrayList<WickrConvo> groups;

    public WickrGroupAdapter(ArrayList<WickrConvo> objects, Context ctx) {
        super(ctx, R.layout.item_user, objects);
        this.groups = objects;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        WickrConvo thisGroup = groups.get(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout parameters of the XML root are not resolved against the
            // list; the list attaches the row itself.
            v = vi.inflate(R.layout.item_user, null);
        }
        TextView primaryName = (TextView) v.findViewById(R.id.primaryNameTextView);
        TextView secondaryName = (TextView) v.findViewById(R.id.secondaryNameTextView);
        CircleTextView view = (CircleTextView) v.findViewById(R.id.userImage);

        // Set on every bind so that a recycled row shows the tag of the conversation now at this
        // position.
        primaryName.setText(thisGroup.getVGroupTag());
        secondaryName.setVisibility(View.GONE);
        secondaryName.setText("");

        v.findViewById(R.id.headerTextView).setVisibility(View.GONE);

        return v;
    }
}
