/*
 * Launches the system picker for a phone contact and reads the picked row back from the result
 * Intent. pickContact starts the picker under a caller-chosen request code, and the Intent the
 * Activity gets back is meant for readContact. The phoneNumber field is separate state, set and
 * read only through its accessors.
 */
package com.brirotec.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactPicker {
    private Activity activity;
    private String phoneNumber;

    public static class ContactInfo {
        private String name;
        private int type;

        public String getName() {
            return name;
        }
    }

    public ContactPicker(Activity activity) {
        this.activity = activity;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Returns null when the Intent or its data Uri is null, or when the query gives no cursor or
     * no rows; a cursor that was opened is always closed.
     */
    public ContactInfo readContact(Intent data) {
        ContactInfo contactInfo = null;

        if (data == null || data.getData() == null) {
            return null;
        }

        Cursor c = null;
        try {
            c = activity.getContentResolver()
                    .query(data.getData(), new String[]{ContactsContract.CommonDataKinds
                                    .Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE},
                            null, null, null);

            if (c != null && c.moveToFirst()) {
                contactInfo = new ContactInfo();
                // Column 0 is the Phone.NUMBER projection, so getName() returns the picked phone
                // number, not a display name.
                contactInfo.name = c.getString(0);
                contactInfo.type = c.getInt(1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactInfo;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void pickContact(int requestCode) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        // Limiting the picker to the phone content type makes it return a phone data row, which
        // readContact can query for NUMBER and TYPE.
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        activity.startActivityForResult(pickContactIntent, requestCode);
    }
}
