/*
 * Extracts a single zip archive into a target directory on a background thread. For each file
 * entry it bumps the shared static APKDownloaderActivity.unzipCount and posts the new count to the
 * UI. After the main archive it either finishes through APKDownloaderActivity.complete or starts
 * the patch archive with unzip(1). After the patch archive it always finishes. On an IOException
 * it removes both obb folders and swaps the screen on APKDownloaderActivity.instance for a retry
 * layout, whose buttons restart extraction from the main file or kill and relaunch the process.
 */
package com.welnora.expansion.downloader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordeNia.apkExpansionFiles.APKExpansionFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zipname into outputDir on a worker thread. On success it reports COMPLETE and
 * finishes, or moves on to the next file. On IOException it clears the obb folders and shows a
 * retry screen.
 */
class UnzipThread extends Thread
{
	private final String outputDir;
	private final String outputFolder;
	private final Activity activity;
	private final String path;
	private final String zipname;
    private final Boolean patchFile;
	/**
	 * A value of 1 always ends the sequence. A value of 0 ends it only when patchFile is false;
	 * otherwise run starts the patch extraction.
	 */
	private final int fileType ;
	private final String outputDirMain ;
	private final TextView statusProgress;

	UnzipThread(String outputDir, String outputFolder, Activity a, String path, String zipname, Boolean patchFile, int fileType, String outputDirMain, TextView statusProgress) {
       this.outputDir = outputDir;
	   this.outputFolder = outputFolder;
	   this.activity = a;
	   this.path = path;
	   this.zipname = zipname;
	   this.patchFile = patchFile;
	   this.fileType = fileType;
	   this.outputDirMain = outputDirMain;
	   this.statusProgress = statusProgress;
	}

	/**
	 * Checks that base + name, once canonicalised with its ".." and links resolved, stays under a
	 * root directory. A base ending in a separator is itself the root; otherwise the root is the
	 * parent of base. For example, base "/sdcard/out" and name "a.txt" give root "/sdcard" and
	 * target "/sdcard/outa.txt", so the check passes.
	 */
	private static boolean isWithin(String base, String name) throws IOException
	{
		File root;
		if (base.length() == 0)
			root = new File(".");
		else if (base.endsWith("/") || base.endsWith(File.separator))
			root = new File(base);
		else
			root = new File(base).getAbsoluteFile().getParentFile();
		String rootPath = root.getCanonicalPath();
		// The name is joined to base as a plain string rather than as a child path, matching how
		// run builds output paths.
		String target = new File(base + name).getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		// The separator is appended to the prefix so that a sibling such as "/sdcard/out2" does
		// not match root "/sdcard/out". With base "/sdcard/out/" and name "../x", the target
		// "/sdcard/x" fails the check.
		return target.equals(rootPath) || target.startsWith(prefix);
	}

	public void run() 
	{
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		
		try
		{
			// Builds the path from the external storage root, the outputFolder string and the
			// package name joined directly, so outputFolder must supply its own slashes.
			File extractDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + outputFolder + activity.getPackageName() + "/files/obb/extract/");
			
			if(!extractDirectory.exists())
			{
				extractDirectory.mkdirs();
			}
			
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path + zipname)));  
			ZipEntry ze;  
			byte[] buffer = new byte[1024];
			File outputFile;
			int count;
			while ((ze = zis.getNextEntry()) != null)
			{
				if(!ze.isDirectory()) {
					// The count rises before the containment check, so file entries that are
					// skipped below are still counted and shown.
					APKDownloaderActivity.unzipCount++;
					activity.runOnUiThread(new UnzipProgressUpdater(statusProgress));
				}
				String filename = ze.getName();
				// Entries whose resolved path leaves outputDir are dropped silently, and
				// extraction continues with the next entry.
				if (!isWithin(outputDir, filename))
				{
					continue;
				}
				// Need to create directories if not exists, or
    			// it will generate an Exception...
				
				if (ze.isDirectory())
				{
					new File(outputDir+filename).mkdirs();
					continue;
				}
				outputFile = new File(outputDir + filename);
				if(!outputFile.getParentFile().exists())
				{
					outputFile.getParentFile().mkdirs();
				}

				// fout is reassigned for each entry, so the catch block can close only the stream
				// that is currently open.
				fout = new FileOutputStream(outputDir+filename);
				while ((count = zis.read(buffer)) != -1)
				{
					fout.write(buffer, 0, count);             
				}

				fout.close();
				zis.closeEntry();
			}
			zis.close();
			
			
			// Finish when the main archive is done and no patch is expected, or when the patch
			// archive is done. Any other case is a finished main archive with a patch still
			// pending.
			if((!patchFile && fileType == 0) || fileType == 1)
			{
				if(extractDirectory.exists())
				{
					// File.delete removes a directory only when it is empty, so an extract folder
					// that still has contents stays in place.
					extractDirectory.delete();
				}
				String outputDirPatch =outputDir;
				// A main-only completion reports an empty patch directory.
				if(fileType == 0) {outputDirPatch = "";}
		         
				APKDownloaderActivity.complete(outputDirMain, outputDirPatch);
			}
			else
			{
		        APKDownloaderActivity.unzip(1);
			} 
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Closing errors are ignored so that the cleanup and the retry screen below still run.
			try { if (fout != null) fout.close(); if (zis != null) zis.close(); } catch (IOException ignored) {}
			
			// Both obb folders are wiped so that a retry begins from an empty state.
			File mainObbFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + outputFolder + activity.getPackageName() + "/files/obb/main/");
			if(mainObbFile.exists())
			{
				APKDownloaderActivity.deleteRecursive(mainObbFile);
			}
			
			File patchObbFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + outputFolder + activity.getPackageName() + "/files/obb/patch/");
			if(patchObbFile.exists())
			{
				APKDownloaderActivity.deleteRecursive(patchObbFile);
			}
			
			activity.runOnUiThread(new Runnable() { public void run() {
			// retry button for when the unzip failed
            APKDownloaderActivity.instance.setContentView(APKDownloaderActivity.getResourceId("layout.unziperror"));                                 
            
            // set status text
            TextView statusText = APKDownloaderActivity.instance.findViewById(APKDownloaderActivity.getResourceId("id.unzip_status"));
            statusText.setGravity(Gravity.CENTER);
            
            statusText.setText("An error occurred : insufficient disk space, folder permissions...\nPlease fix problems and retry");
            Button retryButton = APKDownloaderActivity.instance.findViewById(APKDownloaderActivity.getResourceId("id.unzipRetryButton"));
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	// Retry always restarts at the main archive, even if the failure happened
                	// during the patch.
                	APKDownloaderActivity.unzip(0);
                }
            });
            Button closeAppButton = APKDownloaderActivity.instance.findViewById(APKDownloaderActivity.getResourceId("id.unzipCloseButton"));
            closeAppButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	// The AIR side is told about the exit before the process is killed.
                	APKExpansionFiles.extensionContext.dispatchStatusEventAsync("EXIT","APPLICATION KILLED" );
                    
                    // schedule a relaunch of the activity, then kill the process
                    int pendingIntentId = 123456;
                    PendingIntent pendingIntent = PendingIntent.getActivity(APKDownloaderActivity.instance, pendingIntentId, APKDownloaderActivity.instance.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager)APKDownloaderActivity.instance.getSystemService(Context.ALARM_SERVICE);
                    // The alarm is set to the current time with the activity's own intent, so the
                    // app relaunches as soon as System.exit ends the process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
                    System.runFinalizersOnExit(true);
                    System.exit(0);
                }
            });
			}});
		}
	}
}
