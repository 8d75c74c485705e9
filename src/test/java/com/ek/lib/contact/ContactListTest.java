package com.ek.lib.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ContactsProvider;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

	private final ContactList contacts = ContactList.getInstance();
	/**
	 * Shadow of the activity launched before each test. It records activities started for a result
	 * and can deliver their results back.
	 */
	private ShadowActivity activity;

	@Before
	public void launch() {
		activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
		// Cleared after launch so that only calls caused by the test itself are compared.
		Engine.calls.clear();
	}

	@Test
	public void phoneContactsAreLoadedForTheEngine() {
		// Registers the provider under the contacts authority, so the query on Phone.CONTENT_URI
		// reaches these rows.
		ContactsProvider phone = ContactsProvider.install();
		phone.addPhone("Ann", "+15550100");
		phone.addPhone("Bob", "5550101");

		contacts.getContactListFromPhone();

		// One didLoadContactFinish is expected for the whole load, not one per row.
		assertEquals(Collections.singletonList("didLoadContactFinish()"), Engine.calls);
		// The rows keep the provider's order, so index 0 is Ann and index 1 is Bob.
		assertEquals(2, contacts.getCount());
		assertEquals("Ann", contacts.getContactItem(0).getName());
		assertEquals("+15550100", contacts.getContactItem(0).getNumber());
		assertEquals("Bob", contacts.getContactItem(1).getName());
		assertEquals("5550101", contacts.getContactItem(1).getNumber());
	}

	@Test
	public void pickerIsStartedForRequestCodeOne() {
		contacts.getContactList();

		IntentForResult picker = activity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals(1, picker.requestCode);
	}

	@Test
	public void smsComposerResultReachesTheEngineThroughAppActivity() {
		contacts.doSendSmsToPhone("+15550100", "hello");

		IntentForResult composer = activity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SENDTO, composer.intent.getAction());
		assertEquals("smsto:+15550100", composer.intent.getDataString());
		assertEquals("hello", composer.intent.getStringExtra("sms_body"));
		// Request code 2 separates the composer's result from the picker's code 1 when both come
		// back through onActivityResult.
		assertEquals(2, composer.requestCode);

		// Each result goes through AppActivity.onActivityResult to ContactList.
		activity.receiveResult(composer.intent, Activity.RESULT_OK, null);
		activity.receiveResult(composer.intent, Activity.RESULT_CANCELED, null);
		// RESULT_OK gives success and RESULT_CANCELED gives fail. RESULT_FIRST_USER gives no call,
		// since the expected list has only two entries.
		activity.receiveResult(composer.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals(Arrays.asList("didSendSmsSuccess()", "didSendSmsFail()"), Engine.calls);
	}

	@Test
	public void invalidNumberOpensNoComposer() {
		contacts.doSendSmsToPhone("not a number", "hello");

		// A number that does not parse starts no activity, so the shadow has nothing queued.
		assertNull(activity.getNextStartedActivityForResult());
	}
}
