/*
 * Holds app-wide shared state that activities reach through the Application object: the selected
 * and root devices, the media controller, lists of content nodes and files, an index, and a server
 * flag. Before calling super.onCreate it hands the application context to the wallet SDK and
 * starts its POA flow, and only then creates the two lists, so the list setters and getters must
 * not run before onCreate. The setters copy entries into the app-owned lists, while the getters
 * return those same lists, so a caller that changes a returned list changes the shared state.
 */
package com.melverix.DLNAControl.globalapplication;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.ContentNode;

public class rmapplication extends Application {
    public rmapplication() {
        this.searchKey = "";
        this.pendingRefresh = false;
        this.serverEnabled = true;
    }

    /**
     * The list is cleared first, so it ends up holding only the new files. Passing in the list
     * returned by getSelectedFiles clears it before the loop runs and leaves it empty.
     */
    public void setSelectedFiles(List<File> files) {
        this.selectedFiles.clear();
        for (File file : files) {
            this.selectedFiles.add(file);
        }

    }

    public List<File> getSelectedFiles() {
        return this.selectedFiles;
    }

    /**
     * The value is kept as given with no range check, even if it is negative or past the end of
     * either list.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setContentNodes(List<ContentNode> nodes) {
        this.contentNodes.clear();
        for (ContentNode node : nodes) {
            this.contentNodes.add(node);
        }

    }

    public List<ContentNode> getContentNodes() {
        return this.contentNodes;
    }

    public void setSelectedDevice(Device device) {
        this.selectedDevice = device;
    }

    public Device getSelectedDevice() {
        return this.selectedDevice;
    }

    public void setServerEnabled(boolean enabled) {
        this.serverEnabled = enabled;
    }

    public boolean isServerEnabled() {
        return this.serverEnabled;
    }

    private Device rootDevice;
    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
    }

    public MediaController getMediaController() {
        return this.mediaController;
    }

    private MediaController mediaController;
    private String searchKey;
    public void setRootDevice(Device device) {
        this.rootDevice = device;
    }

    public Device getRootDevice() {
        return this.rootDevice;
    }

    private List<ContentNode> contentNodes;
    private int currentIndex;
    private boolean pendingRefresh;
    private List<File> selectedFiles;
    private Device selectedDevice;
    private boolean serverEnabled;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        // The SDK context and POA launch run before super.onCreate and before either list exists.
        setApplicationContextSDK();
        launchPOA();
        super.onCreate();
        this.contentNodes = new ArrayList<>();
        this.selectedFiles = new ArrayList<>();
        Log.i("WiFi Mouse application ", "started");
    }

    public void launchPOA() {
        util.startPOA(this, getApplicationContext());
    }

    /*
	 * prepares SDK with the context of the application
	 */
    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
