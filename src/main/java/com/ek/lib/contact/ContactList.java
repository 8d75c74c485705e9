/*
 * Bridges phone contacts and SMS sending between Android and native game code through a lazily
 * created singleton. getContactListFromPhone reads every phone entry from the contacts provider
 * into an in-memory list and then notifies native code, which reads the list back through getCount
 * and getContactItem. doSendSmsToPhone opens the SMS composer for a result, and onActivityResult
 * turns that result into a native success or failure callback.
 */
package com.ek.lib.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ContactList {

	private static ContactList s_instance = null;
	public static ContactList getInstance()
	{
		if(s_instance == null){
			s_instance = new ContactList();
			
		}
		return s_instance;
	}
	
	/**
	 * Protected, so outside code goes through getInstance while subclasses can still construct it.
	 */
	protected ContactList(){
		
	}
	/**
	 * Fetch phone contacts list through system Intent.
	 */
	public void getContactList() {

		Intent intentContact = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Uses the PHONENUMBER request code, which onActivityResult does not handle, so this path
		// is followed by no native callback.
		Cocos2dxActivity.getActivity().startActivityForResult(intentContact, PHONENUMBER); 
	}
	
	/**
	 * Another way to retrieve phone contacts list is through 
	 * ContentProvider andCursor of Activity. 
	 */
	public void getContactListFromPhone() {
		// Replaced on each call, so earlier results are dropped. Until the first call the list is
		// null, so getCount and getContactItem require this method to have run.
		contactInfoList = new ArrayList<ContactInfo>();

		ContentResolver cr = Cocos2dxActivity.getContext().getContentResolver();
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
				null);
		// Adds one ContactInfo per phone row, so a contact with two numbers appears twice.
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			ContactInfo contactInfo = new ContactInfo(name, number);
			contactInfoList.add(contactInfo);
		}
		cursor.close();
		didLoadContactFinish();
	}
	
	/**
	 *  Opens the SMS composer with the given message for a valid phone number
	 */
	public void doSendSmsToPhone(String number, String message) {
		// A number that fails the global-number check is dropped: no composer opens and neither
		// native callback fires.
		if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			i.putExtra("sms_body", message);

			Cocos2dxActivity.getActivity().startActivityForResult(i, PHONESENDSMS);
		}
	}
	
	public void sendSmsToPhone()
	{
	}

	/**
	 * To get the content of the call back
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result fires no native callback at all.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			
		}
		else{
			switch (requestCode) {

			case PHONESENDSMS:
				// For the SMS request, any result other than cancelled or OK is reported as a
				// failure.
				if(resultCode == Activity.RESULT_OK)
				{
					didSendSmsSuccess();
				}
				else{
					didSendSmsFail();
				}
				break;

					
			}
		}
	}
	
	public static final int NONE = 0;
	public static final int PHONENUMBER = 1;
	public static final int PHONESENDSMS = 2;

    static public native void didLoadContactFinish();
    static public native void didSendSmsSuccess();
    static public native void didSendSmsFail();
    
    
	static public class ContactInfo{
		private String name;
		private String number;

		public ContactInfo(String name, String number) {
			this.name = name;
			this.number = number;
		}

		public String getName() {
			return name;
		}

		public String getNumber() {
			return number;
		}

	}

	private List<ContactInfo> contactInfoList ;
	public int getCount() {
		
		return contactInfoList.size();
	}


	public ContactInfo getContactItem(int position) {

		// Throws IndexOutOfBoundsException for positions outside 0 to getCount() - 1.
		return contactInfoList.get(position);
	}
}
