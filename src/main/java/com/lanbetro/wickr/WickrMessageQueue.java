/*
 * Tracks a batch of inbox downloads: inbox objects waiting in a list, and a per-message-ID map of
 * result codes. Each saved status either sets a sticky error flag or recomputes the completion
 * percentage against a total that callers set beforehand. resetQueue restores the empty starting
 * state.
 */
package com.lanbetro.wickr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WickrMessageQueue {
    public List<WickrInbox> messageQueue;
    /**
     * Keyed by message ID, so a repeated ID replaces its earlier code and does not add to the
     * count.
     */
    private Map<String, WickrAPICode> statusMap;
    private int totalDownloadTask;
    private double percentageCompleted;
    private boolean errorFlag;
    
    public WickrMessageQueue()
    {
        messageQueue = new ArrayList<WickrInbox>();
        statusMap=new HashMap<String, WickrAPICode>();
        errorFlag=false;
        percentageCompleted = 0;
    }
    
    public void addToQueue(WickrInbox inbox)
    {
        messageQueue.add(inbox);
    }
    
    public WickrInbox getDownloadTask(int taskIndex)
    {
        return messageQueue.get(taskIndex);
    }
    
    public void removeFromQueue(WickrInbox inbox)
    {
        if(messageQueue.contains(inbox))
            messageQueue.remove(inbox);
    }
    
    /**
     * The percentage uses integer arithmetic: 1 status of 3 tasks gives 100/3 = 33. With a total
     * of 0 the division throws, the exception is swallowed and the old value stays. An error
     * status leaves the percentage unchanged.
     */
    public void saveDownloadStatus(String msgID, WickrAPICode status)
    {
        statusMap.put(msgID, status);
        
        if(status.isError())
            errorFlag=true;
        else
            try{
                percentageCompleted = (statusMap.size() * 100) / totalDownloadTask;
            }catch (Exception e1){
                
            }
    }
    
    public int getNumberOfStatuses()
    {
        return statusMap.size();
    }
    
    
    /**
     * Returns a new array in queue order; later changes to the queue do not affect it.
     */
    public WickrInbox[] getMsgQueueAsArray(){
    	
    	return messageQueue.toArray(new WickrInbox[messageQueue.size()]);
    }
    
    public boolean isErrorFlag() {
        return errorFlag;
    }

    public double getPercentageCompleted() {
        return percentageCompleted;
    }

    public void setPercentageCompleted(double percentageCompleted) {
        this.percentageCompleted = percentageCompleted;
    }

    public int getTotalDownloadTask() {
        return totalDownloadTask;
    }

    public void setTotalDownloadTask(int totalDownloadTask) {
        this.totalDownloadTask = totalDownloadTask;
    }
    
    public void resetQueue(){
        messageQueue.clear();
        totalDownloadTask=0;
        statusMap.clear();
        errorFlag = false;
        percentageCompleted = 0;
    }

}
