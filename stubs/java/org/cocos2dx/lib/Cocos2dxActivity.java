// Stand-in for the cocos2d-x engine's Java library, which no registry serves: only the running activity,
// as getActivity() and getContext() give it to the game's Java classes. The engine itself is not here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;

	public static Activity getActivity() {
		return sContext;
	}

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only stores the activity, unlike cocos2d-x, which also starts its GL view.
		sContext = this;
	}
}
