package com.welnora.expansion.downloader;

import android.widget.TextView;

/**
 * Posted to the UI thread once per extracted file, showing the running count unzipCount.
 */
class UnzipProgressUpdater implements Runnable {
	final private TextView statusProgress;
	UnzipProgressUpdater(TextView statusProgress) {
		this.statusProgress = statusProgress;
	}
	public void run() {
		statusProgress.setText("Unzip in progress ("+APKDownloaderActivity.unzipCount+"), please wait...");
	}
}
