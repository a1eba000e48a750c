/*
 * Exposes one function to the AIR runtime, under the name "APKExpansionFiles"; dispose does
 * nothing, as the context holds no resources.
 */
package com.lordeNia.apkExpansionFiles;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class APKExpansionFilesExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<>();
		functions.put("APKExpansionFiles", new APKExpansionFiles());
		return functions;
	}

	@Override
	public void dispose() {
		
	}
}
