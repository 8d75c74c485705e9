/*
 * Tests the crash handler against a local CrashServer. Pending .dmp files are zipped,
 * Base64-encoded and posted together with game and device fields, then renamed to .bak when the
 * post succeeds or left in place when it fails. An uncaught exception shows an error dialog, posts
 * its stack trace, writes a log under external storage and kills the process.
 */
package com.ek.lib.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.Tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.CrashServer;

@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private CrashServer server;
	private File dumps;

	@Before
	public void start() throws IOException {
		server = new CrashServer();
		// These handler fields are static, so each test overwrites whatever the previous test left
		// in them.
		UncaughtExceptionHandler.m_bugUrl = server.url() + "/error/push";
		dumps = temp.newFolder("dumps");
		UncaughtExceptionHandler.m_logPosition = dumps.getPath();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Launching AppActivity installs the handler and gives it a context, which the crash test
		// relies on.
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void pendingDumpsAreUploadedZippedAndKeptOnlyAsBak() throws Exception {
		write("a.dmp", "first dump");
		write("b.dmp", "second dump");
		// This file does not end in .dmp, so it must be neither posted nor renamed.
		write("notes.txt", "not a dump");

		Tool.autoSendLog();
		finishTasks();

		// One post is expected per dump file.
		assertEquals(2, server.posts.size());
		Set<String> zipped = new HashSet<>();
		for (Map<String, String> post : server.posts) {
			assertEquals("1001", post.get("gid"));
			assertEquals("1", post.get("geid"));
			// The version field joins the version name and code, here "1.0.0" and 1, into "1.0.0
			// (1)".
			assertEquals("1.0.0 (1)", post.get("version_name"));
			assertTrue(post.get("device_info").contains("Package:com.ekuns.palspoker  Version:1.0.0 (1)"));
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
					Base64.decode(post.get("error_info"), Base64.DEFAULT)));
			// Each error_info decodes to a zip with a single entry named after its dump file.
			zipped.add(zip.getNextEntry().getName() + ": " + new String(zip.readAllBytes()));
		}
		assertEquals(new HashSet<>(Arrays.asList("a.dmp: first dump", "b.dmp: second dump")), zipped);
		// live_crash.zip stays in the dump folder after the sends.
		assertEquals(new HashSet<>(Arrays.asList("a.dmp.bak", "b.dmp.bak", "notes.txt", "live_crash.zip")),
				new HashSet<>(Arrays.asList(dumps.list())));
		// The .bak file keeps the dump's original bytes.
		assertEquals("first dump", new String(Files.readAllBytes(new File(dumps, "a.dmp.bak").toPath())));
	}

	@Test
	public void failedUploadLeavesTheDumpInPlace() throws Exception {
		// The server has no handler at this path, so the post fails and the dump must stay as it
		// was.
		UncaughtExceptionHandler.m_bugUrl = server.url() + "/missing";
		write("a.dmp", "dump");

		Tool.autoSendLog();
		finishTasks();

		assertEquals(new HashSet<>(Arrays.asList("a.dmp", "live_crash.zip")),
				new HashSet<>(Arrays.asList(dumps.list())));
	}

	@Test
	public void uncaughtExceptionIsReportedThenTheProcessEnds() throws Exception {
		// The handler is called directly instead of throwing, so the test thread keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));

		// The dialog is already present before finishTasks runs the upload.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		finishTasks();

		assertEquals(1, server.posts.size());
		assertEquals("1001", server.posts.get(0).get("gid"));
		assertTrue(server.posts.get(0).get("device_info").contains("java.lang.IllegalStateException: boom"));
		File log = new File(Environment.getExternalStorageDirectory(), "data/com.ekuns.palspoker/debug/live_crash.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("java.lang.IllegalStateException: boom"));
		// The dialog is dismissed and the process killed only after the report is sent.
		assertFalse(dialog.isShowing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void write(String name, String content) throws IOException {
		Files.write(new File(dumps, name).toPath(), content.getBytes());
	}

	/** Waits for the send tasks queued so far, then runs what they hand back to the main thread. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown fires
		// only after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 30-second cap makes a hung upload fail the test instead of blocking it.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
