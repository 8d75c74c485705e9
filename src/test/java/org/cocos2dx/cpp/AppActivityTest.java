/*
 * Launches AppActivity under Robolectric and checks what its creation leaves behind. That is the
 * engine's static activity, an UncaughtExceptionHandler as the default, and GamePlugin's version
 * and game identity values.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ek.GamePlugin;
import com.ek.lib.crash.UncaughtExceptionHandler;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startGivesTheEngineTheActivityVersionAndGameIdentity() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		// Cocos2dxActivity.onCreate stores the activity, and AppActivity reaches it through
		// super.onCreate.
		assertSame(activity, Cocos2dxActivity.getActivity());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
		GamePlugin plugin = GamePlugin.getInstance();
		assertEquals("1.0.0", plugin.getVersionName());
		assertEquals(1, plugin.getVersionCode());
		assertEquals("1001", plugin.getGameID());
		assertEquals("1", plugin.getGameEdition());
	}
}
