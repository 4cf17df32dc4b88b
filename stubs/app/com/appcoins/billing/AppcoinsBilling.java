// Stand-in for the AppCoins billing service interface (billing is not rebuilt here): the calls the app makes on it.
package com.appcoins.billing;

import android.os.Bundle;

public interface AppcoinsBilling {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
