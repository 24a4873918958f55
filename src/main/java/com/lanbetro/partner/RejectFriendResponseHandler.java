/*
 * When the partner server confirms a rejection with status 1, the friends list is fetched again
 * with the stored context; other statuses do nothing.
 */
package com.lanbetro.partner;

import android.content.Context;

class RejectFriendResponseHandler extends PartnerApiResponseHandler {

    RejectFriendResponseHandler(Context c){
        super(c);
    }
    
    @Override
    public void handleResponse(int partnerStatus, String msg) {

        if (partnerStatus == 1){
            PartnerApi.getFriendsList(mContext);
        }

    }

}
