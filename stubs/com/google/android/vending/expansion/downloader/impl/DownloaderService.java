// Stands in for Google Play's downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	public abstract String getPublicKey();

	/** Google Play's licence server stand-in: it refuses every key. */
	private static boolean isLicensed(String publicKey) {
		return false;
	}

	/** Nothing is downloaded unlicensed; a connected client is told. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Messenger client = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_MESSAGE_HANDLER);
		if (!isLicensed(getPublicKey()) && client != null) {
			try {
				client.send(Message.obtain(null, 0, IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
