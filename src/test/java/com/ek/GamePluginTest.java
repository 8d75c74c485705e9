/*
 * Checks under Robolectric that the soft-keyboard listener reports to the engine only when
 * visibility actually changes. It does this by resizing the default display and forcing layout
 * passes on the decor view, and reads the native callbacks recorded in Engine.calls.
 */
package com.ek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GamePluginTest {

	@Test
	public void keyboardOpeningAndClosingReachTheEngineOncePerChange() {
		View decorView = Robolectric.buildActivity(AppActivity.class).setup().get().getWindow().getDecorView();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int height = decorView.getHeight();
		// Cleared after launch, so calls made while the activity started are not counted.
		Engine.calls.clear();
		GamePlugin.getInstance().addOnSoftKeyBoardVisibleListener();

		// A 10% shrink is too small: the expected list shows it produces no call.
		display.setHeight(height * 9 / 10);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		display.setHeight(height / 2);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		// A second layout pass at the same half height must add nothing, which is what "once per
		// change" checks.
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		// Restoring the full height produces the single "false, 0" report.
		display.setHeight(height);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();

		assertEquals(Arrays.asList("didSoftKeyBoardVisibleFinish(true, 667)", "didSoftKeyBoardVisibleFinish(false, 0)"),
				Engine.calls);
	}
}
