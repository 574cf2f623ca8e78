/*
 * Opens the Facebook share dialog for a link post. Its title, link and description come from the
 * default shared preferences, each falling back to a string resource, and its image is the logo
 * under the session platform.
 */
package com.brirotec.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.brirotec.mpay.R;

import th.co.zaltefen.mpay.SessionManager;

public class FacebookShare {
    /**
     * Built once when the class initializes, so it uses whatever platform value SessionManager
     * holds at that moment.
     */
    private static final String logoUrl = SessionManager.getInstance().getPlatform()+"/logo.png";

    public static void share(Activity self) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        String desc1 = prefs.getString("th.co.zaltefen.mpay.pref_facebook_desc1", self.getString(R.string.facebook_share_default_name));
        // The stored or default value is parsed as the share link's Uri.
        String desc2 = prefs.getString("th.co.zaltefen.mpay.pref_facebook_desc2", self.getString(R.string.facebook_share_default_link));
        String desc3 = prefs.getString("th.co.zaltefen.mpay.pref_facebook_desc3", self.getString(R.string.facebook_share_default_description));

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(desc1)
                .setContentUrl(Uri.parse(desc2))
                .setContentDescription(desc3)
                .setImageUrl(Uri.parse(logoUrl))
                .build();

        ShareDialog.show(self, content);
    }
}
