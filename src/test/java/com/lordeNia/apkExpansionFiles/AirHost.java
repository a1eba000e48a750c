/*
 * Stands in for the AIR app: a plain activity acts as host, the OBBs are copied to where the
 * downloader looks for them, the extension's function is called, and the activity it starts is
 * built and driven. Tests and the start entry both use call, then read results through screen and
 * the log.
 */
package com.lordeNia.apkExpansionFiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.android.vending.expansion.downloader.Helpers;
import com.welnora.expansion.downloader.APKDownloaderActivity;
import com.welnora.expansion.downloader.APKDownloaderService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the AIR host, which can't be had here, under Robolectric (see the README). */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

	@Test
	public void start() throws Exception {
		// The obb and args system properties are comma lists; the -1 limit keeps trailing empty
		// arguments such as the last "".
		File[] obbs = Arrays.stream(System.getProperty("obb").split(",")).map(File::new).toArray(File[]::new);
		APKDownloaderActivity activity = call(10000, System.getProperty("args").split(",", -1), obbs);
		ShadowLog.getLogsForTag("FREContext").forEach(event -> System.out.println("event: " + event.msg));
		System.out.println("screen: " + screen(activity));
		// Lists each file left under the emulated storage, including extracted ones.
		Files.walk(Environment.getExternalStorageDirectory().toPath()).filter(Files::isRegularFile)
				.forEach(file -> System.out.println("file: " + file));
	}

	/** Delivers the obb files as Google Play would and calls the function with args. */
	static APKDownloaderActivity call(long millis, String[] args, File... obbs) throws Exception {
		Activity app = Robolectric.setupActivity(Activity.class);
		// Needed before createContext, since the stub's getResourceId and getActivity read this
		// field.
		FREContext.activity = app;
		File obbFolder = new File(Helpers.getSaveFilePath(app));
		obbFolder.mkdirs();
		for (File obb : obbs)
			Files.copy(obb.toPath(), new File(obbFolder, obb.getName()).toPath());
		FREContext context = new APKExpansionFilesExtension().createContext("");
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = FREObject.newObject(args[i]);
		context.getFunctions().get("APKExpansionFiles").call(context, objects);
		// The function is expected to start APKDownloaderActivity; its intent is taken from the
		// host and built with setup, which runs onCreate.
		APKDownloaderActivity activity = Robolectric.buildActivity(APKDownloaderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		play(activity, millis);
		return activity;
	}

	static String screen(Activity activity) {
		return shadowOf(activity.getWindow().getDecorView()).innerText();
	}

	/** Starts the services asked for and runs the main looper until the activity finishes or millis pass. */
	static void play(Activity activity, long millis) throws InterruptedException {
		// Each pass starts any services asked for, then runs posted main-thread work, such as
		// messenger replies, before sleeping 10 ms so worker threads can progress.
		for (long end = System.currentTimeMillis() + millis; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; )
				Robolectric.buildService(APKDownloaderService.class, service).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle delivers what was posted after the last pass.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
