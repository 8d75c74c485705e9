package com.ek.lib.crash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.Tool;
import com.ek.GamePlugin;
import com.ek.lib.contact.ContactList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ContactsProvider;
import standin.CrashServer;
import standin.Engine;

/**
 * The start, left out of the plain test run: Robolectric launches AppActivity as Android does, then this does the
 * engine's part, calling each JNI entry once as the C++ code would, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void start() throws Exception {
		// Storage is marked mounted before launch, as UncaughtExceptionHandlerTest also does; that
		// test reads its crash log back from the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Started with an ACTION_MAIN intent, as a launcher would start it. setup takes the
		// activity through creation to resumed.
		AppActivity app = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowActivity activity = shadowOf(app);

		// Fetched after launch, because AppActivity.onCreate has already handed GamePlugin its
		// context by then.
		GamePlugin plugin = GamePlugin.getInstance();
		System.out.println("getVersionName() = " + plugin.getVersionName());
		System.out.println("getVersionCode() = " + plugin.getVersionCode());
		System.out.println("getGameID() = " + plugin.getGameID());
		System.out.println("getGameEdition() = " + plugin.getGameEdition());

		plugin.addOnSoftKeyBoardVisibleListener();
		View decorView = app.getWindow().getDecorView();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int height = decorView.getHeight();
		System.out.println("keyboard opens: visible height " + height + " -> " + height / 2);
		// Halving the visible height stands in for a keyboard covering the lower half of the
		// screen.
		display.setHeight(height / 2);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		printEngineCalls();
		System.out.println("keyboard closes: visible height " + height / 2 + " -> " + height);
		display.setHeight(height);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		printEngineCalls();

		// The provider is installed before the load so that the query finds these two rows.
		ContactsProvider phone = ContactsProvider.install();
		phone.addPhone("Ann", "+15550100");
		phone.addPhone("Bob", "5550101");
		ContactList contacts = ContactList.getInstance();
		System.out.println("getContactListFromPhone() with two phone rows");
		contacts.getContactListFromPhone();
		printEngineCalls();
		System.out.println("getCount() = " + contacts.getCount());
		for (int i = 0; i < contacts.getCount(); i++) {
			ContactList.ContactInfo item = contacts.getContactItem(i);
			System.out.println("getContactItem(" + i + ") = " + item.getName() + ", " + item.getNumber());
		}

		contacts.getContactList();
		// The record is read right after each start, so each printed intent belongs to the call
		// just made.
		IntentForResult picker = activity.getNextStartedActivityForResult();
		System.out.println("getContactList() started " + picker.intent.getAction() + ", request code " + picker.requestCode);
		contacts.doSendSmsToPhone("+15550100", "Join my table");
		IntentForResult composer = activity.getNextStartedActivityForResult();
		System.out.println("doSendSmsToPhone() started " + composer.intent.getAction() + " "
				+ composer.intent.getDataString() + " sms_body="
				+ composer.intent.getStringExtra("sms_body") + ", request code " + composer.requestCode);
		System.out.println("the SMS composer answers RESULT_OK");
		// The result travels through AppActivity.onActivityResult to ContactList. ContactListTest
		// expects didSendSmsSuccess for RESULT_OK.
		activity.receiveResult(composer.intent, Activity.RESULT_OK, null);
		printEngineCalls();

		// The server listens on the loopback address at a free port.
		CrashServer server = new CrashServer();
		// The handler's static upload address and dump folder are pointed at this run's server and
		// temporary folder before any send.
		UncaughtExceptionHandler.m_bugUrl = server.url() + "/error/push";
		File dumps = temp.newFolder("dumps");
		UncaughtExceptionHandler.m_logPosition = dumps.getPath();
		// Two .dmp files are queued. UncaughtExceptionHandlerTest expects each one to become a
		// .bak file once its post succeeds.
		Files.write(new File(dumps, "1.dmp").toPath(), "first dump".getBytes());
		Files.write(new File(dumps, "2.dmp").toPath(), "second dump".getBytes());
		System.out.println("dumps before Tool.autoSendLog(): " + Arrays.toString(dumps.list()));
		Tool.autoSendLog();
		// Waits for the queued uploads and their main-thread follow-ups, so every post has arrived
		// before the loop below.
		UncaughtExceptionHandlerTest.finishTasks();
		for (Map<String, String> post : server.posts) {
			System.out.println("crash server received: gid=" + post.get("gid") + " geid=" + post.get("geid")
					+ " version_name=" + post.get("version_name")
					+ " error_info=" + post.get("error_info").length() + " chars");
		}
		System.out.println("dumps after: " + Arrays.toString(dumps.list()));
		server.stop();
	}

	/**
	 * Prints and then clears the list, so each call shows up under exactly one step.
	 */
	private static void printEngineCalls() {
		for (String call : Engine.calls) {
			System.out.println("  engine <- " + call);
		}
		Engine.calls.clear();
	}
}
