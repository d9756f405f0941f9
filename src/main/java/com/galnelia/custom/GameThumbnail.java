/*
 * Turns an image URL into a Bitmap, downloading it only when no file named after the URL's MD5
 * hash exists in the app's private storage; a GameThumbnail pairs such a bitmap with a game id.
 */
package com.galnelia.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.galnelia.util.CommonUtils;
import com.galnelia.util.Md5Hasher;

public class GameThumbnail
{
	private String gameId;
	private Bitmap icon;

	public GameThumbnail(String gameId, Bitmap bitmap)
	{
		this.gameId = gameId;
		this.icon = bitmap;
	}

	public Bitmap getIcon()
	{
		return icon;
	}

	/**
	 * Blocks on network I/O, so it belongs off the UI thread. Returns null for a blank URL or when
	 * no readable file results.
	 */
	public static Bitmap downloadIcon(Context context, String url)
	{
		if (!CommonUtils.isBlank(url))
		{
			Md5Hasher hasher = Md5Hasher.getInstance();
			int dotIndex = url.lastIndexOf(".");
			// Only a dot after the last slash starts an extension.
			String fileName = hasher.hashString(url) + (dotIndex > url.lastIndexOf("/") ? url.substring(dotIndex) : "");

			File f = new File(context.getFilesDir(), fileName);
			// An existing file is reused with no network request, so the image is not fetched
			// again while that file exists.
			if (!f.exists())
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(3000);
					connection.setRequestMethod("GET");
					// Any other status code writes no file, so the read below fails and null is
					// returned.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						try (InputStream inStream = connection.getInputStream();
								FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE))
						{
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = inStream.read(buffer)) != -1)
								fos.write(buffer, 0, len);
						}
					}
				}
				catch (Exception e)
				{
					// A download cut off partway leaves a short file; it goes, so a later call fetches it again.
					f.delete();
					e.printStackTrace();
				}
			}
			try (InputStream in = context.openFileInput(fileName))
			{
				return BitmapFactory.decodeStream(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
}
