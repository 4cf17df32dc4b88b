// Stand-in for the support library's Fragment, built on the framework android.app.Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {

    /** Lifecycle hook the app overrides; does nothing here. */
    public void p() {
    }
}
