package com.welnora.expansion.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader library's service for this app, with the app's licensing key.
 */
public class APKDownloaderService extends DownloaderService {
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
