package com.lanbetro.wickr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.lanbetro.gui.listadapters.WickrConvoAdapter;
import com.lanbetro.gui.listadapters.WickrConvoMsgAdapter;
import com.lanbetro.interfaces.WickrAttachmentDisplayInterface;
import com.lanbetro.interfaces.WickrAudioPlayerInterface;
import com.lanbetro.interfaces.WickrContactPopupInterface;
import com.lanbetro.interfaces.WickrErrorPopupInterface;
import com.lanbetro.interfaces.WickrKeyVerificationButtonInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a conversation in the Wickr app. Can contain many users,
 * and many messages. Some of this is stored and encoded in the native layer.
 *
 */
public class WickrConvo extends WickrDBObject {

    /**
     * A static list for caching all conversations
     */
    private static ArrayList<WickrConvo> convoList;
    /**
     * Built lazily by getConvoAdapter over the list from getConvoList; clearConvoList drops both,
     * so they are always rebuilt together.
     */
    private static WickrConvoAdapter convoAdapter = null;

    /**
     * The last user in the conversation
     */
    private WickrUser lastUser = null;

    /**
     * All users in the conversation
     */
    private WickrUser[] allUsers = null;

    /**
     * The time of the last message received
     */
    private long lastTimestamp = 0;

    /**
     * The unique ID for the Conversation
     */
    private String vGroupID;

    /**
     * Raised only for inbox messages whose destruct time is -1 and that are not sync copies;
     * decrementUnreadMessages never takes it below zero.
     */
    private int unreadMessages;

    /**
     * All messages contained within the conversation, cached
     */
    private ArrayList<WickrMessage> messages = null;

    /**
     * Set by the long getMsgAdapter overload; addMessage feeds new messages into it only while the
     * messages cache is loaded too.
     */
    private WickrConvoMsgAdapter adapter = null;

    Cursor result = null;
    ContentValues cv = null;

    /**
     * True when at least one user's alias is not of the username alias type; recomputed each time
     * setAllUsers runs.
     */
    private boolean needsInfo;

    /**
     * The encoded name for the groupchat, as encoded by the native layer. Null if the user hasn't
     * set a custom name for the convo.
     */
    private byte[] vGroupTagSec;

    /**
     * The cached cleartext groupChat tag
     */
    public String vGroupTag;
    private boolean isStarred;

    private boolean isHidden;

    private boolean shouldDisplayInConvoList;

    /**
     * Held only in encoded form; getTTL decodes it on every call, and sDTime just keeps the latest
     * result.
     */
    private byte[] ttl;
    private long sDTime;


    /**
     * Query cache to reduce queries
     */
    private WickrQueryBuilder qBuilder;


    /**
     * Constructor for getting convo from the convoID
     * @param convoID the ID of the desired convo
     */
    public WickrConvo(int convoID){
        WickrQueryBuilder querybuilder;
        // An ID of -1 means the convo is not stored yet. Such an object keeps default fields, and
        // allUsers stays null.
        if(convoID != -1){
            querybuilder = new WickrQueryBuilder();
            querybuilder.PARAMETER = new String[]{"vGroupID","unreadMessages","lastUser","lastTimestamp","needsInfo","vGroupTagSec"};
            querybuilder.WHERE_CLAUSE = new String[]{"_id"," = ",""+convoID};

            //get Convo information
            querybuilder = new WickrQueryBuilder();
            // The reads below go by column position, so this list and the getter indexes must
            // change together.
            querybuilder.PARAMETER = new String[]{"vGroupID","unreadMessages","lastUser","lastTimestamp","needsInfo","vGroupTagSec","isSticky","isHidden","isStarred","shouldDisplayInConvoList","ttl"};
            querybuilder.WHERE_CLAUSE = new String[]{"_id"," = ",""+convoID};
            int lastUserID = -1;
            Cursor result = WickrDBAdapter.readablDatabase.rawQuery(querybuilder.getSelectWickrConvo(), null);
            // If no row matches, the fields keep their defaults and id stays -1, so a later save
            // inserts a new row.
            while(result.moveToNext()){
                vGroupID = result.getString(0);
                unreadMessages = result.getInt(1);
                if(!result.isNull(2))
                    lastUserID = result.getInt(2);
                lastTimestamp = result.getLong(3);
                needsInfo = (result.getInt(4)==1 ? true : false);
                vGroupTagSec = result.getBlob(5);

                isHidden = (result.getInt(7)==1 ? true : false);
                isStarred = (result.getInt(8)==1 ? true : false);

                shouldDisplayInConvoList = (result.getInt(9)==1 ? true : false);

                ttl = result.getBlob(10);

                this.id = convoID;
                }
            result.close();

            //get UserID for all Users in the conversation
            querybuilder.PARAMETER = new String[]{"Wickr_User.userIDHash"};
            querybuilder.TABLENAME = new String[]{"Wickr_User","Wickr_ConvoUser"};
            // Joins the link table to users for this convo. The array is sized from the row count
            // and filled by cursor position, so user order follows the query's row order.
            querybuilder.WHERE_CLAUSE = new String[]{"(","Wickr_ConvoUser",".","user", "=", "Wickr_User", ".", "_id",")"," AND ","Wickr_ConvoUser",".","convo","=",""+convoID};
            Cursor convoUserResult = WickrDBAdapter.readablDatabase.rawQuery(querybuilder.getSelectQueary(), null);

            allUsers = new WickrUser[convoUserResult.getCount()];
            while(convoUserResult.moveToNext()){
                WickrUser user = WickrUser.getUserWithID(convoUserResult.getString(0));
                allUsers[convoUserResult.getPosition()] = user;
                if(user != null && user.getID() == lastUserID)
                    lastUser = user;
            }
            convoUserResult.close();
        }
    }


    /**
     * A Constructor containing an already generated vGroupID
     */
    public WickrConvo(WickrMessage msg, WickrUser[] users){
        // vGroupID must be set before setAllUsers saves, because save writes it into the new row.
        vGroupID = msg.getvGroupID();
        // setAllUsers saves, and with id -1 that inserts the row and adds this convo to the cached
        // list. addMessage below then links the message to a stored ID.
        setAllUsers(users);
        addMessage(msg);
        save();
    }


    /**
     * A Constructor containing an already generated vGroupID and an optional cleartext tag.
     * An empty tag is replaced by a unique default group name.
     */
    public WickrConvo(String encodedVGroupID, String vgroupTag, WickrUser[] users){
        vGroupID = encodedVGroupID;
        // Users must be set first, and must be non-empty when no tag is given, because the default
        // name is built from the first user.
        setAllUsers(users);

        String currentGroupTag = vgroupTag;

        if( currentGroupTag == null || currentGroupTag.length() == 0 ){
            currentGroupTag = getValidDefaultGroupName();
        }

        //null check so that we set the tag with non-null default name here
        setVGroupTag(currentGroupTag);

        // A new convo takes the session's current local time, so it sorts as the most recent.
        lastTimestamp = WickrSession.getActiveSession().getLocalAppTime();
        changeMade();
        save();
    }

    /**
     * Get the Adapter for the WickrConvo list, i.e, convoList.
     * If the adapter already exists, returns the
     * Convo Adapter, else constructs and returns the new one.
     * @return A ConvoListAdapter for the List
     */
    public static WickrConvoAdapter getConvoAdapter(){
        if(convoAdapter == null){
            convoAdapter = new WickrConvoAdapter(getConvoList(),WickrSession.getActiveSession().getContext());
        }
        return convoAdapter;
    }

    /**
     * Get wickr groups only.
     * @return	list of wickr groups
     */
    public static ArrayList<WickrConvo> getWickrGroups() {
    	
    	ArrayList<WickrConvo> groups = new ArrayList<WickrConvo>();
    	WickrQueryBuilder qBuilder = new WickrQueryBuilder();
    	qBuilder.PARAMETER = new String[] {"_id"};
    	qBuilder.WHERE_CLAUSE = new String[] {"isSticky", " =1 and ", "isHidden", " = 0"};
    	Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrConvo(), null);
    	
        while(result.moveToNext()){
            int id = result.getInt(0);
            // Each group is loaded fresh from the DB, so these objects are distinct from the ones
            // in the cached convoList.
            groups.add(new WickrConvo(id));
        }
    	
        result.close();
    	
    	return groups;
    }

    /*
        Message Functions
     */

    /**
     * Add a message to the conversation. This should be done when the message
     * is first received, regardless of if the user is currently using this conversation
     * in the UI
     * @param msg the message to add
     */
    public void addMessage(WickrMessage msg){
    	// Set even when the guard below skips the message; in that case it is stored only by a
    	// later save.
    	shouldDisplayInConvoList = true;
    	//don't add messages that already have a convo
    	if((msg.getConvo() == null) || (msg.getConvo().getID() == -1)){
	        // Only a strictly newer message moves lastTimestamp. An equal or older one leaves it,
	        // so out-of-order delivery keeps the newest time.
	        if(msg.getMsgTimestamp() > lastTimestamp){
	            lastTimestamp = msg.getMsgTimestamp();
	            changeMade();
	            // lastUser only follows inbox senders; an outgoing message advances the time but
	            // keeps the previous lastUser.
	            if(msg.isInbox()){
	                WickrInbox inbox = (WickrInbox)msg;
	                lastUser = inbox.getSender();
	                changeMade();
	            }
	        }
	        if(msg.isInbox()){
	            WickrInbox inbox = (WickrInbox)msg;
	            if(inbox.getDestructTime() == -1){
	            	if(!inbox.isSync())
	            		unreadMessages++;
	            }
	            changeMade();
	        }
	        // Only an unassigned message is linked here; one that already points at an unsaved
	        // convo keeps that reference.
	        if(msg.getConvo() == null ){
	            msg.setConvo(this);
	        }
	        // Saved after setConvo, so the message is stored with its convo set.
	        msg.save();
	        // The UI list changes only when both the message cache and its adapter exist.
	        if (this.messages != null && adapter != null) {
                // Adapters backing Android views must be changed on the main thread, so calls from
                // other threads post the add to the main looper.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    adapter.add(msg);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.add(msg);
                        }
                    });
                }
            }
	        // Writes only when a change was flagged or the convo has no ID yet; see
	        // WickrDBObject.save.
	        this.save();

    	}
    }

    /**
     * Does this conversation have someone whose alias is not
     * in the username alias format?
     * @return TRUE if the conversation needs more information, FALSE otherwise
     */
    public boolean needsMoreInfo(){
        return this.needsInfo;
    }


    /**
     * Get the last user in the convo, falling back to the first user
     * if none has been set yet.
     * @return The last user in the convo, or null if the convo has no users
     */
    public WickrUser getLastUser(){
        // Falls back to the first user and stores that choice; an empty user list returns null
        // without saving.
        if(lastUser == null){
        	if(getAllUsers().length == 0)
        		return null;
            lastUser = getAllUsers()[0];
            changeMade();
            this.save();
        }
        return lastUser;
    }

    /**
     * Set the user, parameters used in the constructor
     * @param all The array of all WickrUser objects that should be in this conversation
     */
    public void setAllUsers(WickrUser[] all){
        allUsers = all;
        boolean needsMoreInfo = false;
        // A single non-username alias is enough to set needsInfo; an empty array leaves it false.
        for(int i = 0; i < all.length; i++){
            WickrAliasType type = WickrUtil.aliasTypeFromString(all[i].getUserAlias());
            if(!type.equals(WickrAliasType.WICKR_USERNAME_ALIAS)){
                needsMoreInfo = true;
            }
        }
        needsInfo = needsMoreInfo;
        changeMade();
        // With id -1 this save inserts the row and adds the convo to the cached list.
        this.save();
    }


    /**
     * Get all users in the conversation
     * @return Array of WickrUser Objects
     */
    public WickrUser[] getAllUsers(){
        return this.allUsers;
    }
    
    
    public String getGroupString(){
        // Needs at least one user. With three users the result is the first user's primary name
        // followed by " + 2".
        String returnString = allUsers[0].getPrimaryName() + " + " + String.valueOf(allUsers.length - 1);
    	return returnString;
    }



    public String getAllUsersString(){
    	// Names are joined by "," with no spaces, for example "A,B,C"; an empty array gives "".
    	String returnString = "";
    	for(int i=0;i<allUsers.length;i++){
    		returnString += allUsers[i].getPrimaryName();
    		if(i!=allUsers.length-1){
    			returnString += ",";
    		}
    	}
    	return returnString;
    }
    
    public void decrementUnreadMessages(){
    	// Never goes below zero, but a change is still flagged and saved when the count is already
    	// zero.
    	if(unreadMessages >= 1)
    		unreadMessages -= 1;
    	changeMade();
        this.save();
    }

    /**
     * Get the number of unread messages by the user in the conversation
     * @return Integer of number of unread messages by the user
     */
    public int getUnreadMessageCount(){
        return this.unreadMessages;
    }


    /**
     * Get the vGroupID which helps identify a conversation.
     * @return The unique vGroupID associated with the convo
     */
    public String getVGroupID(){
        return vGroupID;
    }

    /**
     * Get the last timestamp in the conversation
     * @return a long representing the last timestamp
     */
    public long getLastTimestamp(){
        return lastTimestamp;
    }

    /**
     * Get the String representation of the last timestamp
     * in the convo.
     * @return A string of the last timestamp, formatted accordingly
     */
    public String getLastTimestampString(){
        return WickrUtil.formatTimestamp(this.getLastTimestamp());
    }


    /**
     * Takes a cleartext vGroupTag, encodes it and updates and saves the convo
     * @param plainText null or strlen == 0 resets convo to defaults
     * @return true if valid tag, false if another convo already uses the tag
     */
    public boolean setVGroupTag(String plainText) throws InvalidParameterException {
        // Resets to a unique default name and clears the encoded tag, so no custom name is stored.
        if( plainText == null || plainText.length() == 0 ){
            vGroupTag = getValidDefaultGroupName();
            vGroupTagSec = null;
            changeMade();
            this.save();
            return true;
        }
        // A case-insensitive match returns early without re-encoding, so changing only the letter
        // case is not stored.
        if( plainText.equalsIgnoreCase(vGroupTag) ){
            return true;
        }

        WickrStatus status = new WickrStatus(0);

        //confirm groupname is unique before continuing and setting it
        boolean groupNameIsUnique = isGroupNameUnique(plainText);
        if (!groupNameIsUnique) {
            return false;
        }

        // If encoding fails, the old encoded value is dropped and the exception below leaves
        // vGroupTag unchanged and nothing saved.
        vGroupTagSec = activeSessionEncodeVGroupTag(plainText, status);

        if(status.isError()){
            //invalidate old value of vGroupTagSec
            vGroupTagSec = null;

            //throw a runtime exception to indicate that this is entirely unexpected
            throw new InvalidParameterException("Error saving vGroupTag: "+status.getValue() );
        }
        // The cleartext is cached only after encoding has succeeded.
        vGroupTag = plainText;
        changeMade();
        this.save();
        return true;
    }

    private native String activeSessionDecodeVGroupTag(byte[] encoded, WickrStatus status);


    /**
     * Ensures that GroupName differs from the name of all other WickrConvos.
     * @param name name to check uniqueness for
     * @return true if no other group has same name
     */
    private boolean isGroupNameUnique(String name) {
        //return true when there are no other matching names
        List<WickrConvo> wickrConvoList = WickrConvo.getConvoList();
        // Skipping is by identity, so a second object loaded for the same row is still compared.
        // Each comparison may trigger a native decode in that convo's getVGroupTag.
        for(WickrConvo convo : wickrConvoList) {
            if(convo == this) {
                continue;
            }
            if(convo.getVGroupTag().equalsIgnoreCase(name)) {
                return false;
            }
        }

        return true;
    }

    private String getValidDefaultGroupName() {
        // Example: if "X + 2" is taken, "X + 2 (1)" is tried, then "X + 2 (2)", and so on until
        // one is free.
        String groupString = getGroupString();

        String originalName = groupString;
        int collisionInt = 1;
        String derivedName;


        derivedName = originalName;
        while(!isGroupNameUnique(derivedName)) {

            derivedName = String.format("%s (%d)",originalName,collisionInt);
            collisionInt++;
        }

        return derivedName;
    }


    /**
     * Get the display name for the convo. Decodes the tag if necessary.
     * @return A cleartext tag to be displayed for the group convo, or the default group string if none is set
     */
    public String getVGroupTag(){
        // A null tag means it has not been decoded yet, or was cleared by
        // markDefaultVGroupTagForRequery.
        if(vGroupTag == null) {
            WickrStatus status = new WickrStatus(0);
            vGroupTag = activeSessionDecodeVGroupTag(vGroupTagSec, status);

            //if error,fall back to default String
            if(status.isError()){
                // On a decode failure the encoded tag is dropped and saved, so the same value is
                // not decoded again.
                vGroupTag = getGroupString();
                vGroupTagSec = null;
                changeMade();
                this.save();
            }
        }

        //If the user hasn't set a name for this, go back to defaults
        if(vGroupTag == null) {
            // This fallback uses the plain group string, without the numbered suffix from
            // getValidDefaultGroupName.
            vGroupTag = getGroupString();
        }else if(vGroupTag.length() == 0) {
            vGroupTag = getGroupString();
        }
        return vGroupTag;
    }

    /**
     * The time to live for the convo as defined by whichever user set it last
     */
    public long getTTL() {
        sDTime = WickrSession.activeSessionDecodeUserNumber(ttl, WickrSession.getActiveSession().getDefaultSDTime(), new WickrStatus(1));
        return sDTime;
    }

    public void setTTL(long newSD){
        byte[] newDSD = WickrSession.activeSessionEncodeUserNumber(newSD, new WickrStatus(1));
        ttl = newDSD;
        changeMade();
        save();
    }

    public boolean getIsStarred(){
        return isStarred;
    }

    public void setIsStarred(boolean newValue){
        isStarred = newValue;
        changeMade();
        save();
    }

    /**
     * Save the convo to the DB
     * @return boolean indicating if the convo was newly created or not
     */
    public boolean save(){
        // The base save returns false for a deleted object, or when the row exists and nothing
        // changed. In both cases nothing is written.
        if(!super.save())
            return false;

        boolean isNew = false;

        cv = new ContentValues();
        cv.put("vGroupID",vGroupID);
        cv.put("unreadMessages",unreadMessages);
        // Leaving the column out keeps the stored value on update; on insert the column default
        // applies.
        if(lastUser != null)
            cv.put("lastUser",lastUser.getID());
        cv.put("lastTimestamp",lastTimestamp);
        cv.put("account",1);

        // The boolean is stored as 1/0, matching the getInt(4)==1 read in the constructor.
        cv.put("needsInfo",needsInfo);
        cv.put("vGroupTagSec",vGroupTagSec);

        int _isSticky = 0;
        int _isHidden = (isHidden)?1:0;
        int _isStarred = (isStarred)?1:0;
        int _shouldDisplayInConvoList = (shouldDisplayInConvoList)?1:0;

        cv.put("isSticky",_isSticky);
        cv.put("isHidden",_isHidden);
        cv.put("isStarred",_isStarred);
        cv.put("shouldDisplayInConvoList",_shouldDisplayInConvoList);

        cv.put("ttl", ttl);

        // On the first save, the row ID from replace becomes this convo's ID and the convo joins
        // the cached list, so callers must not add it themselves.
        if(id!=-1){
            WickrDBAdapter.writableDatabase.update("Wickr_Convo", cv, "_id=" + id, null);
        }
        else{
            isNew = true;
            id = (int)WickrDBAdapter.writableDatabase.replace("Wickr_Convo", null, cv);
            this.getConvoList().add(this);
        }

        //Add the users to the ConvoUser table, ignoring entries that already exist
        for(int i=0; i < allUsers.length; i++){
            ContentValues ins = new ContentValues();
            ins.put("user", allUsers[i].getID());
            ins.put("convo", id);
            WickrDBAdapter.writableDatabase.insertWithOnConflict("Wickr_ConvoUser", null, ins, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return isNew;
    }


    /**
     * Deletes this WickrConvo object and its messages, expunging it from the database.
     */
    public void delete(){
        // The loop runs over a copy, so changes to the cached messages list during deletion do not
        // disturb it.
        ArrayList<WickrMessage> messages = new ArrayList<WickrMessage>(this.getMessages());
        for (int i = 0; i < messages.size(); i++) {
            messages.get(i).delete();
        }
        this.cleanUpMessages();
        // These deletes use id, so super.delete must come after them; after that, save always
        // returns false.
        WickrDBAdapter.writableDatabase.delete("Wickr_Convo", "_id=" + id, null);
        this.getConvoList().remove(this); //remove it from the cached list
        WickrDBAdapter.writableDatabase.delete("Wickr_ConvoUser", "convo=" + id, null);
        super.delete();
        shouldDisplayInConvoList = false;
    }



    /**
     * Get the corresponding WickrConvo object, given the vGroupID
     * @param vGroupID The group chat ID
     * @return The wickrconvo associated with that vGroupID
     */
    public static WickrConvo getConvoWithvGroupID(String vGroupID){
        WickrConvo returnConvo;
        //Search for the convo with the same vGroupID in currently loaded list
        if(getConvoList() != null) {
            // The cache match ignores case. A convo found only in the DB comes back as a new
            // object that is not added to the cached list.
            for (Iterator<WickrConvo> iterator = getConvoList().iterator(); iterator.hasNext(); ) {
                returnConvo = iterator.next();
                if (returnConvo.getVGroupID().equalsIgnoreCase(vGroupID))
                    return returnConvo;
            }
        }
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"vGroupID","=","?"};
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrConvo(), new String[]{vGroupID});
        if(result.getCount() > 0) {
            if(result.moveToNext()) {
                returnConvo = new WickrConvo(result.getInt(0));
                result.close();
                return returnConvo;
            }
        }
        result.close();
        return null;
    }


    /**
     * Get the corresponding WickrConvo object, given the string vGroupID, user list and tag (used to create the convo if necessary), and whether or not to create the convo should it be nonexistent
     * @param vGroupID The group chat ID
     * @return The wickrconvo associated with that vGroupID
     */
    public static WickrConvo getConvoWithvGroupID(String vGroupID, WickrUser[] userlist, String tag, boolean createNew){
        //Get the convo with this vGroupID, create it if necessary
        WickrConvo convo = WickrConvo.getConvoWithvGroupID(vGroupID);
        // Returns null when no convo exists and createNew is false.
        if(convo == null && createNew){
            convo = new WickrConvo(vGroupID, tag, userlist);
            convo.save();
        }
        return convo;
    }

    /**
     * The next getConvoList reloads from the DB, and the next getConvoAdapter builds over that new
     * list.
     */
    public static void clearConvoList(){
        convoList = null;
        convoAdapter = null;
    }


    /**
     * Get a conversation given its ID
     * @param id the ID of the convo
     * @return the cached convo with that ID, or a convo loaded from the DB
     */
    public static WickrConvo getConvoWithID(int id){
        WickrConvo returnConvo;
        //Search through convo list first
        if(getConvoList() != null){
        	// On a cache miss the convo is loaded without caching; an unknown ID gives an object
        	// whose ID stays -1.
        	for(Iterator<WickrConvo> iterator = getConvoList().iterator(); iterator.hasNext();){
        		returnConvo = iterator.next();
        		if(returnConvo.getID() == id)
        			return returnConvo;
        	}
        }
        returnConvo = new WickrConvo(id);
        return returnConvo;
    }


    /**
     * Get the list of current conversations, ordered by last timestamp descending.
     * Used by ListActivity and other things to access the conversation list.
     * @return An ArrayList of ALL WickrConvo objects
     */
    public static ArrayList<WickrConvo> getConvoList(){
        // Loaded once in timestamp order; convos created later are appended at the end by save,
        // not re-sorted.
        if(convoList != null)
            return convoList;
        ArrayList<WickrConvo> convos = new ArrayList<WickrConvo>();
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.ORDER_CLAUSE = new String[]{"lastTimestamp"," DESC"};
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrConvo(), null);

        while(result.moveToNext()){
            int id = result.getInt(0);
            convos.add(new WickrConvo(id));

        }
        result.close();
        convoList = convos;

    	return convoList;
    }


    /**
     * Get the Adapter for the MSgs
     * @return a custom ListAdapter for the messags in the convo
     */
    public WickrConvoMsgAdapter getMsgAdapter(Context ctx
    		, WickrAttachmentDisplayInterface attachmentDisplayInterface
    		, WickrContactPopupInterface contactPopupInterface,WickrErrorPopupInterface errorPopupInterface, WickrAudioPlayerInterface audioPlayerInterface, WickrKeyVerificationButtonInterface wickrKeyVerificationButtonInterface){
        // Replaces any earlier adapter; addMessage feeds only the newest one.
        adapter = new WickrConvoMsgAdapter(this.getMessages(), ctx, attachmentDisplayInterface,contactPopupInterface,errorPopupInterface, audioPlayerInterface, wickrKeyVerificationButtonInterface);
        return adapter;
    }

    public WickrConvoMsgAdapter getMsgAdapter(){
        return adapter;
    }


    /**
     * A getter to access the messages array list
     * @return array of messages contained within the conversation
     */
    public ArrayList<WickrMessage> getMessages(boolean directl){
        // With true the field is returned as is and may be null; with false it is loaded on
        // demand.
        return (directl)?this.messages:getMessages();
    }

    private ArrayList<WickrMessage> getMessages(){
        if(messages != null)
            return messages;

        messages = new ArrayList<WickrMessage>();
        //Get all the messages in this convo and initialize them
        qBuilder = new WickrQueryBuilder();
            qBuilder.PARAMETER = new String[]{"_id","class"};

            qBuilder.WHERE_CLAUSE = new String[]{"convo", "=", this.id + ""};
            Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null);
            while(result.moveToNext()){
            	int id = result.getInt(0);
            	//class 1 marks inbox messages
            	if(result.getInt(1)==1){
            		messages.add(new WickrInbox(id, this));
            	} else {
                    // Any class value other than 1 becomes an outbox message.
                    messages.add(new WickrOutbox(id, this));
                }
            }
        result.close();
        return messages;
    }

    /**
     * Remove the clutter associated with the messages list.
     */
    public void cleanUpMessages(){
        this.adapter = null;
        this.messages = null;
        // System.gc is only a request. The next getMessages reloads from the DB, and addMessage
        // stops feeding the UI until a new adapter is made.
        System.gc();
    }

    /**
     * Get a generated VGroupID. Called when allUsers are generated from a canonical UserList
     * @param users The array of users that should be in the List
     * @return The encoded string representing the vGroupID that they should have
     */
    public static String getVGroupIDWithUsers(WickrUser[] users) throws InvalidParameterException {
        WickrStatus status = new WickrStatus(0);
        String returnString = activeSessionGetVGroupID(users, status);

        // A native error becomes an unchecked exception, so callers never get a partial ID.
        if(status.isError())
            throw new InvalidParameterException("VGroupID Generate Error: "+status.getValue());

        return returnString;
    }

    /**
     * Clears the cached default tag of convos without a custom tag,
     * so that it is regenerated on the next access.
     */
    public void markDefaultVGroupTagForRequery(){
        // Only convos without a custom tag drop their cached name, so the next getVGroupTag
        // rebuilds it from the current users.
        if(vGroupTagSec == null){
            vGroupTag = null;
        }
    }


    private native byte[] activeSessionEncodeVGroupTag(String tag, WickrStatus status);
    private static native String activeSessionGetVGroupID( WickrUser[] users, WickrStatus status);
}
