/*
 * An IntentService that downloads one URI to a file per queued intent and reports each stage as a
 * local broadcast: start, progress, completion, error or cancellation. Each broadcast carries the
 * request's extras. Cancel intents are checked in onStartCommand on the main thread while
 * onHandleIntent runs on the worker thread. The volatile fields cancelled, fromUri and timestamp,
 * plus the current listener's flag, are the state the two threads share. downloadFile holds a WiFi
 * lock around the HTTP transfer, and the listener hands its cancelled flag back to HttpUtils on
 * every progress callback.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;

	public FileDownloader() { super("FileDownloader"); }

	// Receives and processes requests to download files
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were already handled in onStartCommand.
		if ("com.fenvanix.japanese.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Reset for each request, since the flag can still be true from a cancel of an earlier
		// download.
		cancelled = false;
        fromUri = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
		// Zero means unstamped; onStartCommand treats zero on either side as matching any cancel.
		timestamp = intent.getLongExtra("com.fenvanix.japanese.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.fenvanix.japanese.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.fenvanix.japanese.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenvanix.japanese.extra.UNACCEPTABLE_MIME_TYPES");
		// With the extra absent, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.fenvanix.japanese.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer that still returned a file is
            // reported as cancelled rather than downloaded.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (toFile != null)
                sendDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        } else {
            // Reached when the source URI or the destination path extra is missing, so the
            // broadcast's FROM_URI may be null.
            String errorMessage = getString(R.string.error_invalid_parameters);
            sendError(fromUri, errorMessage, intent);
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (action != null) {
	            // onStartCommand runs before the intent is queued, so a cancel reaches the
	            // download running now instead of waiting behind it; the intent is still queued
	            // and onHandleIntent skips it.
	            if (action.equals("com.fenvanix.japanese.FileDownloader.action.CANCEL")) {
		            // Verify the cancel is for the file currently downloading
		            String fromUri = intent.getStringExtra("com.fenvanix.japanese.extra.FROM_URI");
		            long receivedTimestamp = intent.getLongExtra("com.fenvanix.japanese.extra.TIMESTAMP", 0);
		            // Example: a cancel stamped 1000 against a download stamped 1200 is stale and
		            // ignored; a stamp of 1200 or later, or zero on either side, passes.
		            boolean timestampOk = receivedTimestamp == 0 || timestamp == 0 || receivedTimestamp >= timestamp;
		            // A cancel without a FROM_URI extra stops whatever is running. An empty URI
		            // never matches. Otherwise the URI must equal the current one and the
		            // timestamp must pass.
		            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
		            	cancelled = true;
			            // The listener flag is what the running transfer sees through onProgress;
			            // the service flag only decides the outcome reported afterwards.
			            if (progressListener != null)
				            progressListener.cancelled = true;
		            	sendCancelled(this.fromUri, intent);
		            }
	            }
	        }
		}
        // Every intent, cancels included, is forwarded to the queue for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must exist before any send method runs; onCreate precedes both onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Tearing down the service makes the in-flight transfer see cancellation at its next
		// progress callback.
		cancelled = true;
        if (progressListener != null)
	        progressListener.cancelled = true;
		super.onDestroy();
	}

	// Downloads the specified file in the background
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		// A directory destination gets a filename guessed from the URI, e.g. a URI ending in
		// /words.mp3 into directory /data/x gives /data/x/words.mp3.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
	        if (filename == null)
	            throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// With overwrite off, an existing file is returned without any network access, and
		// onHandleIntent reports it as downloaded.
		if (!overwrite && toFile.exists())
			return toFile;

		// Try.. catch.. finally is used to release WiFi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try  {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }

	        sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
	        // The listener gets its own copy of the request intent and is kept in the field so
	        // onStartCommand and onDestroy can flag it mid-transfer.
	        progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
	        DownloadProgressListener listener = progressListener;
	        if (fromUri == null)
	            throw new IllegalArgumentException("spec cannot be null");
	        HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
	        if (connection != null) {
	            // A rejected content type goes through the IOException handler below, so it is
	            // broadcast as an error with the message "Unacceptable content-type.".
	            if (unacceptableTypes != null && HttpUtils.isUnacceptableContentType(connection, unacceptableTypes)) {
	                connection.disconnect();
	                throw new FileNotFoundException("Unacceptable content-type.");
	            }
	            HttpUtils.downloadToFile(connection, toFile, listener);
	        }
        } catch (IOException e) {
            // After the error broadcast, returning null keeps onHandleIntent from also sending a
            // completion.
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            toFile = null;
        } finally {
            // The isHeld check skips release when acquire never took the lock.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
	    return toFile;
	}

	// Send updates about the download progress
	private final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
		/**
		 * Written on the main thread by onStartCommand and onDestroy, read on the worker thread in
		 * onProgress.
		 */
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
            this.originalIntent = originalIntent;
		}

		/**
		 * The threshold is 5% of the total but at least 2 MiB; e.g. 100,000,000 bytes gives
		 * 5,000,000, 10,000,000 bytes gives 2,097,152, and an unset total of 0 also gives
		 * 2,097,152.
		 */
		@Override
		public final int getUpdateThreshold()
		{
			// Only update up to 20x (every 5%)
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Returns true once a cancel has arrived, and from then on no progress broadcast is sent.
		 */
		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled)
				sendUpdate(fromUri, downloadedBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	// Broadcast from downloading
	private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloading = new Intent();
		downloading.setAction("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so FROM_URI and TO_PATH put afterwards replace
        // any same-named values the sender supplied.
        if (originalIntent != null)
            downloading.putExtras(originalIntent.getExtras());
        downloading.putExtra("com.fenvanix.japanese.extra.FROM_URI", fromUri);
        downloading.putExtra("com.fenvanix.japanese.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloading);
	}

	// Broadcast for updates
	private void sendUpdate(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent update = new Intent();
		update.setAction("com.fenvanix.japanese.FileDownloader.broadcast.PROGRESS");
		update.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            update.putExtras(originalIntent.getExtras());
        update.putExtra("com.fenvanix.japanese.extra.FROM_URI", fromUri);
        // Both values are byte counts; the total stays 0 if setTotalBytes was never called.
        update.putExtra("com.fenvanix.japanese.extra.PROGRESS_BYTES", downloadedBytes);
		update.putExtra("com.fenvanix.japanese.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(update);
	}

	// Broadcast for download complete
	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloaded = new Intent();
		downloaded.setAction("com.fenvanix.japanese.FileDownloader.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloaded.putExtras(originalIntent.getExtras());
		downloaded.putExtra("com.fenvanix.japanese.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.fenvanix.japanese.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloaded);
	}

	// Broadcast for error
	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent error = new Intent();
		error.setAction("com.fenvanix.japanese.FileDownloader.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            error.putExtras(originalIntent.getExtras());
		error.putExtra("com.fenvanix.japanese.extra.FROM_URI", fromUri);
		// The message can be null when the exception carried none.
		error.putExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(error);
	}

	// Broadcast for download cancelled
	private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.fenvanix.japanese.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            cancelledIntent.putExtras(originalIntent.getExtras());
		cancelledIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
	}
}
