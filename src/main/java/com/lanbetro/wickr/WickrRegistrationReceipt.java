/*
 * Holds what a registration commit produces: the proposed account, its starting key pair and the
 * JSON to send to the server. toString joins the JSON and the account text with no separator
 * between them.
 */
package com.lanbetro.wickr;

public class WickrRegistrationReceipt {

    private WickrAccount proposedAccount;
    private String jsonToSend;
    private WickrKeyPair startingKeypair;

    public WickrRegistrationReceipt(WickrAccount proposedAccount, WickrKeyPair startingKeypair, String jsonToSend){
        this.proposedAccount = proposedAccount;
        this.jsonToSend = jsonToSend;
        this.startingKeypair = startingKeypair;
    }

    public String getJson(){
        return jsonToSend;
    }

    public WickrAccount getAccount(){
        return proposedAccount;
    }

    public WickrKeyPair getStartingKeypair(){
        return startingKeypair;
    }

    public String toString(){
        return "JSON to send to server: " + getJson() + "Account Info: " + proposedAccount.toString();
    }

}
