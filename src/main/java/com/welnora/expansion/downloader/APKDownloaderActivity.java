/*
 * Checks that the expansion files are already on the device with their expected sizes, or else
 * starts the download service and waits for its state callbacks. It then mounts each file,
 * extracts it, or leaves it alone, and reports the resulting folders to the AIR side. All settings
 * live in public static fields read by the static methods through instance. The main file is
 * handled first, and the patch is chained after it.
 */
package com.welnora.expansion.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.lordeNia.apkExpansionFiles.APKExpansionFiles;

import java.io.File;

/**
 * Checks the expansion files, has APKDownloaderService download them if missing, then extracts or
 * mounts them.
 */
public class APKDownloaderActivity extends Activity implements IDownloaderClient {

	/**
	 * Set in onCreate; the static methods reach the package name, statusText and finish through
	 * it, so none may run before the activity exists.
	 */
	public static APKDownloaderActivity instance;
	/**
	 * jobb mounts the files instead of extracting them; patchFile says whether a patch step
	 * follows the main file.
	 */
	public static boolean jobb, mainUnzip, patchUnzip, patchFile;
	/**
	 * versionCode names the main file and versionCode2 the patch; unzipCount restarts at 0 only
	 * with the main file, not between main and patch.
	 */
	public static int versionCode, versionCode2, unzipCount;
	public static long size, size2;
	/**
	 * outputFolder is joined between the storage root and the package name, so it needs slashes on
	 * both ends, as "/custom/"; secretKeyPatch is the mount key for the patch only.
	 */
	public static String outputFolder, secretKeyPatch;

	// How many files to check: the main file, then the patch
	private static int xAPKFiles;

	private TextView statusText;

	/**
	 * One file to check and no patch step to chain.
	 */
	public static void changeXAPKFile() {
		patchFile = false;
		xAPKFiles = 1;
	}

	/**
	 * Checks the patch too, but leaves patchFile as it is.
	 */
	public static void changeXAPKFile2() {
		xAPKFiles = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(getResourceId("layout.downloader"));
		statusText = findViewById(getResourceId("id.downloader_status"));

		// Starts true, so with xAPKFiles at 0 nothing is checked and processing begins at once; &=
		// checks every file even after one fails.
		boolean delivered = true;
		for (int i = 0; i < xAPKFiles; i++)
			delivered &= Helpers.doesFileExist(this, fileName(i == 0), i == 0 ? size : size2, false);
		if (delivered) {
			unzip(0);
			return;
		}
		// The download service gets this intent to reopen the activity as it was started.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, APKDownloaderService.class);
		// Registers this activity as the client, so service states arrive in
		// onDownloadStateChanged on the main thread.
		DownloaderClientMarshaller.CreateStub(this, APKDownloaderService.class).connect(this);
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Other states are ignored; on completion both files are processed starting from the main
		// one.
		if (newState == STATE_COMPLETED)
			unzip(0);
		else if (newState == STATE_FAILED_UNLICENSED)
			statusText.setText("Download failed: this app is not licensed by Google Play");
	}

	/** fileType 0 is the main file, 1 the patch. unzip(1) may run on the worker thread: no views. */
	public static void unzip(final int fileType) {
		final boolean main = fileType == 0;
		if (main)
			unzipCount = 0;
		// With the default folder the base is <storage>/Android/data/<package>/files/obb/, and
		// extracted files go to main/ or patch/ below it.
		String folder = outputFolder == null ? "/Android/data/" : outputFolder;
		String obb = Environment.getExternalStorageDirectory().getAbsolutePath() + folder + instance.getPackageName() + "/files/obb/";
		String outputDirMain = mainUnzip ? obb + "main/" : "";
		// Where the delivered files lie, the same folder onCreate checked.
		final String path = Helpers.getSaveFilePath(instance) + "/";
		String zipname = fileName(main);

		// Branch order is mount, then extract, then chain to the patch, then report. The extract
		// branch calls neither complete nor unzip(1), so moving on is left to UnzipThread. If
		// nothing is extracted, the patch step reports outputDirMain with an empty patch dir; for
		// example, mainUnzip and patchUnzip both false give complete("", "").
		if (jobb) {
			final StorageManager storage = (StorageManager) instance.getSystemService(Context.STORAGE_SERVICE);
			storage.mountObb(path + zipname, main ? null : secretKeyPatch, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String rawPath, int state) {
					// A null path means the file is not mounted, and nothing is reported then.
					String mounted = storage.getMountedObbPath(rawPath);
					if (mounted == null)
						return;
					// With a patch, the patch's callback reports both paths, looking up the main
					// mount again by its file path.
					if (main && patchFile)
						unzip(1);
					else if (main)
						complete(mounted, "");
					else
						complete(storage.getMountedObbPath(path + fileName(true)), mounted);
				}
			});
		} else if (main ? mainUnzip : patchUnzip)
			new UnzipThread(main ? outputDirMain : obb + "patch/", folder, instance, path, zipname, patchFile, fileType, outputDirMain, instance.statusText).start();
		else if (main && patchFile)
			unzip(1);
		else
			complete(outputDirMain, "");
	}

	/**
	 * For example, versionCode 1 gives "main.1.<package>.obb".
	 */
	private static String fileName(boolean main) {
		return Helpers.getExpansionAPKFileName(instance, main, main ? versionCode : versionCode2);
	}

	/**
	 * The level is key=value pairs joined by &; the activity finishes only after the dispatch.
	 */
	static void complete(String outputDirMain, String outputDirPatch) {
		APKExpansionFiles.extensionContext.dispatchStatusEventAsync("COMPLETE", "getExternalStorageDirectory="
				+ Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "&outputDirMain=" + outputDirMain
				+ "&outputDirPatch=" + outputDirPatch
				+ "&packageName=" + instance.getPackageName());
		instance.finish();
	}

	/**
	 * Children go first because File.delete removes only empty directories.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * The name has the form "type.name", as in "id.downloader_status".
	 */
	public static int getResourceId(String name) {
		return APKExpansionFiles.extensionContext.getResourceId(name);
	}
}
