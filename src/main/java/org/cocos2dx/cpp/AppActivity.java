/*
 * The game's Android activity. On creation it hands itself to GamePlugin and to a crash handler,
 * which it then installs as the default for every thread; each activity result it gets is passed
 * on to ContactList.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.ek.GamePlugin;
import com.ek.lib.contact.ContactList;
import com.ek.lib.crash.UncaughtExceptionHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	private static UncaughtExceptionHandler s_crashHandler = new UncaughtExceptionHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GamePlugin.setContext(this);
		// The handler gets its context before it is installed, so it has one for any crash
		// reported later.
		s_crashHandler.setContext(this);
		Thread.setDefaultUncaughtExceptionHandler(s_crashHandler);
	}

	public static void autoSendLog() {
		s_crashHandler.autoSendLog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded whatever its request code.
		ContactList.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
