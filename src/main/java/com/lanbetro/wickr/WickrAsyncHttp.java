package com.lanbetro.wickr;

import android.content.Context;
import android.util.Base64;

import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;

import timber.log.Timber;

/**
 * Wraps either an async or a sync client, chosen once at construction, plus the params for the
 * next post, kept apart for each thread that adds them.
 */
public class WickrAsyncHttp {

    private static final int THREAD_POOL_SHUTDOWN_TIMEOUT_IN_SECOND = 1200; //20 mintues to shutdown thread pool
	private SyncHttpClient syncClient;
	private AsyncHttpClient asyncClient;
	boolean isAsync = false;
	private final ThreadLocal<RequestParams> params = new ThreadLocal<RequestParams>() {
		@Override
		protected RequestParams initialValue() {
			//set up parameters
			RequestParams params = new RequestParams();
			params.put("http.protocol.version", HttpVersion.HTTP_1_1.getProtocol());
			return params;
		}
	};
    private ThreadPoolExecutor curThreadPoolExecutor = null;

    private Context context;

	private DefaultHttpClient httpClient;
	
	public WickrAsyncHttp(Context context, boolean isAsync) {


        this.context = context;
		this.isAsync = isAsync;

		if (isAsync) {

			// Ports 80 and 443 serve http and https.
			asyncClient = new AsyncHttpClient(false, 80, 443);

            //start with some retry
            asyncClient.setMaxRetriesAndTimeout(1000000, 1000);

			String authCreds = "Basic " + Base64.encodeToString("USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP);
			asyncClient.addHeader("Authorization", authCreds);
		}
		else {
			//specify synch client
			syncClient = new SyncHttpClient(false, 80, 443);
			String authCreds = "Basic " + Base64.encodeToString("USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP);
			syncClient.addHeader("Authorization", authCreds);
		}
		
		initializeParams();
	}

    /**
     * The new pool is installed only once the old one has terminated, which may block for up to 20
     * minutes. Otherwise the call changes nothing.
     */
    public void setThreadPool(ThreadPoolExecutor threadPoolExecutor) {
        if (shutDownCurrentThreadPool()) {
            curThreadPoolExecutor = threadPoolExecutor;

            if (isAsync) {
                asyncClient.setThreadPool(threadPoolExecutor);
            }
            else {
                syncClient.setThreadPool(threadPoolExecutor);
            }
        }
    }
	
	/**
	 * True when there is no pool yet. False if interrupted or if tasks are still running after the
	 * timeout.
	 */
	private boolean shutDownCurrentThreadPool() {
		//shutdown current thread pools if there are any,
		//blocking for up to the timeout
		boolean shutdownSuccess = false;
		if (curThreadPoolExecutor != null) {
			curThreadPoolExecutor.shutdown();
			
			try {
				curThreadPoolExecutor.awaitTermination(THREAD_POOL_SHUTDOWN_TIMEOUT_IN_SECOND, TimeUnit.SECONDS);
			} 
			catch (InterruptedException e) {
				Timber.e("problem shutting down thread pool", e);
				return shutdownSuccess;
			}
			
			shutdownSuccess = curThreadPoolExecutor.isTerminated();
		} else {
			shutdownSuccess = true;
		}
		
		return shutdownSuccess;
	}
	
	//basic check to make sure all calls went through
	public boolean areThreadsActiveOnThreadPool() {
        // Counts running tasks only, not queued ones.
        return curThreadPoolExecutor != null && curThreadPoolExecutor.getActiveCount() > 0;
    }

	private void initializeParams() {
		//the calling thread's next params are set up when it adds to them
		params.remove();
	}
	
	/**
	 * With retry, up to 1000000 retries 1000 ms apart; without, none.
	 */
	public void setHasRetry(boolean hasRetry) {
        if (isAsync) {
            if (hasRetry) {
                asyncClient.setMaxRetriesAndTimeout(1000000, 1000);
            }
            else {
                asyncClient.setMaxRetriesAndTimeout(0, 0);
            }
        }
        else {
            if (hasRetry) {
                syncClient.setMaxRetriesAndTimeout(1000000, 1000);
            }
            else {
                syncClient.setMaxRetriesAndTimeout(0, 0);
            }
        }
	}
	
	/**
	 * Takes alternating key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	public void addStringParameters(String... parameterKeyValue) {
		for (int i = 0; i < parameterKeyValue.length; i+=2) {
			params.get().put(parameterKeyValue[i], parameterKeyValue[i+1]);
		}
	}
	
	public void addByteArrayData(String keyForByteArrayData, byte[] data) {
		//to upload data in a pull form we will have bind the upload data to a stream
		InputStream is = new ByteArrayInputStream(data);
		params.get().put(keyForByteArrayData, is);
	}
	
	public void addFileData(String keyForByteArrayData, FileInputStream fileIn) {
		// The stream is not closed here.
		params.get().put(keyForByteArrayData, fileIn);
	}
	
	public RequestHandle post(String url, BinaryHttpResponseHandler responseHandler) {

        RequestHandle retVal;
		if (isAsync) {
            retVal = asyncClient.post(url, params.get(), responseHandler);
        }
		else {
			retVal =  syncClient.post(url, params.get(), responseHandler);
        }
		
		//prepare for our next call by reseting our parameters
		initializeParams();

        return retVal;
	}

    public void cancelRequests() {
        if (isAsync) {
            // Cancels requests tied to this context, interrupting those already running.
            asyncClient.cancelRequests(context, true);
        }
        else {
            syncClient.cancelRequests(context, true);
        }
    }

    public void setMaxConnections(int maxConnections) {
        if (isAsync) {
            asyncClient.setMaxConnections(maxConnections);
        }
        else {
            syncClient.setMaxConnections(maxConnections);
        }
    }


}
