/*
 * Plays a list of local files on a UPnP renderer and shows its playback state, taking the
 * controller, the file list, the current index and the target device from the application object.
 * A PlaybackPoller thread asks the renderer every second for duration, current time, transport
 * state and volume, stores them in shared fields and posts message 3 to the handler, which redraws
 * the time label, both seek bars and the play icon on the UI thread. Each user action (seek,
 * volume, play/pause, previous/next) starts its own short thread that calls the controller. The
 * handler must exist before the poller starts, because the poller posts to it.
 */
package com.melverix.DLNAControl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

import java.io.File;
import java.sql.Time;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;

public class LocalRenderActivity extends Activity implements
        OnClickListener {
    /**
     * Every renderer call goes through this controller, from worker threads only.
     */
    private MediaController controller;

    private Activity activity;

    /**
     * Read from the application object in onCreate; the poller keeps the value it sees when it
     * starts.
     */
    private Device device = null;
    /**
     * Last duration text from the renderer, written by the poller and parsed as "HH:MM:SS" by the
     * handler and the seek listener.
     */
    private String duration;

    /**
     * True while the user drags the play bar, so that the handler does not move the thumb under
     * their finger.
     */
    private boolean trackingPlay = false;

    private boolean trackingVolume = false;

    private Handler handler;

    /**
     * Written by the poller and by the seek listener, so the label shows a seek target until the
     * next poll replaces it.
     */
    private String curTime;

    /**
     * Renderer volume from the last poll, applied to the volume bar as its progress.
     */
    private int volume;

    private PlaybackPoller poller;

    /**
     * Last play bar position set by the user, a percentage read when the drag ends.
     */
    private int playProgress = 0;

    /**
     * Last volume bar position set by the user, sent to the renderer as it is.
     */
    private int volumeProgress = 0;
    private View volumeDownView;

    private View volumeUpView;

    private SeekBar playSeekBar;

    private SeekBar volumeSeekBar;

    private ImageView playView;

    private ImageView previousView, nextView;
    private Button shareButton, downloadButton;


    private TextView pathView;

    private TextView curTimeView;

    private TextView titleView;

    /**
     * Set in onDestroy so that an ad which loads late is not shown.
     */
    private boolean destroyed = false;
    /**
     * Position of the current item in files; previous and next write it back to the application
     * object.
     */
    private int index;
    private List<File> files;
    private InterstitialAd interstitialAd;

    /**
     * Serves both bars, told apart by identity with playSeekBar; any other bar counts as the
     * volume bar.
     */
    private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress that the handler sets from polling has fromUser false, so it never
            // overwrites a pending user value.
            if (fromUser) {
                if (seekBar == playSeekBar) {
                    playProgress = progress;
                } else {
                    volumeProgress = progress;
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            if (seekBar == playSeekBar) {
                trackingPlay = true;
            } else {
                trackingVolume = true;
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == playSeekBar) {
                trackingPlay = false;
                // Seek target is a percentage of the duration. Example: duration "00:04:10" is 250
                // s, and progress 40 gives 100 s, sent as "00:01:40". An unknown duration (0) sends
                // no seek.
                int total = parseTime(duration);
                if (total > 0) {
                    int time = total * playProgress / 100;
                    final String timeText = formatTime(time);
                    Log.i("seek time", timeText);
                    curTime = timeText;
                    class SeekThread extends Thread {
                        public void run() {
                            try {
                                controller.seek(device, timeText);
                            } catch (Exception e) {
                            }
                        }
                    }
                    new SeekThread().start();
                }

            } else {
                trackingVolume = false;
                // The network call runs off the UI thread and failures are ignored; the next poll
                // puts the renderer's real volume back on the bar.
                class VolumeThread extends Thread{
                    public void run() {
                        try {
                            controller.setplayvolume(device, volumeProgress);
                        } catch (Exception e) {
                        }
                    }
                }
                new VolumeThread().start();
            }
        }
    };

    /**
     * Play state from the last poll: STOPPED and PAUSED_PLAYBACK give false, PLAYING and
     * TRANSITIONING give true. It starts true, so the first playUri sends a stop before setting
     * the URI.
     */
    private boolean playing = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on unless the user turned the "keepscreen" preference off.
        if(PreferenceHelper.getInstance(this).getBoolean("keepscreen", true)){
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Android requires window features to be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_mediarender);
        activity = this;

        // find views
        titleView = (TextView) findViewById(R.id.tv_main_title);
        pathView = (TextView) findViewById(R.id.tv_path);

        playView = (ImageView) findViewById(R.id.iv_play);
        previousView = (ImageView) findViewById(R.id.iv_previous);
        nextView = (ImageView) findViewById(R.id.iv_next);

        curTimeView = (TextView) findViewById(R.id.tv_curtime);

        shareButton = (Button) findViewById(R.id.bt_share);
        downloadButton = (Button) findViewById(R.id.bt_download);

        volumeDownView = findViewById(R.id.iv_volume_down);
        volumeUpView = findViewById(R.id.iv_volume_up);

        playSeekBar = (SeekBar) findViewById(R.id.sb_play);
        volumeSeekBar = (SeekBar) findViewById(R.id.sb_volume);


        playSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        playView.setOnClickListener(this);
        previousView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        shareButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
        pathView.getPaint().setFakeBoldText(true);

        findViewById(R.id.bt_media_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        });

        // load resources
        rmapplication myapp = (rmapplication) this.getApplication();
        controller = myapp.getMediaController();
        files = myapp.getSelectedFiles();
        index = myapp.getCurrentIndex();
        myapp.setCurrentIndex(index);
        titleView.setText("Play");

        // May call finish() when there are no files, which is why the autoplay check below tests
        // isFinishing.
        updateView();

        // target device
        device = myapp.getSelectedDevice();

        // Must run before the poller starts, since each poll pass posts to the handler.
        initHandler();

        applyTheme();
        // start polling
        poller = new PlaybackPoller();
        poller.start();

        Intent intent = getIntent();
        boolean autoPlay = intent.getBooleanExtra("autoPlay", true);
        // Autoplay is on unless the caller passes autoPlay false.
        if (autoPlay && !isFinishing()){
            //start playing
            playUri(device, files.get(index).getPath());
        }

        // load ad; shown at most once an hour, time kept in minutes
        ProLicense proLicense = new ProLicense(this);
        // The default is the current minute minus 61, so a first launch counts as over an hour
        // ago. For example, at minute 1000 with nothing stored, 1000 − 939 = 61 > 60. The new time
        // is stored once the hour has passed, before the license is checked.
        long lastshowad = PreferenceHelper.getInstance(this).getLong("lastshowad",
                (System.currentTimeMillis()/1000/60 - 61));
        boolean isShow = false;
        if ((System.currentTimeMillis()/1000/60 - lastshowad) > 60){
            PreferenceHelper.getInstance(this).putLong("lastshowad",
                    (System.currentTimeMillis()/1000/60));
            isShow = true;
        }
        if (proLicense.isAdsEnabled() && isShow){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener(){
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
                    // The ad is shown as soon as it loads rather than at a later point in the
                    // flow, unless the screen is gone by then.
                    if (!destroyed) {
                        interstitialAd.show();
                    }
                }
            });
            interstitialAd.loadAd(adRequest);

        }
    }

    /**
     * Shows the current file's name, then either an image preview or the playback controls, chosen
     * by file extension.
     */
    private void updateView() {
        // This screen depends on the file list held by the application object; it finishes when
        // that list is missing or empty.
        if (files == null || files.isEmpty()) {
            finish();
            return;
        }
        File file = files.get(index);

        if (file != null) {
            pathView.setText(files.get(index).getName());
            ImageView imageView = (ImageView) findViewById(R.id.iv_image);
            // The preview is the screen width less 40 dp, at a 4:3 ratio. Example: 1080 px minus
            // 120 px (40 dp at density 3) gives 960 × 720.
            int width = (int) DimenUtil.getScreenWidth(this) - (int) DimenUtil.dpToPx(this, 40.0F);
            File f = files.get(index);
            if (isImageFile(f.getName())){
                imageView.setVisibility(View.VISIBLE);
                curTimeView.setVisibility(View.INVISIBLE);
                playSeekBar.setVisibility(View.INVISIBLE);
                volumeSeekBar.setVisibility(View.INVISIBLE);
                volumeDownView.setVisibility(View.INVISIBLE);
                volumeUpView.setVisibility(View.INVISIBLE);
                Picasso.with(this).load(f).resize(width, width * 3 / 4).centerCrop().into(imageView);
            }else{
                imageView.setVisibility(View.INVISIBLE);
                curTimeView.setVisibility(View.VISIBLE);
                playSeekBar.setVisibility(View.VISIBLE);
                volumeSeekBar.setVisibility(View.VISIBLE);
                volumeDownView.setVisibility(View.VISIBLE);
                volumeUpView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stopping the poller lets its loop end after the current pass; the recheck of running inside
     * the loop keeps that pass from posting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        poller.stopPolling();
        poller = null;
        destroyed = true;
    }

    /**
     * Only message 3 is handled; it reads the fields the poller last wrote.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                        // update play view

                        if (!trackingPlay) {
                            curTimeView.setText(curTime);
                            // The bar shows elapsed time as a percentage of total. Example: total
                            // 250 s and current 100 s give 40. An unknown duration (0) fills the
                            // bar. A current time past the total leaves the bar where it was.
                            int total = parseTime(duration);

                            int curSeconds = parseTime(curTime);
                            if (total == 0) {
                                playSeekBar.setProgress(100);
                            }

                            if (total > 0 && curSeconds >= 0 && total >= curSeconds) {
                                final int percent = curSeconds * 100 / total;
                                playSeekBar.setProgress(percent);
                            }
                        }
                        if (!trackingVolume) {
                            volumeSeekBar.setProgress(volume);
                        }
                        if (playing) {
                            playView.setImageResource(R.drawable.ic_pause_black_24dp);
                        } else {
                            playView.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }

                }
            }
        };

    }

    /**
     * The default theme is "red". An unknown theme name leaves the layout's own background.
     */
    private void applyTheme() {
        String theme = PreferenceHelper.getInstance(this).getString("theme", "red");
        View mainLayout = findViewById(R.id.ll_general);

        if (theme.equals("blue")) {
            mainLayout.setBackgroundResource(R.drawable.blue_bg);
        }else if (theme.equals("red")) {
            mainLayout.setBackgroundColor(Color.parseColor("#8d5e11"));
        }else if (theme.equals("dark")) {
            mainLayout.setBackgroundColor(Color.parseColor("#000000"));
        }else if (theme.equals("green")) {
            mainLayout.setBackgroundResource(R.drawable.green_bg);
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
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    public void onClick(View view) {
        // Only the previous, play and next views act here; other clicks reach default and do
        // nothing.
        switch (view.getId()) {
            case R.id.iv_previous:
                playPrevious();
                break;
            case R.id.iv_play:
                // The toggle uses the last polled state, so the icon changes only at the next
                // poll.
                setPlaying(!playing);
                break;
            case R.id.iv_next:
                playNext();
                break;
            default:
                break;
        }
    }

    /**
     * Loops until stopPolling. Each pass makes four renderer queries, updates the shared fields,
     * posts message 3 and sleeps one second.
     */
    public class PlaybackPoller extends Thread {
        /**
         * Volatile so that a stop from the UI thread is seen by the polling thread.
         */
        private volatile boolean running = true;

        public void stopPolling() {
            running = false;
        }

        public void run() {
            // Captured once, so later changes to controller or device are not seen by this thread.
            MediaController render = controller;
            Device dev = device;
            while (running) {
                try {
                    duration = render.getduration(dev);
                    curTime = render.getplaycurtime(dev);
                    String state = render.getTransport(dev);
                    volume = render.getplayvolume(dev);
                    // Checked again because stopPolling may be called during the slow queries; no
                    // message is posted after it.
                    if (running) {

                        // Any other transport state leaves playing as it was.
                        if (state.equals("STOPPED")) {
                                playing = false;
                        } else if (state.equals("PLAYING")) {
                            playing = true;
                        } else if (state.equals("TRANSITIONING")) {
                            playing = true;
                        } else if (state.equals("PAUSED_PLAYBACK")) {
                            playing = false;
                        }

                        handler.sendEmptyMessage(3);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns seconds into "HH:MM:SS"; hours do not wrap. Example: 3725 gives "01:02:05".
     */
    private String formatTime(int time) {
        int second = time % 60;
        int minutes = (time / 60) % 60;
        int hour = time / 3600;
        return String.format("%02d:%02d:%02d", hour,
                minutes, second);

    }

    /**
     * Uses java.sql.Time.valueOf, which takes "hh:mm:ss". Null or malformed text gives 0, which
     * callers treat as an unknown duration. Example: "01:02:05" gives 3725.
     */
    private int parseTime(String string) {
        try {
            if (string != null) {
                Time time = Time.valueOf(string);
                return time.getHours() * 3600 + time.getMinutes() * 60
                        + time.getSeconds();
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /**
     * Stops at the last item without wrapping. An entry that is not a regular file updates the
     * view but is not played.
     */
    public void playNext() {
        if (index < files.size() - 1) {
            index++;
            ((rmapplication) this.getApplication()).setCurrentIndex(index);
            //update view with new index
            updateView();
            //play current
            if (files.get(index).isFile()) {
                playUri(device, files.get(index).getPath());
            }
        }
    }

    /**
     * Stops at the first item without wrapping; like playNext, it plays only regular files.
     */
    public void playPrevious() {
        if (index != 0) {
            index--;
            ((rmapplication) this.getApplication()).setCurrentIndex(index);
            //update view with new index
            updateView();
            //play current
            if (files.get(index).isFile()) {
                playUri(device, files.get(index).getPath());
            }
        }
    }

    /**
     * On its own thread, stops the renderer if it was last seen playing, then sets the URI and
     * plays only if setting the URI returned true. Errors are swallowed.
     */
    public void playUri(final Device dev, final String uri) {
        class PlayThread extends Thread {
            public void run() {
            MediaController render = controller;
            try {
                if (playing) {
                    render.stop(dev);
                }
                if (render.msi_seturi(dev, uri)) {
                    render.play(dev);
                }
            } catch (Exception e) {
            }
        }
    }
        new PlayThread().start();
    }

    /**
     * Sends play or pause on a separate thread; the playing flag changes only when the poller next
     * reads the transport state.
     */
    public void setPlaying(final boolean play) {
        class PlayPauseThread extends Thread {
            public void run() {
                MediaController render = controller;
                Device dev = device;
                try {
                    if (play) {
                        render.play(dev);
                    } else {
                        render.pause(dev);
                    }
                } catch (Exception e) {
                }
            }
        }
        new PlayPauseThread().start();

    }

    /**
     * Compares the text after the last dot, in lower case, with six image extensions. Example:
     * "IMG.JPG" gives "jpg", which is true. A name with no dot compares the whole name.
     */
    public boolean isImageFile(String filePath) {
        String fileImageEnd = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        if (fileImageEnd.compareTo("png") == 0 || fileImageEnd.compareTo("jpg") == 0
                || fileImageEnd.compareTo("gif") == 0 || fileImageEnd.compareTo("jpeg") == 0 || fileImageEnd.compareTo("bmp") == 0
                || fileImageEnd.compareTo("jpe") == 0) {
            return true;
        }
        return false;
    }
}
