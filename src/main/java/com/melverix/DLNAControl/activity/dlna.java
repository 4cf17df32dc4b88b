/*
 * Runs the main screen of a UPnP/DLNA control point: it discovers media servers on the local
 * network, lists them, and opens a browser fragment for the chosen one. A cybergarage
 * MediaController reports device changes on its own threads; these become Handler messages that
 * the main thread applies to the RecyclerView adapter. The device starts its own MediaServer named
 * "My Phone" on a background thread, and the adapter treats a row with that name as the local file
 * browser instead of a remote server. A drawer menu offers sharing, feedback and in-app purchase
 * of ad removal through an AppCoins billing service bound in onCreate.
 */
package com.melverix.DLNAControl.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.appcoins.sdk.billing.helpers.IBinderWalletNotInstalled;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.squareup.picasso.Picasso;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.filebrowser.FileBrowserFragment;
import com.melverix.DLNAControl.filebrowser.MediaServerFragment;
import com.melverix.DLNAControl.globalapplication.rmapplication;
import com.melverix.DLNAControl.util.DimenUtil;
import com.melverix.DLNAControl.util.PreferenceHelper;
import com.melverix.DLNAControl.util.ProLicense;
import com.melverix.DLNAControl.util.messageService;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.directory.file.FileDirectory;
import org.cybergarage.upnp.std.av.server.object.format.DefaultFormat;
import org.cybergarage.util.HomeMediaUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class dlna extends AppCompatActivity implements OnClickListener
{

    /**
     * Main-thread Handler built by initHandler; the discovery callbacks and the refresh gesture
     * post their work here so adapter and view changes run on the UI thread.
     */
    private Handler handler;
    private RecyclerView serverList;
    private DeviceListAdapter adapter;
    private MediaServerFragment remoteFragment;
    private FileBrowserFragment localFragment;
    /**
     * Records which browser fragment is on screen, so that the back key forwards goBack to
     * localFragment when true and to remoteFragment when false.
     */
    private boolean isLocalServer;
    private SwipeRefreshLayout refreshLayout;
    private MediaController mediaController;
    private TextView titleText;
    private LinearLayout proLayout, shareLayout, feedbackLayout, removeAdsLayout, restoreLayout;
    private View playRenderView;
    private Button menuButton;
    private View themeLayout;
    private ImageView themeBlueView, themeGreenView, themeRedView, themeDarkView;


    /**
     * Static copy of the serviceConnection field so the static startWalletWhenNotInstalled can
     * deliver a binder to it; it is assigned in the field initializer, which runs when the
     * activity is constructed and so before onCreate binds.
     */
    private static volatile ServiceConnection sharedServiceConnection;
    private static Context appContext;
    /**
     * Returns the activity stored by the most recent onCreate, or null if no onCreate has run yet.
     */
    public  static Context getAppContext()
    {
        return appContext;
    }


    MediaServer mediaServer;
    private ServerStartThread serverStartThread;
    WifiManager.MulticastLock multicastLock;
    private AppcoinsBilling billingService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The keep-screen-on flag defaults to true when the preference was never saved.
        boolean keepscreen = PreferenceHelper.getInstance(this).getBoolean("keepscreen",true);
        if (keepscreen) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_material);
        appContext = this;

        // Switches StrictMode's thread policy to permitAll, so disk or network calls made on the
        // main thread are not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        themeLayout = findViewById(R.id.ll_theme);
        themeBlueView = (ImageView)findViewById(R.id.theme_blue);
        themeDarkView = (ImageView)findViewById(R.id.theme_dark);
        themeRedView = (ImageView)findViewById(R.id.theme_red);
        themeGreenView = (ImageView)findViewById(R.id.theme_green);
        // Each of the four theme swatches saves its theme key and reapplies at once, so the
        // background and the highlighted swatch change without recreating the activity.
        themeBlueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance(dlna.this).putString("theme","blue");
                applyTheme();
            }
        });

        themeDarkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance(dlna.this).putString("theme","dark");
                applyTheme();
            }
        });

        themeRedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance(dlna.this).putString("theme","red");
                applyTheme();
            }
        });

        themeGreenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance(dlna.this).putString("theme","green");
                applyTheme();
            }
        });

        rmapplication mydlnaapplication = (rmapplication) this.getApplication();
        // Wi-Fi drops multicast packets unless a MulticastLock is held, and UPnP discovery relies
        // on multicast; the lock is reference counted, so this single acquire is matched by the
        // single release in onDestroy.
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm != null){
            multicastLock = wm.createMulticastLock("acmedlna1");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }



        View headView = findViewById(R.id.rl_main_head);
        // On API 19 only, the header gets a top margin in raw pixels: 70, or 40 when DimenUtil
        // reports a screen height of 480 or less.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)headView.getLayoutParams();
            rlp.topMargin = 70;
            int height = (int)DimenUtil.getScreenHeight(this);
            if (height<=480){
                rlp.topMargin = 40;
            }
            headView.setLayoutParams(rlp);
        }

        proLayout = (LinearLayout)findViewById(R.id.ll_getpro);
        shareLayout = (LinearLayout)findViewById(R.id.ll_share);
        feedbackLayout = (LinearLayout)findViewById(R.id.ll_feedback);
        removeAdsLayout = (LinearLayout)findViewById(R.id.ll_removeads);
        restoreLayout = (LinearLayout)findViewById(R.id.ll_restore);
        menuButton = (Button)findViewById(R.id.bt_main_menu);

        menuButton.setOnClickListener(this);
        proLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        removeAdsLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh empties both the visible list and the controller's device list, then
        // posts message 2 after 100 ms; that message searches again and stops the spinner 1500 ms
        // later.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.clearDevices();
                mediaController.clearDevices();
                Message msg = handler.obtainMessage();
                msg.what=2;
                handler.sendMessageDelayed(msg,100);
            }
        });

        playRenderView = findViewById(R.id.bt_play_render);

        playRenderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the local renderer or the remote renderer screen depending on the
                // "isLocalServer" preference written when a row was last tapped; autoPlay false
                // opens the player without starting playback.
                boolean islocal = PreferenceHelper.getInstance(dlna.getAppContext()).getBoolean("isLocalServer",false);
                if (islocal) {
                    startActivity(new Intent(dlna.getAppContext(), LocalRenderActivity.class).putExtra("autoPlay",false));
                }
                else {
                    startActivity(new Intent(dlna.getAppContext(), MediaRenderActivity.class).putExtra("autoPlay",false));
                }
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        });

        titleText = (TextView)findViewById(R.id.tv_main_title);

        // Rows are laid out in a one-column grid with vertical dividers, so the list behaves like
        // a plain vertical list.
        adapter = new DeviceListAdapter(appContext);
        serverList = (RecyclerView) findViewById(R.id.server_list);
        serverList.setLayoutManager(new GridLayoutManager(this,1));
        serverList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        serverList.setAdapter(adapter);

        initHandler();
        // The controller is shared through the application object so other screens can reach the
        // same discovered devices.
        mediaController = new MediaController();
        mydlnaapplication.setMediaController(mediaController);

        mediaController.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public synchronized void deviceAdded(Device dev) {
                mediaController.getServerDeviceList();
                Log.i("location",dev.getLocation());
                if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1")) {
                    Message msg = handler.obtainMessage();

                    msg.what = 0;
                    msg.obj = dev.getFriendlyName();
                    try {
                        URL url = new URL(dev.getLocation());
                        String protocol = url.getProtocol();
                        String host = url.getHost();
                        String location = null;
                        int port = url.getPort();
                        if (port == -1) {
                            location = String.format("%s://%s", protocol, host);
                        } else {
                            location = String.format("%s://%s:%d", protocol, host, port);
                        }


                        // the icon url is appended to the name, separated by "|"
                        if (dev.getIconList().size() > 0) {
                            msg.obj = msg.obj + "|" + location + dev.getIcon(0).getURL();
                        }
                    } catch (Exception e) {
                    }
                    // The delay is the item count times zero, which is always 0 ms, so the message
                    // is queued for the next pass of the main looper.
                    handler.sendMessageDelayed(msg, 0 * adapter.getItemCount());
                }
            }

            @Override
            public synchronized void deviceRemoved(Device dev) {
                // Removal is keyed only by friendly name; the adapter drops the first row with
                // that name.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = dev.getFriendlyName();
                handler.sendMessageDelayed(msg, 0 * adapter.getItemCount());
            }
        });

        mediaController.start();

        // The local media server is started off the main thread, after the delay inside
        // ServerStartThread.
        serverStartThread = new ServerStartThread();
        serverStartThread.start();
        startService(new Intent(this, messageService.class));

        // Binds to the AppCoins billing service in the package the library reports; if no wallet
        // is installed, bindServiceProxyWallet hands a stub binder to the same connection instead.
        Intent serviceIntent =
                new Intent("com.appcoins.wallet.iab.action.BIND");
        serviceIntent.setPackage(util.getBillingServicePackageProxy());

        bindServiceProxyWallet(this, serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps billingService current: the interface is created from the binder on connect and set
     * back to null on disconnect.
     */
    ServiceConnection serviceConnection = sharedServiceConnection =  new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = AppcoinsBillingStubHelper.Stub.asInterface(service);
        }

    };


    /**
     * Asks billing for a buy intent for the "removeads" in-app item with API version 3; any
     * exception, including a null billingService before the connection completes, is printed and
     * nothing else happens.
     */
    private void purchaseRemoveAds() {

        try {
            String extraData = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
            String packageName = this.getPackageName();
            final Bundle buyIntentBundle =
                    billingService.getBuyIntent(3, packageName,
                            "removeads", "inapp",
                            dlna.appendPayload(extraData));

            util.addEventPurchaseIntent(packageName, "removeads");

            // Response 0 launches the purchase flow under request code 1004, which
            // onActivityResult matches; response 7 means the item is already owned, so ads are
            // disabled directly.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            Log.i("removeads","start to buy"+response);
            if (response == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1004, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
            else if (response == 7) { //item already owned

                ProLicense license = new ProLicense(this);
                license.disableAds();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries owned in-app items and disables ads when "removeads" is among them; the confirmation
     * toast is shown whether the query succeeded, failed or found nothing.
     */
    private void restorePurchases() {
        try {

            Bundle ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
            Log.i("restorefeatures","start.....");

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.i("restorefeatures","result :"+response);
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                ProLicense license = new ProLicense(this);

                // The purchase data, signature and SKU lists are parallel, so index i names the
                // same purchase in all three.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    Log.i("purchased", sku);

                    if (sku.equals("removeads"))
                        license.disableAds();
                }

            }
        }  catch (Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(this,getString(R.string.setting_restore_ok),Toast.LENGTH_SHORT).show();
    }

    /**
     * Serves the directory at the given path through a UPnP MediaServer whose friendly name "My
     * Phone" matches the name the adapter treats as the local entry.
     */
    private void startMediaServer(){


        HomeMediaUtils utils = new HomeMediaUtils();

        String docRoot1 = "/sdcard/share/";
        FileDirectory fileContent1 = new FileDirectory("Browse it using Acme DLNA app", docRoot1);


        mediaServer = new MediaServer(dlna.getAppContext());
        mediaServer.addContentDirectory(fileContent1);
        mediaServer.setFriendlyName("My Phone");
        // The UDN comes from HomeMediaUtils.readMSUDN and is set before start so the server
        // announces under it.
        String udn = utils.readMSUDN(getApplicationContext());
        mediaServer.setUDN(udn);
        mediaServer.addPlugIn(new DefaultFormat());
        // Enables NMPR mode on the server before start.
        mediaServer.setNMPRMode(true);
        mediaServer.start();

    }


    // 0: server added, 1: server removed, 2: search again, 3: stop the refresh indicator
    public  void initHandler(){
        // Code 2 also schedules code 3, so one refresh runs a search and hides the spinner 1500 ms
        // after it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        // Message 0 carries "name" or "name|iconUrl"; the first part becomes the
                        // row title and the second, when present, the icon URL.
                        String[] infos = ((String)msg.obj).split("\\|");
                        DeviceEntry entry = new DeviceEntry(infos[0]);
                        if (infos.length>1) entry.setUrl(infos[1]);
                        // New servers are inserted at the top of the list; duplicates by name are
                        // ignored by the adapter.
                        adapter.addDevice(entry,0);
                        break;
                    case 1:
                        adapter.removeDevice((String)msg.obj);
                        break;
                    case 2:
                        mediaController.search();
                        Message message = handler.obtainMessage();
                        message.what=3;
                        handler.sendMessageDelayed(message,1500);
                        break;
                    case 3:
                        if (refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }
                        break;

                }
            }
        };
    }

    /**
     * Clears the marker on all four swatches, then marks only the chosen one, so exactly one
     * swatch shows as selected.
     */
    private void highlightTheme(ImageView themeView) {
        themeBlueView.setImageResource(R.drawable.ic_transparent);
        themeDarkView.setImageResource(R.drawable.ic_transparent);
        themeGreenView.setImageResource(R.drawable.ic_transparent);
        themeRedView.setImageResource(R.drawable.ic_transparent);
        themeView.setImageResource(R.drawable.ic_mood_black_24px);
    }

    private void applyTheme() {
        // With no saved preference the theme is "red", which uses the gold background; an
        // unrecognized value leaves the background and swatches as they were.
        String theme = PreferenceHelper.getInstance(this).getString("theme","red");
        View contentLayout = findViewById(R.id.content_main);

        if (theme.equals("blue")) {
            contentLayout.setBackgroundResource(R.drawable.blue_bg);
            highlightTheme(themeBlueView);
        }
        else if (theme.equals("red")) {
            contentLayout.setBackgroundResource(R.drawable.gold_bg);
            highlightTheme(themeRedView);
        }
        else if (theme.equals("dark")) {
            contentLayout.setBackgroundColor(Color.parseColor("#000000"));
            highlightTheme(themeDarkView);
        }

        else if (theme.equals("green")) {
            contentLayout.setBackgroundResource(R.drawable.green_bg);
            highlightTheme(themeGreenView);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        applyTheme();

        // The render button is hidden when "isLocalPlay" is true (its default), and otherwise
        // shown only if the application has a selected device.
        boolean islocal = PreferenceHelper.getInstance(dlna.getAppContext()).getBoolean("isLocalPlay",true);
        if ( islocal ) {
            playRenderView.setVisibility(View.INVISIBLE);
        }
        else {
            rmapplication mydlnaapplication = (rmapplication) getApplication();
            if (mydlnaapplication.getSelectedDevice() == null) {
                playRenderView.setVisibility(View.INVISIBLE);
            } else {
                playRenderView.setVisibility(View.VISIBLE);
            }
        }
        // Every return to the screen sends a new discovery search.
        mediaController.search();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Tears down in reverse of setup: release the multicast lock, unbind billing, stop
        // discovery, then cancel or stop the local server.
        if(multicastLock != null) {
            multicastLock.release();
        }
        if (serviceConnection != null) {
            util.unbindServiceProxyWallet(this, serviceConnection);
        }
        mediaController.stop();
        // A server that has not started yet is not started at all.
        serverStartThread.interrupt();
        if (mediaServer != null) {
            mediaServer.stop();
        }
    }

    /**
     * One list row: the server's friendly name, which also serves as its key in the adapter, and
     * an optional icon URL that stays null when none was found.
     */
    class DeviceEntry{
        String name;
        String url;
        public DeviceEntry(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is handled here; other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // A visible device list means no browser is open, so back closes the activity with a
        // slide-out transition.
        if (refreshLayout.getVisibility() == View.VISIBLE){
            finish();
            overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
        else{
            // With a browser open, back first steps that fragment back, and then, when the
            // application reports the server enabled, slides the browser out and the device list
            // back in.
            if (!isLocalServer){
                remoteFragment.goBack();
            }
            else {
                localFragment.goBack();
            }
            rmapplication mydlnaapplication = (rmapplication) getApplication();
            if (mydlnaapplication.isServerEnabled()){
                titleText.setText("DLNA");
                final View container = findViewById(R.id.fl_container);
                Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.push_right_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The container is hidden only after the slide-out finishes, so the
                        // animation is visible.
                        container.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                container.startAnimation(animation);

                Animation animation2 = AnimationUtils.loadAnimation(appContext, R.anim.push_right_in);
                refreshLayout.startAnimation(animation2);
                refreshLayout.setVisibility(View.VISIBLE);

            }
        }
        // Returns false even when the back key was acted on.
        return false;
    }

    /**
     * Waits 1500 ms before starting the local media server; any exception, including the interrupt
     * from onDestroy during the wait, ends the thread without starting or reporting anything.
     */
    private class ServerStartThread extends Thread{
        @Override
        public void run(){
            try {
                Thread.sleep(1500);
                startMediaServer();
            }catch (Exception e){

            }
        }
    }
    /**
     * Adapter over DeviceEntry rows; add and remove are synchronized and are called from the
     * main-thread Handler and the row click handler.
     */
    class DeviceListAdapter extends RecyclerView.Adapter
    {
        private List<DeviceEntry> devices;
        private Context context;

        class HostViewHolder extends RecyclerView.ViewHolder{
            TextView titleView;
            View container;
            ImageView iconView;

            public HostViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.tv_add_item);
                container = itemView.findViewById(R.id.ll_rdp_item);
                iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every row uses HostViewHolder, so the cast always holds.
            bindHolder((HostViewHolder)holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createHolder(parent,viewType);
        }

        public DeviceListAdapter(Context context){
            this.context = context;
            this.devices = new ArrayList<DeviceEntry>();

        }

        public HostViewHolder createHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(this.context).inflate(R.layout.dlna_host_list, parent, false);
            HostViewHolder holder = new HostViewHolder(view);
            return holder;
        }

        public synchronized void bindHolder(final HostViewHolder holder, int position){
            // The "My Phone" row shows a fixed phone icon; every other row loads its icon URL
            // through Picasso, which may be null when the device gave no icon.
            DeviceEntry item = devices.get(position);
            holder.titleView.setText(item.getName());
            if (!item.getName().equals("My Phone")) {
                Picasso.with(context).load(item.getUrl()).into(holder.iconView);
            }
            else {
                holder.iconView.setImageResource(R.drawable.ic_phone_android_black_24dp);
            }
            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows are matched to live devices by the title text, so the friendly name is
                    // the only link between a row and a Device.
                    if (!holder.titleView.getText().toString().equals("My Phone")) {
                        Device selectdev = null;
                        DeviceList deviceList = mediaController.getServerDeviceList();
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (deviceList.getDevice(i).getFriendlyName().equals(holder.titleView.getText().toString())) {
                                selectdev = deviceList.getDevice(i);
                                break;
                            }
                        }
                        // If the device is no longer in the controller's list, the stale row is
                        // removed and a new search is sent instead of opening a browser.
                        if (selectdev == null) {
                            removeDevice(holder.titleView.getText().toString());
                            mediaController.search();
                            return;
                        }
                        isLocalServer = false;
                        PreferenceHelper.getInstance(context).putBoolean("isLocalServer",false);
                        rmapplication mydlnaapplication = (rmapplication) getApplication();
                        // The chosen device is stored on the application before the fragment is
                        // created, so MediaServerFragment can read it from there.
                        mydlnaapplication.setRootDevice(selectdev);
                        findViewById(R.id.fl_container).setVisibility(View.VISIBLE);
                        remoteFragment = new MediaServerFragment();
                        dlna.this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_container,remoteFragment).commit();
                    }
                    else {
                        // On API 23 and above, the local browser needs write access to external
                        // storage; without it a request with code 107 is made and the tap returns
                        // without opening anything.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 107);
                                return;
                            }
                        }
                        isLocalServer = true;
                        PreferenceHelper.getInstance(context).putBoolean("isLocalServer",true);
                        findViewById(R.id.fl_container).setVisibility(View.VISIBLE);
                        localFragment = new FileBrowserFragment();
                        dlna.this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_container,localFragment).commit();
                    }

                    // The browser container slides in while the device list slides out; the list
                    // is set invisible only when its animation ends, which is what onKeyDown later
                    // checks.
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                    findViewById(R.id.fl_container).startAnimation(animation);

                    Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
                    refreshLayout.startAnimation(animation2);

                    animation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            refreshLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    titleText.setText(holder.titleView.getText().toString());
                }
            });
        }

        @Override
        public int getItemCount(){
            return this.devices.size();
        }

        /**
         * Rejects an entry whose name is already listed, inserts it at pos and then refreshes all
         * rows, since positions after pos have shifted.
         */
        public synchronized void addDevice(DeviceEntry item, int pos){
            for (DeviceEntry entry : this.devices){
                if (entry.getName().equals(item.getName()))
                    return;
            }
            this.devices.add(pos,item);
            notifyItemInserted(pos);
            this.notifyItemRangeChanged(0,this.getItemCount());
        }

        /**
         * Removes only the first entry with a matching name; a name not found changes nothing.
         */
        public synchronized void removeDevice(String name){
            for(int i=0;i<this.devices.size();i++){
                if (this.devices.get(i).getName().equals(name)){
                    this.removeItem(i);
                    break;
                }
            }
        }

        /**
         * Like addDevice, notifies the removal and then the whole range, because the indexes of
         * the rows after pos change.
         */
        public void removeItem(int pos){
            this.devices.remove(pos);
            notifyItemRemoved(pos);
            this.notifyItemRangeChanged(0,this.getItemCount());
        }

        public void clearDevices(){
            this.devices.clear();
            notifyDataSetChanged();
        }

    }


    public void onClick(View v) {
        // The drawer opens from the right; every menu item but the two billing ones closes the
        // drawer before acting.
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        switch (v.getId()) {
            case R.id.bt_main_menu:
                drawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case R.id.ll_getpro:
                drawerLayout.closeDrawers();
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("market://details?id=com.melverix.DLNAControl"));
                startActivity(sendIntent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;

            case R.id.ll_share:
                drawerLayout.closeDrawers();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getString(R.string.share_content);
                String sub = getString(R.string.setting_invite_subject);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + " https://play.google.com/store/apps/details?id=com.melverix.DLNAControl");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.setting_invite_friends)));
                break;

            case R.id.ll_feedback:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, feedbackActivity.class));
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;

            case R.id.ll_removeads:
                purchaseRemoveAds();
                break;

            case R.id.ll_restore:
                restorePurchases();
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1004 is the request code used by purchaseRemoveAds; result -1 is
        // Activity.RESULT_OK.
        if (requestCode == 1004) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == -1) {
                    try {
                        // The purchase JSON's productId picks the SKU; only "removeads" disables
                        // ads, and unparsable or null data is printed as a JSONException.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        Log.i("purchase result",
                                "You have bought the " + sku + ". Excellent choice, adventurer!");
                        if (sku.equals("removeads"))
                            (new ProLicense(this)).disableAds();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("onactivityresult","purchase failed");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns true without binding when no wallet is installed, after delivering the stub binder
     * to sharedServiceConnection; otherwise returns bindService's result, or false if an exception
     * is thrown.
     */
    private static boolean bindServiceProxyWallet(Context context, Intent serviceIntent, ServiceConnection serviceConnection, int flagAdjustSdkLess) {
        boolean result = false;
        try {
            if (!WalletUtils.hasWalletInstalled()){
                result = true;
                startWalletWhenNotInstalled();
            }
            else {
                result=context.bindService(serviceIntent, serviceConnection, flagAdjustSdkLess);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    private static void startWalletWhenNotInstalled() {
        ComponentName name = new ComponentName("", "");

        // The stub binder goes through the same onServiceConnected path as a real one, so
        // billingService is set even without a wallet.
        IBinderWalletNotInstalled binder = new IBinderWalletNotInstalled();
        sharedServiceConnection.onServiceConnected(name, binder);
    }

    /**
     * Builds the AppCoins payload URI; a null or empty argument leaves out the payload parameter,
     * and an argument "abc" makes the string end with "&payload=abc".
     */
    private static String appendPayload(String extradata) {
        String payload = null;
        if (extradata != null && !extradata.isEmpty()) {
            payload = "appcoins://appcoins.io" + "?" + "address" + "=" + "YOUR_WALLET_ADDRESS" + "&" + "payload" + "=" + extradata;
        } else {
            payload = "appcoins://appcoins.io" + "?" + "address" + "=" + "YOUR_WALLET_ADDRESS";
        }
        return payload;
    }

}
