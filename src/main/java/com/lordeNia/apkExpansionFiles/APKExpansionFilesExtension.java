/*
 * Hands the AIR runtime a new APKExpansionFilesExtensionContext on every createContext call. Its
 * initialize and dispose steps do nothing.
 */
package com.lordeNia.apkExpansionFiles;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class APKExpansionFilesExtension implements FREExtension {
	
	@Override
	public FREContext createContext(String extId) {
		Log.e("AIR_Deviceinfo", "Inside Create Context");
		return new APKExpansionFilesExtensionContext();
	}

	@Override
	public void dispose() {
		
	}
	
	@Override
	public void initialize() {
		
	}
}
