/*
 * Drives playback of one entry from a shared list of content nodes on a UPnP renderer, and can
 * download that entry's file. onCreate reads the controller, node list, current index and renderer
 * from the application object. loadNode fills the title, URL and file name and picks the image or
 * media layout. Commands such as play, pause, seek and volume each run on a short-lived thread. A
 * PlaybackPoller thread asks the renderer for its state every second, writes playTime, duration,
 * volume and playing, and posts message 3 to the handler, which redraws the controls on the main
 * thread.
 */
package com.melverix.DLNAControl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.globalapplication.rmapplication;
import com.melverix.DLNAControl.util.DimenUtil;
import com.melverix.DLNAControl.util.PreferenceHelper;
import com.melverix.DLNAControl.util.ProLicense;

import java.sql.Time;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class MediaRenderActivity extends Activity implements View.OnClickListener {

    /**
     * Renderer that every controller call targets; its friendly name also labels downloaded files.
     */
    private Device device = null;
    private MediaController mediaController ;

    private TextView titleView;
    private TextView pathView;
    private ImageView playImage;
    private ImageView previousImage;
    private ImageView nextImage;

    private Button shareButton;
    private Button downloadButton;

    /**
     * List owned by the application; index points into it and moves only within 0 to size-1, and
     * every change is written back to the application.
     */
    private List<ContentNode> nodes;

    /**
     * Raw time strings from the renderer, written by the poller; parseTime turns them into
     * seconds.
     */
    private String playTime;
    private String duration;
    private int volume;
    /**
     * Runs from onCreate until onDestroy stops it.
     */
    private PlaybackPoller pollThread;
    private Handler handler;

    /**
     * True while the user drags the matching bar, so the handler does not overwrite that bar with
     * polled values during the drag.
     */
    private boolean seekingTime = false;
    private boolean seekingVolume = false;
    /**
     * Last positions the user dragged to; they are sent to the renderer only when the touch ends.
     */
    private int seekPercent = 0;
    private int volumePercent = 0;

    private TextView curTimeView;
    private SeekBar progressBar;
    private SeekBar volumeBar;
    private View volumeDownView;
    private View volumeUpView;
    private int index;
    private Activity activity;
    private String url;
    private String title;
    private String fileName;
    private InterstitialAd interstitialAd;

    /**
     * Set in onDestroy so an interstitial that finishes loading after the screen closed is not
     * shown.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keep-screen-on setting defaults to true when it was never stored.
        if(PreferenceHelper.getInstance(this).getBoolean("keepscreen",true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestFeature has to come before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mediarender);

        activity = this;

            titleView =  (TextView) findViewById(R.id.tv_main_title);
            pathView =  (TextView) findViewById(R.id.tv_path);
            playImage = (ImageView) findViewById(R.id.iv_play);
            previousImage = (ImageView) findViewById(R.id.iv_previous);
            nextImage = (ImageView) findViewById(R.id.iv_next);
            curTimeView = (TextView) findViewById(R.id.tv_curtime);
            shareButton =(Button) findViewById(R.id.bt_share);
            downloadButton =(Button) findViewById(R.id.bt_download);
            volumeDownView = findViewById(R.id.iv_volume_down);
            volumeUpView = findViewById(R.id.iv_volume_up);
            progressBar =  (SeekBar) findViewById(R.id.sb_play);
            volumeBar =  (SeekBar) findViewById(R.id.sb_volume);
        
        // One listener serves both bars and tells them apart by comparing the bar with
        // progressBar.
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        volumeBar.setOnSeekBarChangeListener(seekBarListener);

        playImage.setOnClickListener(this);
        previousImage.setOnClickListener(this);
        nextImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);


        pathView.getPaint().setFakeBoldText(true);

        findViewById(R.id.bt_media_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        rmapplication app =(rmapplication)getApplication();
        this.mediaController = app.getMediaController();
        this.nodes = app.getContentNodes();
        index = app.getCurrentIndex();
        app.setCurrentIndex(index);
        titleView.setText(  "Play");
        // loadNode may finish the screen when there is no node; the isFinishing check further down
        // relies on this.
        loadNode();
        device = app.getSelectedDevice();
        // The handler must exist before the poller starts, because the poller posts to it on its
        // first pass.
        createHandler();

        applyTheme();


        pollThread = new PlaybackPoller();
        pollThread.start();

        ContentNode node = isFinishing() ? null : nodes.get(index);
        boolean shouldStart = getIntent().getBooleanExtra("autoPlay", true);
        // Playback starts unless the intent sets autoPlay to false or loadNode finished the screen
        // for want of a node.
        if(shouldStart && node != null)
            playUrl( device, ((ItemNode) node).getFirstResource().getURL());

        ProLicense licence = new ProLicense(this);

        // The interstitial is shown at most once per hour (times kept in minutes)
        long lastshow = PreferenceHelper.getInstance(this).getLong("lastshowad", System.currentTimeMillis() / 1000 / 60 - 61);
        boolean canshow = System.currentTimeMillis() / 1000 / 60 -lastshow >60;
        if(canshow)
            PreferenceHelper.getInstance(this).putLong("lastshowad", System.currentTimeMillis() / 1000/ 60 );

        if(licence.isAdsEnabled() && canshow) {
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad loads asynchronously and may arrive after the screen is gone.
                    if(!destroyed)
                        interstitialAd.show();
                }
            });
            interstitialAd.loadAd(request);
        }

    }

    /**
     * Fills title, url and fileName for the current index and switches the layout between image
     * and media controls; it returns early for a non-item node or one without a resource, leaving
     * earlier values in place, and finishes the screen when the node list is missing or empty.
     */
    private void loadNode( ) {
        // With no nodes there is nothing to show, so the screen closes.
        if(nodes == null || nodes.isEmpty()) {
            this.finish();
            return;
        }
        if(nodes.get(index) == null)
            this.finish();
        ResourceNode fr ;
        // A node that is not an ItemNode fails the cast, and the exception is caught here, so the
        // method returns with the earlier fields unchanged.
        try{
            fr = ((ItemNode) nodes.get(index)).getFirstResource();
            if(fr == null)
                return ;
        }catch (Exception e){
            return ;
        }
        title =nodes.get(index).getTitle();
        url = fr.getURL();
        // The extension is taken from the URL's last path segment only; without one the title is
        // the file name.
        int dotIndex = fr.getURL().lastIndexOf(".");
        fileName = title;
        if(dotIndex > fr.getURL().lastIndexOf("/")){
            fileName = title + fr.getURL().substring(dotIndex);
        }

            pathView.setText( title);


        Log.i("node type" , " =" + fr.isImageClass(nodes.get(index).getUPnPClass()));
        ImageView iv = (ImageView) findViewById(R.id.iv_image);
        int width = (int) DimenUtil.getScreenWidth(this);
        // Image items show only the picture; every other class shows the time, progress and volume
        // controls.
        if(fr.isImageClass(nodes.get(index).getUPnPClass())){
            iv.setVisibility(View.VISIBLE);
            curTimeView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            volumeBar.setVisibility(View.INVISIBLE);
            volumeDownView.setVisibility(View.INVISIBLE);
            volumeUpView.setVisibility(View.INVISIBLE);
            // The picture is cropped to the screen width with a 4:3 height; a width of 1080 gives
            // 1080x810.
            Picasso.with ( this ).load( url).resize(width, width*3/4).centerCrop().into(iv);
        }else{
            iv.setVisibility(View.GONE);
            curTimeView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            volumeBar.setVisibility(View.VISIBLE);
            volumeDownView.setVisibility(View.VISIBLE);
            volumeUpView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stopPolling only clears a flag; the thread ends after its current request or sleep, and
        // the recheck of running keeps it from posting once stopped.
        pollThread.stopPolling();
        pollThread = null;
        destroyed = true;

    }

    private void createHandler(){

        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    // Status update posted by the poller thread
                    case 3:
                        if (!seekingTime) {
                            curTimeView.setText(playTime);
                            int dura = parseTime(duration);
                            int curTime = parseTime(playTime);
                            if(dura == 0){
                                progressBar.setProgress(100);
                            }
                            if (dura > 0 && curTime >= 0 && dura >= curTime) {

                                int percent = (100 * curTime) / (dura);
                                progressBar.setProgress(percent);
                            }
                        }
                        if(!seekingVolume) {


                            // The polled volume is used directly as the bar's progress.
                            volumeBar.setProgress(volume);


                        }

                        // The icon follows the last polled state, not the last button press.
                        if(playing){
                            playImage.setImageResource(R.drawable.ic_pause_black_24dp);
                        }
                        else{
                            playImage.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                        break;

                }


            }
        };
    }




    /**
     * Unknown theme names leave the layout's own background in place.
     */
    private void applyTheme(){

            String theme = PreferenceHelper.getInstance(this).getString("theme","red");
            View view = findViewById(R.id.ll_general);
            if(theme.equals("blue"))
                view.setBackgroundResource(R.drawable.blue_bg);
            else if(theme.equals("red")){
                view.setBackgroundColor(Color.parseColor("#8d5e11"));
            }
            else if(theme.equals("dark")){
                view.setBackgroundColor(Color.parseColor("#000000"));
            }
            else if(theme.equals("green")){
                view.setBackgroundResource(R.drawable.green_bg);
            }
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Applies the same slide-out animation as the back button in the header.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_previous:
                playPrevious();
                break;
            case R.id.iv_play:
                // The new state comes from the last poll; the icon changes only after a later poll
                // sees it.
                togglePlayback(!playing);
                break;
            case R.id.iv_next:
                playNext();
                break;
            case R.id.bt_share:
                // Opens the system list of downloads.
                startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                break;
            case R.id.bt_download:

                // The notice appears until the user confirms it once; dismissing it without OK
                // downloads nothing and shows it again next time.
                boolean hasRead = PreferenceHelper.getInstance(this).getBoolean("DLNA_DOWNLOAD_NOTICE",false);

                if(!hasRead) {
                    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dlna_notice))
                            .setMessage(getString(R.string.dlna_notice_content))
                            .setPositiveButton(getString(R.string.web_add_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceHelper.getInstance(activity).putBoolean("DLNA_DOWNLOAD_NOTICE", true);
                                    downloadFile();
                                }
                            })
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Styled in onShow because the dialog's buttons exist only once it is
                            // shown.
                            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            button.getPaint().setFakeBoldText(true);
                            button.setTextColor(Color.parseColor("#2a36b1"));
                        }
                    });
                    dialog.show();
                }else{
                    downloadFile();
                }
                break;
        }
    }

    private void downloadFile() {
        // From API 23, storage permission is checked at runtime; when missing, it is requested
        // with code 101 and this call returns without downloading.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
                return;
            }
        }
        download(  );

    }

    /**
     * Queues the current url in the public Downloads folder under fileName, over Wi-Fi only, and
     * labels it with the renderer's name. It needs loadNode to have set url and fileName.
     */
    private void download( ) {

        DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);


        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setDescription(getString(R.string.dlna_from) +" " + device.getFriendlyName());

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        manager.enqueue(request);



    }

    /**
     * Example: 3725 seconds gives h=1, m=2, s=5, so "01:02:05".
     */
    private String formatTime(int sec){
        int s = sec % 60;
        int m = ((sec / 60) % 60);
        int h = (sec / 3600);

        return String.format("%02d:%02d:%02d", h,m,s);
    }

    /**
     * Time.valueOf expects hh:mm:ss. "01:02:05" gives 3600+120+5 = 3725; null gives 0.
     */
    private int parseTime(String val){
        int time = 0;
        try{
            if(val != null){
                Time t = Time.valueOf(val);
                int temp = t.getHours()*3600;
                temp+= (t.getMinutes()*60);
                time = temp+t.getSeconds();
            }
        }catch(IllegalArgumentException ignore){
            // Time strings that cannot be parsed count as zero
        }
        return time;
    }

    /**
     * Does nothing at the last entry; there is no wrap-around. loadNode runs first so url and
     * fileName match the new entry. Only item nodes with a non-empty first-resource URL are sent
     * to the renderer.
     */
    public void playNext(){

        if(index < nodes.size()-1){

            index++;
            ((rmapplication)getApplication()).setCurrentIndex(index);
            loadNode();
            if (nodes.get(index).isItemNode()) {
                ItemNode itemNode = (ItemNode)nodes.get(index);
                ResourceNode resourceNode = itemNode.getFirstResource();


                if (resourceNode != null) {
                    String url = resourceNode.getURL();
                    if (url != null && url.length() > 0) {
                        playUrl( device, url);
                    }
                }
            }

        }
    }

    public void playPrevious(){

        // Stops at index 0 and otherwise mirrors playNext.
        if(index !=0 ){

            index--;
            ((rmapplication)getApplication()).setCurrentIndex(index);
            loadNode();
            if (nodes.get(index).isItemNode()) {
                ItemNode itemNode = (ItemNode)nodes.get(index);
                ResourceNode resourceNode = itemNode.getFirstResource();


                if (resourceNode != null) {
                    String url = resourceNode.getURL();
                    if (url != null && url.length() > 0) {
                        playUrl( device, url);
                    }
                }
            }

        }
    }
    /**
     * Starts true, so the first playUrl stops the renderer before setting a new URI. Afterwards
     * the poller keeps it current.
     */
    private boolean playing = true;
    /**
     * On a worker thread it stops the renderer if playing, sets the new URI with msi_seturi, and
     * plays only when that call returns true. Any exception ends the attempt silently, and
     * onCreate, playNext and playPrevious all call it.
     */
    public void playUrl(final Device device,final String uri){

        final MediaController controller = mediaController;
        class PlayThread extends Thread{

            @Override
            public void run() {
                try {
                    if(playing)
                        controller.stop(device);
                    if(controller.msi_seturi(device,uri))
                        controller.play(device);
                }catch (Exception e){}
            }
        }

        PlayThread playThread = new PlayThread();
        playThread.start();

    }

    /**
     * Sends play or pause on a worker thread; the result shows up only through the next poll.
     */
    public void togglePlayback(final boolean toPlay){

        class PlayPauseThread extends Thread{
            public void run() {
                MediaController controller = mediaController;
                Device dev = device;
                try {
                    if(toPlay)
                        controller.play(dev);
                    else
                        controller.pause(dev);
                }catch (Exception e){}
            }
        }

        PlayPauseThread playPauseThread = new PlayPauseThread();
        playPauseThread.start();
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are recorded, so the handler's own setProgress calls leave
            // seekPercent and volumePercent alone.
            if(fromUser){
                if(seekBar == progressBar){
                    seekPercent = progress;
                }else{
                    volumePercent = progress;
                }

            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(seekBar == progressBar)
                seekingTime = true;
            else
                seekingVolume = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(seekBar == progressBar){
                seekingTime = false;

                int dur = parseTime(duration);

                // An unknown duration (0) sends no seek.
                if(dur > 0){
                    // Example: a 240 s track and seekPercent 50 give 120 s, sent as "00:02:00".
                    // playTime is set at once so the label can show the target before the next
                    // poll overwrites it.
                    int timeSecond = (dur * seekPercent) / 100;
                    final String seekTo = formatTime(timeSecond);
                    Log.i("seek time",seekTo);
                    playTime = seekTo;
                    class SeekThread extends Thread{
                        @Override
                        public void run() {

                            try {
                                mediaController.seek(device, seekTo);
                            }catch (Exception e){}
                        }
                    }
                    SeekThread seekThread = new SeekThread();
                    seekThread.start();
                }
            }else{

                seekingVolume = false;

                class VolumeThread extends Thread{
                    @Override
                    public void run() {
                        try {
                            // The bar position is sent as the new volume without any scaling.
                            mediaController.setplayvolume(device, volumePercent);
                        }catch (Exception e){}
                    }
                }

                VolumeThread volumeThread = new VolumeThread();
                volumeThread.start();
            }
        }
    };


    /**
     * Polls the renderer on its own thread until stopPolling clears running. The fields it writes
     * are read by the handler on the main thread.
     */
    public class PlaybackPoller extends Thread{

        private volatile boolean running = true;
        public PlaybackPoller(){

        }

        public void stopPolling(){
            running = false;
        }

        @Override
        public void run() {

            // The controller and device are captured once, so later changes to those fields do not
            // reach a running poller.
            MediaController controller = mediaController;
            Device dev = device;

            while(running){

                try {
                    // Each pass makes four renderer requests; if any throws, that pass posts
                    // nothing and skips the one-second sleep.
                    duration = controller.getduration(dev);
                    playTime = controller.getplaycurtime(dev);
                    String status = controller.getTransport(dev);
                    volume = controller.getplayvolume(dev);
                    // Checked again after the blocking requests so a poller stopped meanwhile does
                    // not post to the closed screen.
                    if(running){
                        // Any other transport state leaves playing as it was.
                        if(status.equals("STOPPED")){
                            playing = false;

                        }else if(status.equals("PLAYING")){
                            playing = true;
                        }else if(status.equals("TRANSITIONING")){
                            playing = true;
                        }
                        else if(status.equals("PAUSED_PLAYBACK")){
                            playing = false;

                        }
                        // Message 3 is the status update that the handler redraws from.
                        handler.sendEmptyMessage(3);

                        Thread.sleep(1000);
                    }else{
                        break;
                    }

                }catch (Exception e){

                }
            }
        }
    }
}
