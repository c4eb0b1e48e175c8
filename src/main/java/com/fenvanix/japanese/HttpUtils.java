package com.fenvanix.japanese;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP helpers for the downloads and the playlist fetches. */
public final class HttpUtils
{
	/** Reports a download's progress; onProgress returning true cancels it. */
	public interface ProgressListener
	{
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long downloadedBytes);
	}

	private HttpUtils()
	{
	}

	/**
	 * Opens a GET connection and waits for its response. An error status (400 and up) throws
	 * FileNotFoundException with the status line.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeoutMillis, int readTimeoutMillis) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		int code = connection.getResponseCode();
		if (code >= 400)
		{
			connection.disconnect();
			throw new java.io.FileNotFoundException(code + " " + connection.getResponseMessage() + ": " + url);
		}
		return connection;
	}

	/** True when the response's content type (without parameters) is one of the given types. */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String type = connection.getContentType();
		if (type == null) return false;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) type = type.substring(0, semicolon);
		return mimeTypes.contains(type.trim().toLowerCase());
	}

	/**
	 * Copies the response body to the file, reporting progress every getUpdateThreshold() bytes
	 * and at the end. A cancel from the listener stops the copy and deletes the partial file.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
	{
		listener.setTotalBytes(connection.getContentLength());
		long done = 0, reported = 0;
		boolean cancelled = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				done += n;
				if (done - reported >= listener.getUpdateThreshold())
				{
					reported = done;
					if (cancelled = listener.onProgress(done)) break;
				}
			}
			if (!cancelled && done != reported) cancelled = listener.onProgress(done);
		}
		finally
		{
			connection.disconnect();
		}
		if (cancelled) file.delete();
	}
}
