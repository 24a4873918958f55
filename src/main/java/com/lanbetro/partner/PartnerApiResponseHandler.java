/*
 * Base class for partner server callbacks. The async HTTP library delivers a text response, and
 * onSuccess passes on only HTTP 200 bodies. handleHttpResponse200 parses a JSON object with an
 * integer "status" and a string "message". Status 1 and any status not listed are handed to the
 * subclass's handleResponse. The listed negative codes are consumed here, and -994 asks PartnerApi
 * for a new token. Transport failures and non-200 replies are only logged, so subclasses never
 * hear of them.
 */
package com.lanbetro.partner;

import android.content.Context;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbetro.wickr.WickrSession;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The Class PartnerApiResponseHandler is an abstract class that will be extended each time a new
 * partner api call is implemented. It handles a response from the Partner Server and attempts to
 * parse the status. It then will take the appropriate action, depending on which Status result was
 * returned. For the text that needs to be handled, see the PartnerApiResponseHandler for each
 * Method.
 */
abstract class PartnerApiResponseHandler extends TextHttpResponseHandler {

    private static final String TAG = "PartnerApiResponseHandler in PartnerApi.java";
    /**
     * Set once in the constructor and read by subclasses, for example to start a follow-up partner
     * call with the same context.
     */
    Context mContext;

    /**
     * Instantiates a new partner api response handler. Falls back to the active session's
     * context when no context is given.
     */
    public PartnerApiResponseHandler(Context c) {
        
        // With a null argument, an active session must exist when the handler is built; handlers
        // that call super(null) rely on this fallback.
        if (c==null){
            mContext = WickrSession.getActiveSession().getContext();
        } else {
            mContext = c;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int,
     * ch.boye.httpclientandroidlib.Header[], java.lang.String, java.lang.Throwable)
     */
    /**
     * On failure only logs the result for debugging. Failure here means failure to retrieve
     * from the Partner Server.
     * 
     * @param statusCode
     *            the status code
     * @param headers
     *            the headers
     * @param responseString
     *            the response string
     * @param throwable
     *            the throwable
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {

        // No retry follows a failure, and the subclass's handleResponse is not called.
        Timber.e("Failure. statusCode: " + statusCode + " responseString: " + responseString);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int,
     * ch.boye.httpclientandroidlib.Header[], java.lang.String)
     */
    /**
     * Finds out whether the Http StatusCode is 200 or some other variant. A 200 response is
     * passed on for further processing; any other status code is only logged.
     *
     * @param statusCode the status code
     * @param headers the headers
     * @param responseString the response string
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {

        Timber.d("Success. statusCode: " + statusCode + " responseString: " + responseString);
        // Only exactly 200 counts; other 2xx codes such as 204 fall to the default branch and are
        // dropped.
        switch (statusCode) {
            case 200:
                handleHttpResponse200(responseString);
                break;
            default:
                // Not a Success, just debug here.
                Log.e(TAG,"Not a 200 error");
                break;

        }

    }

    

    /**
     * Handle http response successful 200 from the Partner Server.. If there is a success, it
     * attempts to pull apart the status, to further process and find what action it should do:
     * 
     * @param responseString            the response string
     */
    private void handleHttpResponse200(String responseString) {
        try {
            // Both keys are required: a body without an integer "status" or a string "message"
            // throws JSONException, which is logged below, and nothing reaches handleResponse.
            JSONObject jsonResponse = new JSONObject(responseString);
            int partnerStatus = jsonResponse.getInt("status");
            String partnerMessage = jsonResponse.getString("message");
            // The default branch is written first, but Java still matches the explicit cases
            // first, so its position changes nothing; status 1 and unknown codes both end up in
            // handleResponse.
            switch (partnerStatus) {

                default:
                    handleResponse(partnerStatus,partnerMessage);
                    break;
                // SUCCESS:
                case 1:
                    handleResponse(partnerStatus,partnerMessage);
                    break;

                // USER ERROR:
                case -999:
                    // The codes -999, -998, -997 and -995 are swallowed with no log and no
                    // callback.
                    break;
                case -998:
                    break;
                case -997:
                    break;
                case -996: // One or more parameters were not passed in for this API
                    Timber.e("Insufficient parameters! Fix this api call.");
                    break;
                case -995:
                    break;
                case -994: // No token; request a new one
                    Timber.e("No token error.");
                    // Only a new token is fetched; the request that got -994 is not repeated from
                    // here.
                    PartnerApi.getToken();
                    break;

            }
        } catch (JSONException e) {
            Timber.e("Caught JSON exception", e);
        }
    }

    /**
     * Receives the status and the raw message string; subclasses that expect structured data parse
     * this message as JSON themselves.
     */
    public abstract void handleResponse(int partnerStatus, String partnerMessage);
}
