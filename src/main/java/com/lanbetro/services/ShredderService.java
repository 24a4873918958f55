/*
 * Overwrites free storage by repeatedly writing zero-filled files into a private "sfs" app
 * directory and deleting them. In timed mode, resume starts a WickrAppClock whose ticks each write
 * one file, keeping at most eleven files before the directory is cleared; pause and stop remove
 * the files and the clock. A full run, started by doSuperShred, writes files on an AsyncTask until
 * a write fails or it is cancelled, and reports progress to an attached WickrShredderInterface. It
 * then deletes everything and restarts timed mode if it interrupted it. status records which mode
 * is active.
 */
package com.lanbetro.services;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.StatFs;

import com.lanbetro.interfaces.WickrShredderInterface;
import com.lanbetro.wickr.WickrAppClock;
import com.lanbetro.wickr.WickrAppClockInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ShredderService extends Service implements WickrAppClockInterface {
    
    public final static String AF_SPEED = "af_speed";
    
    byte [] randomBytes;
    /**
     * Static; set in onCreate and cleared in onDestroy, so onBind returns null before creation or
     * after destruction.
     */
    private static IBinder mBinder = null;
    private File fileDirectory = null;
    /**
     * Number used in the next temp file name; reset to 0 whenever the directory is cleared or a
     * write fails.
     */
    private int fileCount = 0;
    private int currentSpeed = 0;
    private ShredderServiceStatus status;
    private WickrShredderInterface shredderGui = null;
    /**
     * Bytes per temp file: 1220 chunks of 4096 bytes, so the write loop below ends exactly at this
     * size.
     */
    private final int BLOCK_SIZE = 4997120;
    private SuperShredOperation shredOperation = null;
    private boolean needsResume = false;
    private OneWriteThread backgroundThread = null;
    
    WickrAppClock clock = null;
    
    @Override        
    public void onCreate() {
    	// Create the file directory for the resume temp files
    	this.fileDirectory = this.getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE + ContextWrapper.MODE_APPEND);
        
    	//manage leftovers from crash
        try {delete(fileDirectory);} catch (Exception e) {}
        // getDir recreates the directory that delete just removed, so later writes have somewhere
        // to go.
        this.fileDirectory = this.getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE + ContextWrapper.MODE_APPEND);
        
        // Create a new IBinder mBinder
        mBinder = new ShredderBinder();
        
        // Set this service's status to stopped
        status = ShredderServiceStatus.SHREDDER_STOPPED;
        
        super.onCreate();
    }
 
    @Override
    public void onDestroy() {
        this.pause();
        this.stop();
        mBinder = null;
        this.randomBytes = null;
        
        // Free up disk when this service is no longer used.
        try {delete(fileDirectory);} catch (Exception e) {}
        this.fileDirectory = this.getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE);
     
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	if(intent == null){
            this.stopSelf();
        } else{
            this.currentSpeed = intent.getIntExtra(AF_SPEED, 0);
            if(this.currentSpeed > 0){
                this.resume();
            }
        }
        // A sticky restart delivers a null intent, which is handled above by stopping the service.
        return Service.START_STICKY;
    }    
    
    public void doSuperShred() {
        
        // A request during a full run is ignored, so only one SuperShredOperation runs at a time.
        if (this.status != ShredderServiceStatus.SHREDDER_FULL_RUN) {
            this.shredOperation = new SuperShredOperation();
            this.shredOperation.execute();
        }
    }
    
    public void cancelSuperShred() {
        if (this.shredOperation != null) {
            this.shredOperation.notifyCancel();
        }
    }
    
    public boolean doWriteFile(boolean hasCap) {
        boolean success = false;
        
    	try {            
        // Create a 4 KB buffer of 0's
        this.randomBytes = new byte[1024 * 4];
        Arrays.fill(this.randomBytes, (byte) 0);
        
        File tempAFFile = new File(this.fileDirectory, "aftemp" + this.fileCount);
        // Opened in append mode, so a leftover file with the same name grows instead of being
        // replaced.
        FileOutputStream out = new FileOutputStream(tempAFFile, true);

        // We want to write almost 5 MB
        int bytesRecorded = 0;
        
        while (bytesRecorded < BLOCK_SIZE) {
            out.write(this.randomBytes);
            bytesRecorded += randomBytes.length;
        }
        out.close();
        tempAFFile = null;
        out = null;
        this.fileCount++;
        
        // Only timed mode caps the count. When the eleventh file is written, fileCount becomes 11,
        // the directory is emptied and counting starts again, so at most about 55 MB (11 ×
        // 4,997,120 bytes) is held at once.
        if (hasCap && (this.fileCount > 10)) {
            
        	// Reset the file count
            delete(this.fileDirectory);
            this.fileDirectory = this.getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE);
            this.fileCount = 0;
        }
        this.randomBytes = null;
        success = true;
    	} catch(Exception e) {
    		// Any exception, for example from running out of space, makes the method return false,
    		// which ends both the tick-driven writes and a full run.
    		this.fileCount = 0;
    	}
        
        return success;
    }

    // Returns an Binder object, through which
    // your service will communicate with the client activity
    public IBinder onBind(Intent intent) {
    	
        return mBinder;
    }
    public void setNewPriorityLevel(int priority) {
        this.pause();
        // The priority is shifted by one before use, so priority 0 becomes speed 1 and a clock
        // interval of 16000.
        this.currentSpeed = priority+1;
        this.resume();
    }
    
    public void resume() {
        if (this.status != ShredderServiceStatus.SHREDDER_RUNNING) {
            
        	this.clock = new WickrAppClock(0, 0, clockIntervalFromPriority(this.currentSpeed));
            this.clock.addListener(this);
            this.clock.setCurrentTime(0, 1);
            this.status = ShredderServiceStatus.SHREDDER_RUNNING;
            // Dropping the reference means cancelSuperShred has nothing to cancel afterwards.
            this.shredOperation = null;
            
        }
    }
    
    public void pause() {
    	try {
	        if (this.status == ShredderServiceStatus.SHREDDER_RUNNING) {
	        	
	    
	        	// Free up disk
	            delete(this.fileDirectory);
	            this.fileDirectory = this.getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE);
	            this.clock.removeListener(this);
	            this.clock.stop(1);
	            this.clock = null;
	            this.fileCount = 0;
	            this.status = ShredderServiceStatus.SHREDDER_PAUSED;


	        }
    	} catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void stop() {
        this.pause();
        System.gc();
        this.status = ShredderServiceStatus.SHREDDER_STOPPED;
    }

    public void wickrAppClockDidTick() {
        if (this.backgroundThread == null) {
            this.backgroundThread = new OneWriteThread();
        }
        // run is called directly, so the write happens on the thread delivering the tick, and one
        // thread object is reused for every tick.
        this.backgroundThread.run();
    }
    public int clockIntervalFromPriority(int priority) {
        // Example: speed 3 gives (9-3)*2000 = 12000; speed 9 gives 0, and higher speeds give
        // negative values.
        int interval = (9-priority)*1000*2;
        
        return interval;
    }
    public void setShredderGUI(WickrShredderInterface gui) {
        this.shredderGui = gui;
    }
    public class ShredderBinder extends Binder {
            public ShredderService getService() {
            return ShredderService.this;
        }
    }
    class OneWriteThread extends Thread {
        @Override
        public void run() {
            if (!doWriteFile(true)) {
                stop();
                stopSelf();
            }
        }        
    }
    
  // Recursively deletes a file, or a directory with its contents.
  public void delete(File f) throws IOException {
    if (f.isDirectory()) {
      // A directory is removed only once it is empty after its children were deleted; a child that
      // fails to delete leaves its parents in place.
      if (f.list().length == 0) {
        f.delete();
      } else {
        String[] files = f.list();
        for (String temp : files) {
          File fileDelete = new File(f, temp);
          delete(fileDelete);
        }
        // check the directory again, if empty then delete it
        if (f.list().length == 0) {
          f.delete();
        }
      }
    } else {
      f.delete();
    }
  }
    
    private class SuperShredOperation extends AsyncTask<Void, Integer, Void> {
        
        private long totalAmountToWrite = 0;
        private long totalAmountWritten = 0;
        private boolean shouldCancel = false;
        protected void notifyCancel() {
            this.shouldCancel = true;
        }
        
        @Override
        protected void onPreExecute() {
            
            if (shredderGui != null) {
                shredderGui.shredderHasStarted();
            }
            // Stop the current shredder operation
            if (status == ShredderServiceStatus.SHREDDER_RUNNING) {
                // Remembers that timed mode was interrupted so that onPostExecute can restart it.
                needsResume = true;
                pause();
            }
            status = ShredderServiceStatus.SHREDDER_FULL_RUN;
        }
        @Override
        protected void onPostExecute(Void unused) {
            
            if (shredderGui != null) {
                shredderGui.shredderHasEnded(shouldCancel);
            }
            status = ShredderServiceStatus.SHREDDER_STOPPED;
            if (needsResume) {
                resume();
            }
        }

      
        @Override
        protected Void doInBackground(Void... arg0) {
            
        	
            //calculate our total amount of space to write
            StatFs fsStats = new StatFs(fileDirectory.getAbsolutePath());
            int availableBlocks = fsStats.getAvailableBlocks();
            int blockSize = fsStats.getBlockSize();
            // Free space is sampled once at the start, as available blocks times block size, and
            // is used only as the progress denominator.
            totalAmountToWrite = (long) availableBlocks * blockSize;
            // Runs until a write fails, for example because storage is full, or until notifyCancel
            // is called; the cancel flag is checked only between files.
            while (doWriteFile(false) && !shouldCancel){
                fileCount++;
                totalAmountWritten += BLOCK_SIZE;
                publishProgress((Integer)null);
            }
            
            try {
                // Delete all the resume files
                delete(fileDirectory);
                fileDirectory = getApplicationContext().getDir("sfs", ContextWrapper.MODE_PRIVATE);
            } catch (Exception ex) {}
            fileCount = 0;

            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (shredderGui != null) {
                
            	// Example: with 100,000,000 bytes free, after ten files (49,971,200 bytes) this
            	// shows about 50 percent. The clamp covers writes beyond the measured space and a
            	// zero denominator, which gives infinity; both are shown as 100.
            	float percentComplete =  (float)totalAmountWritten/(float)totalAmountToWrite;
                if (percentComplete > 1.0f) {
                    percentComplete = 1.0f;
                }
                shredderGui.shredderHasProgress(percentComplete * 100.0f);
            }
        }
        
    }
  
}
