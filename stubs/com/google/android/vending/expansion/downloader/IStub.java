// Stands in for Google Play's downloader library, which no registry serves.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
	void connect(Context c);
}
