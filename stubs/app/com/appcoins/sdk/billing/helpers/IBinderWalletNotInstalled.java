// Stand-in for the AppCoins SDK's binder handed to the app when no wallet is installed (billing is not rebuilt here).
package com.appcoins.sdk.billing.helpers;

import android.os.Binder;

public class IBinderWalletNotInstalled extends Binder {
}
