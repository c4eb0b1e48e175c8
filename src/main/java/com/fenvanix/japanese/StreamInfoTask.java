package com.fenvanix.japanese;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Looks up a live stream's statistics (execute(streamUrl)): fetches the Shoutcast status page
 * 7.html beside the stream on its server ("http://host:port/;stream" has it at /7.html) and parses
 * it. Any failure gives ShoutcastStats.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastStats>
{
	private final StreamInfoListener listener;

	public StreamInfoTask(StreamInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... urls)
	{
		try
		{
			// Shoutcast answers with the page only when the client says it is a browser.
			HttpURLConnection connection = HttpUtils.openConnection(new URL(new URL(urls[0]), "7.html").toString(), "text/html",
					Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
				return ShoutcastStats.parse(page.toString("UTF-8"));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return ShoutcastStats.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats)
	{
		listener.onStreamInfoReceived(stats);
	}
}
