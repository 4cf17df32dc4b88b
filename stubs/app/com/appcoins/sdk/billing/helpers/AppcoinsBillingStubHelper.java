// Stand-in for the AppCoins SDK's billing helper (billing is not rebuilt here). No wallet is installed, so it
// answers unpaid: nothing is owned and a buy intent is refused, unless a test's own call to setOwned says otherwise.
package com.appcoins.sdk.billing.helpers;

import android.os.Bundle;
import android.os.IBinder;

import com.appcoins.billing.AppcoinsBilling;

import java.util.ArrayList;
import java.util.Arrays;

public class AppcoinsBillingStubHelper implements AppcoinsBilling {
    private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_ALREADY_OWNED = 7;
    private static volatile ArrayList<String> owned = new ArrayList<>();

    /** For tests only: the products the stand-in owns from now on. */
    public static void setOwned(String... skus) {
        owned = new ArrayList<>(Arrays.asList(skus));
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(owned), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String sku : skus) {
            data.add("{\"productId\":\"" + sku + "\"}");
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public static class Stub {
        public static AppcoinsBilling asInterface(IBinder binder) {
            return new AppcoinsBillingStubHelper();
        }
    }
}
