// Stand-in for the AppCoins SDK's utility class (billing is not rebuilt here): no wallet is installed, so nothing
// is bound or unbound, and the proof-of-attention and purchase events go nowhere.
package com.appcoins;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;

import com.appcoins.sdk.billing.helpers.WalletUtils;

public class util {
    public static String getBillingServicePackageProxy() {
        return "com.appcoins.wallet";
    }

    public static void startPOA(Application application, Context context) {
    }

    public static void addEventPurchaseIntent(String packageName, String sku) {
    }

    public static void unbindServiceProxyWallet(Context context, ServiceConnection connection) {
        if (WalletUtils.hasWalletInstalled()) {
            context.unbindService(connection);
        }
    }
}
