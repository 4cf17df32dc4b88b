// Stand-in for the support library's AppCompatActivity (under its shortened name),
// built on the framework Activity and FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;

public class d extends Activity {

    public Manager e() { // getSupportFragmentManager()
        return new Manager(getFragmentManager());
    }

    /** Stand-in for FragmentManager. */
    public static class Manager {
        private final FragmentManager manager;

        Manager(FragmentManager manager) { this.manager = manager; }
        public Transaction a() { return new Transaction(manager.beginTransaction()); } // beginTransaction()
    }

    /** Stand-in for FragmentTransaction. */
    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) { this.transaction = transaction; }

        public Transaction a(int containerId, Fragment fragment) { // replace(containerId, fragment)
            transaction.replace(containerId, fragment);
            return this;
        }

        public int a() { return transaction.commit(); } // commit()
    }
}
