/*
 * Re-sends open-state syncs for messages whose unlock sync failed. Each start command asks a
 * private HandlerThread to do the work, so the database query and the sync calls stay off the main
 * thread. A start request that arrives before the thread's looper is ready sets a flag, and
 * onLooperPrepared turns it into a message, so the request is not lost. The thread is created in
 * onCreate and quit in onDestroy.
 */
package com.lanbetro.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.bugsnag.android.Bugsnag;
import com.lanbetro.wickr.WickrDBAdapter;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrInboxState;
import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrSession;

public class FailedMessageUnlockSyncService extends Service {

    FailedMessageSyncHandlerThread handlerThread;
    
    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new FailedMessageSyncHandlerThread("FailedMessageUnlockSyncThread");
        handlerThread.start();
    }
    
    @Override
    public void onDestroy() {
     super.onDestroy();
     // quit discards messages still queued, so a sync requested just before destruction may not
     // run.
     handlerThread.quit();
     handlerThread = null;
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handlerThread.doMessageSync();
        // If the process is killed, the system does not restart the service; the next explicit
        // start triggers a new sync.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    private static class FailedMessageSyncHandlerThread extends HandlerThread {
        public static final int SEND_FAILED_UNLOCK_SYNCS = 1;
        
        public FailedMessageSyncHandlerThread(String name) {
            super(name);
        }

        public FailedMessageSyncHandlerThread(String name, int priority) {
            super(name, priority);
        }

        Handler handler = null;
        
        // Set when a sync is requested before the looper is ready
        boolean sendMessageSync = false;
        
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SEND_FAILED_UNLOCK_SYNCS) {
                        sendFailedMessageUnlockSyncs();
                    }
                };
            };

            // Sends a request that came through doMessageSync while handler was still null.
            if (sendMessageSync) {
                handler.sendEmptyMessage(SEND_FAILED_UNLOCK_SYNCS);
                sendMessageSync = false;
            }

        }
        
        public void doMessageSync() {
            if (handler != null) {
                handler.sendEmptyMessage(SEND_FAILED_UNLOCK_SYNCS);
            } else {
                sendMessageSync = true;
            }
        }
        
        private void sendFailedMessageUnlockSyncs() {
            Cursor msgsToSync = null;
            try {
                // Each row's first column is read as an inbox id. Only inboxes in the opened state
                // get their open state synced, using the off-main-looper variant because this runs
                // on the handler thread.
                msgsToSync = WickrDBAdapter.readablDatabase.rawQuery(
                        WickrMessage.getFailedMessageUnlockSyncsQuery(), null);
                if (msgsToSync.getCount() > 0) {
                    while (msgsToSync.moveToNext()) {
                        WickrInbox inb = new WickrInbox(msgsToSync.getInt(0), null);
                        if (inb.getInboxState() == WickrInboxState.WICKR_INBOX_OPENED) {
                            WickrSession.getActiveSession().getStateSyncMan().syncOpenStateOffMainLooper(inb);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one in the middle of the loop, skips the remaining rows
                // and is reported without the original exception; the cursor is still closed
                // below.
                Bugsnag.notify(new Exception("caught, rawquery"));
            } finally {
                if (msgsToSync != null) {
                    msgsToSync.close();
                }
            }

        }
    }
}
