/*
 * Looks up server users for one address-book contact and reports the outcome to a delegate. start
 * asks the contact manager for a query string, letting its WickrLibraryException propagate, and
 * posts it. The response handler turns the reply into a result through the same contact manager,
 * calls the delegate and, on success, closes the query.
 */
package com.lanbetro.wickr;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.wickr.contacts.Contact;

public class WickrContactValidator extends WickrUserValidator {
	private Contact contact;

	public WickrContactValidator(WickrUserValidatorInterface responseDelegate, Contact contact)
	{
		// iFace is the inherited delegate field that every callback below reports to.
		this.iFace = responseDelegate;
		this.contact = contact;
	}
	
	public void start() throws WickrLibraryException
	{
		String getUserInfoString = WickrSession.getActiveSession().getContactManager().getQueryStringForContactSearch(contact);

		makeServerCall(getUserInfoString);
	}
	
	protected void makeServerCall(String userInfoString)
	{
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(
                WickrUtil.allowedContentTypes) {


			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				WickrUserValidatorResult searchResult = null;
				WickrAPICode code = null;
				searchResult = WickrSession.getActiveSession().getContactManager().getUsersFromQueryResult(response, contact);	
				code = searchResult.getAPICode();

				// On an API error the delegate gets status 1 with the server code, and the query
				// is left open.
				if(code.isError()){
					iFace.userValidatorFailed(new WickrStatus(1), code);
				} else {
					WickrUserValidatorResult[] searchResults = {searchResult};
					iFace.userValidatorCompleted(searchResults);
					// The query is closed only after the delegate has the results.
					WickrSession.getActiveSession().getContactManager().finalizeContactQuery(contact);

				}
			}
			
			public void onRetry(int retryNo) {
				iFace.userValidatorHasNetworkIssue();
			}

			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				
				// Transport failures are reported as status 1 with API code 9, whatever the HTTP
				// status was.
				iFace.userValidatorFailed(new WickrStatus(1), new WickrAPICode(9));
			}
		};

		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", userInfoString, "json_id", WickrSession.getActiveSession().getAppID());

		// Keeps the request handle in the inherited activeRequestHandle field.
		activeRequestHandle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_X_USER, responseHandler);
	}
}
