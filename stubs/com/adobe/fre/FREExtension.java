// Stands in for the Adobe AIR runtime's Java API, which no registry serves.
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String extId);

	void dispose();

	void initialize();
}
