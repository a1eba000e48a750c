/*
 * Reads ten string arguments passed from the AIR runtime and parses them into static settings on
 * APKDownloaderService and APKDownloaderActivity. It then chooses between the main-only setup
 * (changeXAPKFile) and the main-plus-patch setup (changeXAPKFile2), and starts the downloader
 * activity. The context from the first call is kept in a static field so that the unzip code can
 * later dispatch status events through it.
 */
package com.lordeNia.apkExpansionFiles;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.welnora.expansion.downloader.APKDownloaderActivity;
import com.welnora.expansion.downloader.APKDownloaderService;

public class APKExpansionFiles implements FREFunction {
	
	/**
	 * Assigned only from the first call's context and never replaced afterwards; UnzipThread reads
	 * it to dispatch the EXIT event.
	 */
	public static APKExpansionFilesExtensionContext extensionContext;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		if(extensionContext == null)
			extensionContext = (APKExpansionFilesExtensionContext) context;
		
		try
		{
			APKDownloaderService.BASE64_PUBLIC_KEY = args[0].getAsString();
			APKDownloaderActivity.jobb = Boolean.parseBoolean(args[1].getAsString());
			APKDownloaderActivity.versionCode = Integer.parseInt(args[2].getAsString());
			APKDownloaderActivity.size = Long.parseLong(args[3].getAsString());
			APKDownloaderActivity.mainUnzip = Boolean.parseBoolean(args[4].getAsString());
			
			// An empty output-folder argument resets the value to null. Empty arguments 6, 7 and 9
			// below instead leave the earlier static values untouched.
			if (args[5].getAsString().length() != 0)
				APKDownloaderActivity.outputFolder = args[5].getAsString();
			else
				APKDownloaderActivity.outputFolder = null;
			
			if (args[6].getAsString().length() != 0)
				APKDownloaderActivity.versionCode2 = Integer.parseInt(args[6].getAsString());
			if (args[7].getAsString().length() != 0)
				APKDownloaderActivity.size2 = Long.parseLong(args[7].getAsString());
			APKDownloaderActivity.patchUnzip = Boolean.parseBoolean(args[8].getAsString());
			if (args[9].getAsString().length() != 0)
				APKDownloaderActivity.secretKeyPatch = args[9].getAsString();
			
			// Patch mode needs both a patch version code and a patch size. If either one is empty,
			// only the main file is configured, and patchFile is not set here.
			if (args[6].getAsString().length() != 0 && args[7].getAsString().length() != 0)
			{
				APKDownloaderActivity.patchFile = true;
				APKDownloaderActivity.changeXAPKFile2();
			} 
			else
			{
				APKDownloaderActivity.changeXAPKFile();
			}
			
		}
		catch (FRETypeMismatchException e)
		{
			
			e.printStackTrace();
		}
		catch (FREInvalidObjectException e)
		{
			
			e.printStackTrace();
		}
		catch (FREWrongThreadException e)
		{
			
			e.printStackTrace();
		}
		
		Log.e("AIR_APKExpansionFiles", "GetDeviceInformationFunction called");

		// The FRE exceptions above are only printed, so the downloader activity is still launched
		// when reading the arguments failed.
		try
		{
			Activity a = extensionContext.getActivity();
			Intent myIntent = new Intent(a, APKDownloaderActivity.class);

			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_FROM_BACKGROUND);
			
			a.startActivity(myIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
}
