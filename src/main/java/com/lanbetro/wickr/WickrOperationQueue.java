/*
 * Runs queued operations one at a time, in the order they were added. The head of the list is the
 * running operation, so it stays queued until operationCompleted removes it and starts the next
 * one. The canceling flag stops startNext from launching anything while cancelAllOperations drains
 * the list.
 */
package com.lanbetro.wickr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public class WickrOperationQueue extends Service implements WickrQueueInterface{
    private ArrayList<WickrOperation> operations = null;
    private WickrOperation currentOperation = null;
    private boolean canceling = false;

    public WickrOperationQueue(){
        operations = new ArrayList<WickrOperation>();
    }

    public synchronized void addOperation(WickrOperation op){
        operations.add(op);
        // Only the first operation added to an empty queue starts here; later ones wait for
        // operationCompleted to call startNext.
        if(operations.size() == 1) startNext();
    }

    public synchronized void startNext(){
        if(canceling) return;
        if(operations.size() > 0 && currentOperation == null){
            currentOperation = operations.get(0);
            currentOperation.start();
        }
    }

    public WickrOperation[] getOperations(){
        return operations.toArray(new WickrOperation[operations.size()]);
    }

    public synchronized void cancelAllOperations(){
        canceling = true;
        WickrOperation operationToCancel = null;
        if(operations.size() > 0) operationToCancel = operations.get(0);
        // The loop ends only once the list is empty, so each cancel must lead to the head being
        // removed.
        while(operationToCancel != null){
            operationToCancel.cancel();
            if(operations.size() > 0)
                operationToCancel = operations.get(0);
            else
                operationToCancel = null;
        }
        canceling = false;
    }

    public void cancelOperation(WickrUploadOperation op){
        op.cancel();
    }

    public synchronized void operationCompleted(WickrOperation operation){
        if(operations.size() > 0)
            operations.remove(operation);
        // Only completion of the current operation advances the queue.
        if(operation.equals(currentOperation)){
            currentOperation = null;
            startNext();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
