/*
 * Pairs a server JSON reply with a string map. Both are stored as given, and getHashMap returns
 * that same map, so changes callers make to it show through here.
 */
package com.lanbetro.wickr;

import java.util.HashMap;

public class WickrSearchReceipt
{

    private String serverJson;
    private HashMap<String,String> hashMap;


    public WickrSearchReceipt(String serverJson, HashMap<String, String> hashMap)
    {
        this.serverJson = serverJson;
        this.hashMap = hashMap;
    }

    public String getServerJson()
    {
        return serverJson;
    }

    public HashMap<String, String> getHashMap()
    {
        return hashMap;
    }



}
