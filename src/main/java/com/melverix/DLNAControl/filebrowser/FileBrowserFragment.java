/*
 * Android fragment that browses files under /sdcard and plays a tapped file either on the phone or
 * on a chosen UPnP renderer. onCreate and onViewCreated pick the initial play target, and
 * onViewCreated then builds a DirectoryBrowser. The browser owns the current folder and refills
 * the shared fileList, which FileListAdapter renders and openEntry indexes by list position. A
 * tapped file is exposed as an HTTP URL on the device's Wi-Fi address. The play target is kept in
 * the isLocalPlay field and persisted in PreferenceHelper under "isLocalPlay" and "renderUDN"; the
 * chosen Device is also stored on the application object.
 */
package com.melverix.DLNAControl.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.activity.LocalRenderActivity;
import com.melverix.DLNAControl.globalapplication.rmapplication;
import com.melverix.DLNAControl.util.PreferenceHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.util.HomeMediaUtils;

public class FileBrowserFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    /**
     * Shared by DirectoryBrowser and FileListAdapter; loadFiles clears and refills this same list,
     * so list positions in the view always index it.
     */
    private List<File> fileList = new ArrayList<>();
    private ListView fileListView = null;
    private View rendererView;
    private TextView pathView;

    private MediaController mediaController;
    private DirectoryBrowser directoryBrowser;
    /**
     * True means play through an Android intent on this device; false means hand off to
     * LocalRenderActivity with a selected renderer.
     */
    private boolean isLocalPlay = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        rmapplication application = (rmapplication) activity.getApplication();
        mediaController = application.getMediaController();

        application.setServerEnabled(true);

        // Remote play is chosen only when the application's selected device is still present,
        // matched by UDN, in the controller's current renderer list.
        if (application.getSelectedDevice() != null) {
            DeviceList deviceList = mediaController.getRendererDeviceList();
            for (int i = 0; i < deviceList.size(); i++) {
                if (application.getSelectedDevice().getUDN().equals(deviceList.getDevice(i).getUDN())) {
                    isLocalPlay = false;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mediaserver, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs after onCreate, so this stored preference replaces whatever onCreate
        // derived from the selected device.
        isLocalPlay = PreferenceHelper.getInstance(getActivity()).getBoolean("isLocalPlay", true);

        rendererView = view.findViewById(R.id.ll_renderer);
        rendererView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog listener below indexes this same list reference, fetched when the
                // renderer row was tapped.
                final DeviceList deviceList = mediaController.getRendererDeviceList();

                // Slot 0 is reserved for local play, so with two renderers the dialog shows three
                // entries.
                String[] renderers = new String[deviceList.size() + 1];
                renderers[0] = "Local play";
                for (int i = 0; i < deviceList.size(); i++) {
                    renderers[i + 1] = deviceList.getDevice(i).getFriendlyName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choice renderer:")
                        .setItems(renderers, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                if (position == 0) {
                                    //local play
                                    isLocalPlay = true;
                                    // Persisted so that later onViewCreated calls and openEntry
                                    // see the same choice.
                                    PreferenceHelper.getInstance(getActivity()).putBoolean("isLocalPlay", true);
                                } else {
                                    isLocalPlay = false;
                                    PreferenceHelper.getInstance(getActivity()).putBoolean("isLocalPlay", false);

                                    // The dialog position is shifted back by one to undo the
                                    // reserved local-play slot, e.g. position 3 picks device 2 of
                                    // the list the dialog shows.
                                    Device device = deviceList.getDevice(position - 1);
                                    ((rmapplication) activity.getApplication()).setSelectedDevice(device);
                                    // The UDN, not the Device object, is saved because openEntry
                                    // re-resolves it against a fresh renderer list before playing.
                                    PreferenceHelper.getInstance(getActivity()).putString("renderUDN", device.getUDN());
                                }
                            }
                        });
                builder.create().show();
            }
        });

        pathView = (TextView) view.findViewById(R.id.tv_path);

        fileListView = (ListView) view.findViewById(R.id.lv_files);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built over fileList, so the row position is also the fileList
                // index.
                directoryBrowser.openEntry(position);
            }
        });

        // Must come after pathView and fileListView are assigned, because the constructor writes
        // the path label and loadFiles sets the list adapter.
        directoryBrowser = new DirectoryBrowser(new File("/sdcard"), getActivity());
        directoryBrowser.loadFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only valid after onViewCreated; directoryBrowser is null before that.
     */
    public void goBack() {
        directoryBrowser.navigateUp();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The suffix is everything after the last dot, lowercased, so "Photo.JPG" gives "jpg" and
     * matches. With no dot, lastIndexOf returns -1 and the whole path becomes the suffix, which
     * never equals these short extensions.
     */
    public  boolean isImageFile(String path) {
        String suffix = path.substring(path.lastIndexOf(".") + 1).toLowerCase();

        if (suffix.compareTo("png") == 0 || suffix.compareTo("jpg") == 0 || suffix.compareTo("gif") == 0
                || suffix.compareTo("jpeg") == 0 || suffix.compareTo("bmp") == 0 || suffix.compareTo("jpe") == 0) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same suffix rule as isImageFile, applied to audio extensions.
     */
    private boolean isAudioFile(String path) {
        String suffix = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        if (suffix.compareTo("mp3") == 0 || suffix.compareTo("wma") == 0 || suffix.compareTo("m3u") == 0
                || suffix.compareTo("m4a") == 0 || suffix.compareTo("m4b") == 0 || suffix.compareTo("midi") == 0
                || suffix.compareTo("mid") == 0) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same suffix rule, applied to video extensions.
     */
    private boolean isVideoFile(String path) {
        String suffix = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        if (suffix.compareTo("3gpp") == 0 || suffix.compareTo("3gp") == 0 || suffix.compareTo("avi") == 0
                || suffix.compareTo("rm") == 0 || suffix.compareTo("rmvb") == 0 || suffix.compareTo("mov") == 0
                || suffix.compareTo("mp4") == 0 || suffix.compareTo("mpeg") == 0 || suffix.compareTo("mpe") == 0
                || suffix.compareTo("wmv") == 0 || suffix.compareTo("asf") == 0 || suffix.compareTo("flv") == 0
                || suffix.compareTo("m4v") == 0 || suffix.compareTo("mkv") == 0) {
            return true;
        }

        return false;
    }

    public class FileListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        List<File> files;

        public FileListAdapter(Context context, List<File> files) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the File; callers use fileList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vlist_files, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            TextView textView = (TextView) convertView.findViewById(R.id.title);

            String filename = files.get(position).getName();
            int namelen = filename.length();
            // Names longer than 35 characters become the first 27 characters, then "...", then the
            // last 7, for 37 characters in total. For a 40-character name this keeps indexes 0–26
            // and 33–39, so the extension stays visible.
            if (namelen > 35) {
                filename = filename.substring(0, 27) + "..." + filename.substring(namelen - 7, namelen);
            }
            textView.setText(filename);

            // A recycled row may still be loading an earlier image thumbnail.
            Picasso.with(context).cancelRequest(imageView);
            // Directories are tested first, so a folder named "x.jpg" still gets the folder icon.
            if (files.get(position).isDirectory()) {
                imageView.setImageResource(R.drawable.ic_folder_black_24dp);
            } else if (isImageFile(files.get(position).getPath())) {
                // The file is decoded as a 168x128 center-cropped thumbnail, with the placeholder
                // drawable shown until loading finishes.
                Picasso.with(context).load(files.get(position)).resize(168, 128).centerCrop()
                        .placeholder(R.drawable.ic_panorama_black_24dp).into(imageView);
            } else if (isAudioFile(files.get(position).getPath())) {
                imageView.setImageResource(R.drawable.ic_audiotrack_black_24dp);
            } else if (isVideoFile(files.get(position).getPath())) {
                imageView.setImageResource(R.drawable.ic_movie_black_24dp);
            } else {
                imageView.setImageResource(R.drawable.ic_content_paste_black_24dp);
            }

            return convertView;
        }
    }

    /**
     * Inner class that reads and writes the fragment's fileList, fileListView, pathView and
     * isLocalPlay directly.
     */
    public class DirectoryBrowser {
        private File currentDir;
        private Context context;

        public DirectoryBrowser(File initialDir, Context context) {
            this.currentDir = initialDir;
            this.context = context;

            pathView.setText(getString(R.string.dlna_path) + ": " + currentDir.getPath());
        }

        /**
         * Entries are sorted by File's natural path order. Names starting with a dot are skipped,
         * so list positions index fileList and not the raw listing. A folder that can't be listed
         * shows as empty.
         */
        private void loadFiles() {
            fileList.clear();
            File[] files = currentDir.listFiles();
            if (files != null) {
                // Sorting happens before the dot filter, so hidden entries never shift the order
                // of the visible ones.
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].getName().startsWith(".")) {
                        fileList.add(files[i]);
                    }
                }
            }
            // A new adapter is attached on every load, over the same fileList instance.
            fileListView.setAdapter(new FileListAdapter(context, fileList));
        }

        public void navigateUp() {
            // "/sdcard" is the browsing root, compared as an exact path string. At the root the
            // folder does not change, and the call only sets the server flag to true, matching
            // onCreate.
            if (currentDir.getPath().equals("/sdcard")) {
                ((rmapplication) getActivity().getApplication()).setServerEnabled(true);
            } else {
                // Starting at "/sdcard" and descending only through listed children keeps every
                // parent inside the root, so repeated calls stop at the check above.
                currentDir = currentDir.getParentFile();
                loadFiles();
                pathView.setText(getString(R.string.dlna_path) + ": " + currentDir.getPath());
            }
        }

        public void openEntry(int position) {
            // currentDir is read from fileList before loadFiles replaces its contents, after which
            // this position no longer refers to the same entry.
            if (fileList.get(position).isDirectory()) {
                currentDir = fileList.get(position);
                pathView.setText(getString(R.string.dlna_path) + ": " + currentDir.getPath());
                ((rmapplication) getActivity().getApplication()).setServerEnabled(false);

                loadFiles();
            } else {
                HomeMediaUtils mediaUtils = new HomeMediaUtils();
                String ip = mediaUtils.wifiAddress();
                // When no Wi-Fi address is available, tapping a file does nothing.
                if (ip != null) {
                    // The one-argument URLEncoder.encode uses the platform default charset and
                    // encodes the whole path. For example, "/sdcard/a b.mp3" becomes
                    // "%2Fsdcard%2Fa+b.mp3".
                    String url = "http://" + ip + ":38520/filename=" + URLEncoder.encode(fileList.get(position).getPath());
                    Log.i("render to play URL:", url);

                    // Re-resolves the saved renderer by UDN. If it is no longer discovered,
                    // isLocalPlay stays true from the reset below, so this and later taps fall
                    // back to local play.
                    if (!isLocalPlay) {
                        String renderUDN = PreferenceHelper.getInstance(getActivity()).getString("renderUDN", "");
                        DeviceList deviceList = mediaController.getRendererDeviceList();
                        isLocalPlay = true;
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (renderUDN.equals(deviceList.getDevice(i).getUDN())) {
                                ((rmapplication) getActivity().getApplication()).setSelectedDevice(deviceList.getDevice(i));
                                isLocalPlay = false;
                                break;
                            }
                        }
                    }

                    if (isLocalPlay) {
                        try {
                            Intent intent = new Intent().putExtra("autoPlay", true);
                            Uri data = Uri.parse(url);
                            if (isAudioFile(fileList.get(position).getPath())) {
                                intent.setDataAndType(data, "audio/*");
                            } else if (isImageFile(fileList.get(position).getPath())) {
                                intent.setDataAndType(data, "image/*");
                            } else if (isVideoFile(fileList.get(position).getPath())) {
                                intent.setDataAndType(data, "video/*");
                            } else {
                                intent.setDataAndType(data, "*/*");
                            }
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.dlna_no_app_play), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        rmapplication application = (rmapplication) getActivity().getApplication();
                        // The whole listing, directories included, is handed over with the tapped
                        // index, so the index refers to the list as it stood at this tap.
                        application.setSelectedFiles(fileList);
                        application.setCurrentIndex(position);

                        // Request code 105 identifies this launch in an activity result; the
                        // push_left animations are applied right after it starts.
                        startActivityForResult(new Intent(context, LocalRenderActivity.class).putExtra("autoPlay", true), 105);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        }
    }

}
