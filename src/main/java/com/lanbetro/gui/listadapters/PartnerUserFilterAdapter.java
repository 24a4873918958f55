package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.PartnerUser;

import java.util.ArrayList;

/**
 * Same rows as PartnerUserAdapter, with a "Linx" header shown on the first row only.
 */
public class PartnerUserFilterAdapter extends PartnerUserAdapter {

    /**
     * Public constructor.
     *
     * @param data The source list of PartnerUsers to construct from. Must not be empty, null, etc.
     * @param ctx  the context in which this adapter is to be used.
     */
    public PartnerUserFilterAdapter(ArrayList<PartnerUser> data, Context ctx, boolean showConversationButton) {
        super(data, ctx, showConversationButton);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every layout the parent can return must contain headerTextView, or findViewById below
        // returns null.
        View returnView = super.getView(position, convertView, parent);

        // Show the header only at the top of the list

        if (position == 0) {
            TextView headerView = (TextView) returnView.findViewById(R.id.headerTextView);
            headerView.setVisibility(View.VISIBLE);
            headerView.setText("Linx");
        } else
            returnView.findViewById(R.id.headerTextView).setVisibility(View.GONE);

        return returnView;
    }
}
