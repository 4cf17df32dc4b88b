/*
 * Decides pro and ad status from flags kept in the shared preferences under keys that are MD5 hex
 * digests of short labels. The constructor compares a stored "token" with a digest and, on a
 * match, sets a static flag that lasts for the process and covers every instance. isPro returns
 * true if either the stored pro flag or that static flag is set. Ads are on unless disableAds has
 * stored false.
 */
package com.melverix.DLNAControl.util;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProLicense {
    /**
     * This is static, so once any instance sets it, every later isPro call in the process sees it.
     */
    private static Boolean proUnlocked = false;
    private Context context;

    public Boolean isPro() {
        Boolean pro;
        String key = this.md5("pro");
        if (PreferenceHelper.getInstance(this.context).getBoolean(key, false)) {
            pro = true;
        }
        else {
            pro = ProLicense.proUnlocked;
        }

        return pro;
    }

    public boolean isAdsEnabled() {
        boolean enabled = true;
        String key = this.md5("ads");
        if (!PreferenceHelper.getInstance(this.context).getBoolean(key, true)) {
            enabled = false;
        }

        return enabled;
    }

    public void disableAds() {
        String key = this.md5("ads");
        PreferenceHelper.getInstance(this.context).putBoolean(key, false);
    }

    public ProLicense(Context context) {
        super();
        this.context = context;
        // isPro is called first, so the token is compared only when the stored pro flag is unset.
        // The context field is assigned above this line because both lookups need it.
        if ((!this.isPro().booleanValue()) && (this.md5("wifimouseypro").equals(PreferenceHelper.getInstance(this.context).getString("token", "")))) {
            ProLicense.proUnlocked = true;
        }
    }

    public String md5(String input) {
        String hash;
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
            // Signum 1 makes BigInteger treat the digest as unsigned, but toString(16) drops
            // leading zero digits. For example, a digest whose first byte is 0x0A prints as 31 hex
            // digits.
            hash = new BigInteger(1, digest).toString(16);
            // pad with leading zeros to 32 hex digits
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
        }
        catch (NoSuchAlgorithmException e) {
            // On this path the method returns null, and callers pass that null on as the
            // preference key.
            hash = null;
        }

        return hash;
    }
}
