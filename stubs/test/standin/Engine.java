// Stand-in for the engine's C++ side of the native methods: Robolectric shadows that record each call and its
// arguments in calls, in the order they came.
package standin;

import com.ek.GamePlugin;
import com.ek.lib.contact.ContactList;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine {

	public static final List<String> calls = new ArrayList<>();

	@Implements(GamePlugin.class)
	public static class GamePluginSide {
		@Implementation
		protected static void didSoftKeyBoardVisibleFinish(boolean isVisible, int y) {
			// Records only, where the native method would run the engine's C++.
			calls.add("didSoftKeyBoardVisibleFinish(" + isVisible + ", " + y + ")");
		}
	}

	@Implements(ContactList.class)
	public static class ContactListSide {
		@Implementation
		protected static void didLoadContactFinish() {
			calls.add("didLoadContactFinish()");
		}

		@Implementation
		protected static void didSendSmsSuccess() {
			calls.add("didSendSmsSuccess()");
		}

		@Implementation
		protected static void didSendSmsFail() {
			calls.add("didSendSmsFail()");
		}
	}
}
