/*
 * Runs the extension end to end under Robolectric through AirHost. Each test builds real zip files
 * as the main and patch OBBs, calls the function with string arguments, then checks the extracted
 * files, the visible text and the COMPLETE event that the FREContext stub writes to the log.
 * Expected events and folders are rebuilt here in the same string forms the activity uses, so a
 * change to those forms must be made in both places.
 */
package com.lordeNia.apkExpansionFiles;

import static com.welnora.expansion.downloader.APKDownloaderActivity.getResourceId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welnora.expansion.downloader.APKDownloaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionFilesTest {
	/**
	 * The 1 and 2 in these names sit where the version codes go, matching the "1" and "2" among
	 * the arguments.
	 */
	static final String PACKAGE = "com.lordeNia.apkExpansionFiles", MAIN = "main.1." + PACKAGE + ".obb", DATA = "/Android/data/",
			PATCH = "patch.2." + PACKAGE + ".obb";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Each entry's content is its own name, so sizes differ whenever names differ.
	 */
	File zip(String name, String... entries) throws Exception {
		File file = temp.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
			}
		}
		return file;
	}

	/**
	 * Passing main.length() lets the delivered file pass the size check; an empty patchSize is
	 * used when no patch is given.
	 */
	static String[] args(File main, String mainUnzip, String outputFolder, String patchSize, String patchUnzip) {
		return new String[] {"key", "false", "1", "" + main.length(), mainUnzip, outputFolder, "2", patchSize, patchUnzip, ""};
	}

	/**
	 * Empty when no event was dispatched; several events are joined by newlines.
	 */
	static String events() {
		return ShadowLog.getLogsForTag("FREContext").stream().map(event -> event.msg).collect(Collectors.joining("\n"));
	}

	/**
	 * Mirrors the activity's complete, as the stub logs code, a space, then level.
	 */
	static String complete(String outputDirMain, String outputDirPatch) {
		return "COMPLETE getExternalStorageDirectory=" + Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "&outputDirMain=" + outputDirMain + "&outputDirPatch=" + outputDirPatch + "&packageName=" + PACKAGE;
	}

	static String obb(String outputFolder) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + outputFolder + PACKAGE + "/files/obb/";
	}

	@Test
	public void extractsTheMainFileIntoAndroidData() throws Exception {
		// "../outside" points outside the target folder, and the test checks that it is not
		// written there.
		File main = zip(MAIN, "dir/a", "../outside");
		APKDownloaderActivity activity = AirHost.call(10000, args(main, "true", "", "", "false"), main);
		String out = obb(DATA) + "main/";
		assertTrue(new File(out + "dir/a").exists());
		assertFalse(new File(out + "../outside").exists());
		// Startsbegins with is used because the screen holds more text after this line.
		assertTrue(AirHost.screen(activity).startsWith("Unzip in progress (2)"));
		assertEquals(complete(out, ""), events());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void extractsMainAndPatchIntoTheOutputFolder() throws Exception {
		File main = zip(MAIN, "a"), patch = zip(PATCH, "b");
		AirHost.call(10000, args(main, "true", "/custom/", "" + patch.length(), "true"), main, patch);
		String out = obb("/custom/");
		assertTrue(new File(out + "main/a").exists() && new File(out + "patch/b").exists());
		assertEquals(complete(out + "main/", out + "patch/"), events());
	}

	@Test
	public void aFileOfAnotherSizeIsDownloadedButTheLicenceIsRefused() throws Exception {
		// The size passed belongs to another file, so the delivered main file fails the check and
		// the stub service refuses the licence; no COMPLETE event may follow.
		APKDownloaderActivity activity = AirHost.call(500, args(zip("other", "longer"), "true", "", "", "false"), zip(MAIN, "a"));
		assertTrue(AirHost.screen(activity).startsWith("Download failed"));
		assertEquals("", events());
	}

	@Test
	public void filesNotToExtractCompleteAtOnce() throws Exception {
		File main = zip(MAIN, "a"), patch = zip(PATCH, "b");
		// Neither file is extracted, so the main step chains straight to the patch step, which
		// reports two empty folders and creates no obb folder.
		AirHost.call(10000, args(main, "false", "", "" + patch.length(), "false"), main, patch);
		assertEquals(complete("", ""), events());
		assertFalse(new File(obb(DATA)).exists());
	}

	@Test
	public void aBrokenFileBringsTheRetryScreen() throws Exception {
		File main = zip(MAIN, "a");
		byte[] whole = Files.readAllBytes(main.toPath());
		// Keeping only the first 32 bytes breaks the zip while the length still matches the size
		// argument.
		Files.write(main.toPath(), Arrays.copyOf(whole, 32));
		APKDownloaderActivity activity = AirHost.call(1000, args(main, "true", "", "", "false"), main);
		assertTrue(AirHost.screen(activity).startsWith("An error occurred"));
		assertFalse(new File(obb(DATA) + "main/").exists());

		// Under Robolectric the close click ends in NoSuchMethodError, after the EXIT event and a
		// relaunch alarm for the same intent.
		assertThrows(NoSuchMethodError.class, () -> activity.findViewById(getResourceId("id.unzipCloseButton")).performClick());
		assertEquals("EXIT APPLICATION KILLED", events());
		PendingIntent relaunch = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
		assertTrue(activity.getIntent().filterEquals(shadowOf(relaunch).getSavedIntent()));

		// Restores the whole file in the delivered folder, not the temp copy, so that the retry
		// finds it intact.
		Files.write(new File(Helpers.getSaveFilePath(activity), MAIN).toPath(), whole);
		activity.findViewById(getResourceId("id.unzipRetryButton")).performClick();
		AirHost.play(activity, 10000);
		// endsWith is used because the EXIT event comes first.
		assertTrue(events().endsWith(complete(obb(DATA) + "main/", "")));
	}
}
