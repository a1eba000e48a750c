// Stands in for Google Play's downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int DOWNLOAD_REQUIRED = 2;
	public static final String EXTRA_MESSAGE_HANDLER = "EMH";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}

	/** The stub connects by handing the service its messenger. */
	public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
			itf.onDownloadStateChanged(msg.arg1);
			return true;
		}));
		return c -> c.startService(new Intent(c, downloaderService).putExtra(EXTRA_MESSAGE_HANDLER, messenger));
	}
}
