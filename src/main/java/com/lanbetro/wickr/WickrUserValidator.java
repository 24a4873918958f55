package com.lanbetro.wickr;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.util.UUID;

import timber.log.Timber;

/**
 * Use to get details about a given list of users
 *
 */
public class WickrUserValidator {
    /**
     * interface that is informed when the results are back
     */
    protected WickrUserValidatorInterface iFace = null;

    private WickrUser [] users = null;
    private String searchTerm = null;
    private WickrAliasType searchTermType = null;

    private String userValidationString = null;

    private String validatorID;

    protected RequestHandle activeRequestHandle;

    protected WickrUserValidator() {
        // Each instance gets its own random id, and every native call below passes it, so the
        // begin, string and results calls of one validator share one key.
        this.validatorID = UUID.randomUUID().toString();
    }

    /**
     * @param valUsers users that need to be validated
     * @param wickrUserValidatorInterface the interface which this class will update
     * @throws WickrLibraryException
     */
    public WickrUserValidator( WickrUser [] valUsers, WickrUserValidatorInterface wickrUserValidatorInterface) throws WickrLibraryException {
        // Keeps cached user keys (ignoreCacheForce false).
        this(valUsers,wickrUserValidatorInterface,false);
    }

    /**
     * @param valUsers users that need to be validated
     * @param wickrUserValidatorInterface the interface which this class will update
     * @param ignoreCacheForce If true, remove all user keys and force a server query to refresh keys
     * @throws WickrLibraryException
     */
    public WickrUserValidator( WickrUser [] valUsers, WickrUserValidatorInterface wickrUserValidatorInterface,boolean ignoreCacheForce) throws WickrLibraryException {
        // Must run first so validatorID is set before the native begin call uses it.
        this();

        this.users = valUsers;
        this.iFace = wickrUserValidatorInterface;

        // An error status throws here, so no validator is returned that start() would fail on.
        WickrStatus status = activeSessionBeginUserValidationUpdate( validatorID, users, ignoreCacheForce );
        if (status.isError()) {
            throw new WickrLibraryException( status );
        }
    }

    /**
     * @param searchTerm A search term, i.e. email address or @username
     * @param searchTermType Zero-based index of type of search term.
     * @param wickrUserValidatorInterface interface to inform of search result
     * @throws WickrLibraryException
     */
    public WickrUserValidator(String searchTerm, WickrAliasType searchTermType, WickrUserValidatorInterface wickrUserValidatorInterface) throws WickrLibraryException {
        this();

        boolean aliasTypeFromString=false;

        // Examples: "bob@wickr" becomes "bob"; "bob" becomes "bob@axeso5"; any other term with "@"
        // is kept as given and the caller's searchTermType is used.
        if( searchTerm.contains("@") )  //If it ends with the @wickr terminator, strip it off
        {
            if( searchTerm.endsWith("@wickr") ) {
                aliasTypeFromString=true;
                searchTerm=searchTerm.split("@")[0];
            }
        }
        else //means its a default wickr id without a domain, so append the default one
        {
            aliasTypeFromString=true;
            searchTerm+="@axeso5";
        }

        Timber.e("final search term: "+searchTerm);
        this.searchTerm = searchTerm;

        // A rewritten term gets its type from the rewritten string, and the searchTermType
        // argument is ignored.
        if( aliasTypeFromString ){
            this.searchTermType=WickrUtil.aliasTypeFromString( searchTerm );
        }
        else {
            this.searchTermType=searchTermType;
        }

        this.iFace = wickrUserValidatorInterface;

        // When the term was not rewritten, searchTermType must be non-null, or getValue() throws
        // NullPointerException.
        WickrStatus status= activeSessionBeginUserValidationSearch( validatorID, this.searchTerm, this.searchTermType.getValue() );
        if (status.isError()) {
            throw new WickrLibraryException( status );
        }
    }

    /**
     * Fetched from the native layer once and reused, so a repeated start() posts the same string.
     */
    private String getUserValidationString() throws WickrLibraryException {
        if (userValidationString == null) {
            // Out-parameter that the native call fills in.
            WickrStatus status = new WickrStatus( 0 );
            userValidationString = activeSessionGetUserValidationString( validatorID, status );
            if (status.isError()) {
                throw new WickrLibraryException( status );
            }
        }
        return userValidationString;
    }

    /**
     * Starts a validation. Search or full download (if valUsers is specified)
     * @throws WickrLibraryException
     */
    public void start() throws WickrLibraryException {
        String valString = getUserValidationString();
        makeServerCall( valString );
    }

    /**
     * The handle is kept so cancel() can abort this request.
     */
    protected void makeServerCall(String valString) {
        BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler( WickrUtil.allowedContentTypes )
        {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[] response )
            {
                WickrAPICode code = new WickrAPICode( 0 );
                WickrStatus s = new WickrStatus( 0 );
                // Parses with the same validatorID as the begin call; s receives the library
                // status and code receives the server code.
                WickrUserValidatorResult[] results = wickrUserValidationResults( validatorID, response, s, code);

                Timber.e("WickrUservalidator fin onSuccess code: " + code.getValue() + " status: " + s.toString()+ " status: "+ s.getValue());

                // Either status failing reports failure, and no results are delivered.
                if (code.isError() || s.isError()) {
                    iFace.userValidatorFailed( s, code );
                } else {
                    // set the users
                    if( WickrUserValidator.this.users!=null) {
                        //As the user were already validated we get result without user
                        //So just set it here
                        for (int i = 0; i < results.length; i++) {
                            // Result i is matched to users[i] by position, so results must come
                            // back in request order and be no longer than users. Only results
                            // without a user are filled in.
                            WickrUserValidatorResult oneResult = results[i];
                            if( oneResult.getUser()==null )
                               oneResult.updateUser(users[i]);
                        }
                    }

                    iFace.userValidatorCompleted(results);
                }
            }

            @Override
            public void onRetry( int retryNo )
            {
                // Reported on each retry while the request keeps running.
                iFace.userValidatorHasNetworkIssue();
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] binaryData, Throwable error )
            {
                // Reports fixed status and code values; the response body is not parsed.
                iFace.userValidatorFailed(new WickrStatus( 1 ), new WickrAPICode( 9 ) );
            }

        };

        // Parameters go on the session's HTTP client before the post that sends them.
        WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", valString, "json_id", WickrSession.getActiveSession().getAppID());
        activeRequestHandle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_USER_INFO, responseHandler);
    }

    /**
     * Cancels the validation, if legal
     */
    public void cancel() {
        // Null before start(), so cancelling first does nothing.
        if( activeRequestHandle!=null )
        {
            activeRequestHandle.cancel(true);
        }
    }

    //Internal methods
    /**
     * Begins a wickr user validation search operation.
     *
     * @param searchTerm A search term, i.e. email address or @username
     * @param searchTermType Zero-based index of type of search term.
     * @return status of the operation
     */
    private static native WickrStatus activeSessionBeginUserValidationSearch(String validatorID, String searchTerm, int searchTermType);

    /**
     * Begins a wickr user validation process for the given users.
     *
     * @param users list of users to validate
     * @param ignoreCacheForce If true, remove all user keys and force a server query to refresh keys
     *
     * @return status of the operation
     */
    private static native WickrStatus activeSessionBeginUserValidationUpdate(String validatorID, WickrUser[] users, boolean ignoreCacheForce);


    /**
     * Returns the validation string that is sent to the server.
     *
     * @param statusLib receives the status of the operation
     * @return String
     */
    private static native String activeSessionGetUserValidationString(String validatorID, WickrStatus statusLib);

    /**
     * Parses the server response and builds the list of the results.
     *
     * @param validationString
     * @param statusLib receives the library status
     * @param statusServer receives the server status
     * @return array of WickrUserValidatorResult objects
     */
    private static native WickrUserValidatorResult[] wickrUserValidationResults(String validatorID, byte[] validationString, WickrStatus statusLib, WickrAPICode statusServer);
}
