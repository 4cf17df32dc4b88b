// Stand-in for the AppCoins SDK's wallet helper (billing is not rebuilt here): no wallet app is installed.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {
    public static void setContext(Context appContext) {
    }

    public static boolean hasWalletInstalled() {
        return false;
    }
}
