/*
 * Browses a UPnP media server's content directory and plays the chosen item either on this device
 * or on a network renderer. The controller and the server device come from the rmapplication
 * object. DirectoryBrowser runs each browse on a BrowseThread and passes the result to the UI
 * thread through the handler, which swaps in the new list and adapter. Stacks of container ids and
 * titles let openItem descend into a folder and goBack return from it. The localPlay flag and the
 * "renderUDN" preference decide whether an item opens in an Android viewer or in
 * MediaRenderActivity.
 */
package com.melverix.DLNAControl.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.activity.MediaRenderActivity;
import com.melverix.DLNAControl.globalapplication.rmapplication;
import com.melverix.DLNAControl.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class MediaServerFragment extends Fragment implements OnClickListener {
	private MediaController mediaController;
	/**
	 * The server's root device, taken from the application. When it is null, no browser is created
	 * and nothing is loaded.
	 */
	private Device device = null;
	private Activity activity;
	private DirectoryBrowser browser;
	private ListView fileList = null;
	private TextView pathView;
	private View rendererView;
	private Handler handler;
	/**
	 * The list the current adapter shows. It is replaced, not modified, and only on the UI thread
	 * after a load.
	 */
	private List<ContentNode> contentNodes = new ArrayList<ContentNode>();
	/**
	 * True opens items with a local viewer; false sends them to the selected network renderer.
	 */
	private boolean localPlay = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=getActivity();
		initHandler();
		rmapplication global = (rmapplication)(activity.getApplication());
		mediaController = global.getMediaController();
		device = global.getRootDevice();
		// Set to true while at the root. openItem clears it on entering a folder, and goBack sets
		// it again at the root.
		global.setServerEnabled(true);
		
		// localPlay becomes false only if the previously selected renderer is still in the
		// discovered list, matched by UDN.
		if(global.getSelectedDevice()!=null){
			Log.i("getDevice","is not null");
			DeviceList devList = mediaController.getRendererDeviceList();
			for (int i = 0; i < devList.size(); i++) {
				if(global.getSelectedDevice().getUDN().equals(devList.getDevice(i).getUDN())){
					localPlay = false;
					break;
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_mediaserver, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// onViewCreated runs after onCreate, so this stored choice replaces the value onCreate
		// derived.
		localPlay=PreferenceHelper.getInstance(getActivity()).getBoolean("isLocalPlay",true);
		rendererView=view.findViewById(R.id.ll_renderer);
		rendererView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int i=0;
				final DeviceList devList = mediaController.getRendererDeviceList();
				// The array has one slot more than the renderer count, for the local option at
				// index 0. For example, two renderers give a three-row dialog.
				final String [] devNameList = new String[devList.size() + 1];
				
				devNameList[0] = "Local play";
				for (i = 0; i < devList.size(); i++)
					devNameList[i+1] = devList.getDevice(i).getFriendlyName();
					// Only the assignment above belongs to the loop; the dialog is built once,
					// after it ends.
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getActivity());
					builder
						.setTitle("Choice renderer:")
						.setItems(devNameList, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								if (which == 0){
									localPlay = true;
									PreferenceHelper.getInstance(getActivity()).putBoolean("isLocalPlay",localPlay);
								}
								else {
									localPlay = false;
									PreferenceHelper.getInstance(getActivity()).putBoolean("isLocalPlay",localPlay);
									// Row 0 is local playback, so which-1 maps the row back to its
									// index in the renderer list the dialog shows.
									Device mediaRenderer = devList.getDevice(which-1);
									((rmapplication)(activity.getApplication())).setSelectedDevice(mediaRenderer);
									// The UDN is stored so that openItem can find the same
									// renderer again in a freshly fetched list.
									PreferenceHelper.getInstance(getActivity()).putString("renderUDN", mediaRenderer.getUDN());
								}
							}
						});
	                AlertDialog dialog = builder.create();
	                dialog.show();
			}
		});
		
		
		pathView = (TextView) view.findViewById(R.id.tv_path);
		fileList = (ListView) view.findViewById(R.id.lv_files);
		fileList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions map directly into contentNodes, because the adapter is built from that
				// list.
				browser.openItem(position);
				
			}
		});
		
		if (device!=null)
        {
            browser = new DirectoryBrowser(activity, device);
            browser.startLoading();
        }
	}
	
	private void initHandler() {
		handler = new Handler() {
			// Messages 1 and 2 are handled. The 0 sent when loading starts falls through, so nothing
			// happens for it.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// content of the current directory has been loaded
				case 1:
					// This runs on the thread that created the handler in onCreate, so the list and
					// the adapter are replaced together on the UI thread. The browse itself runs
					// elsewhere.
					contentNodes = browser.loadedNodes;
					browser.refreshList();
					break;
				// the current directory could not be loaded
				case 2:
					Toast.makeText(activity, R.string.dlna_browse_failed, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	public class BrowseThread extends Thread {
        @Override
        public void run() {
            try {
                // If loadContent throws, message 1 is never sent and the list keeps showing the
                // previous contents; message 2 tells the user.
                handler.sendEmptyMessage(0);
                browser.loadContent();
                handler.sendEmptyMessage(1);

            } catch (Exception ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(2);
            }
        }
    }
	
	public class DirectoryBrowser{
		/**
		 * The id of the container being shown. "0" is the root, which goBack treats as the top
		 * level.
		 */
		private String currentId = "0";
		String url;
		List<ContentNode> loadedNodes;
		/**
		 * idStack holds the parent ids to return to and titleStack the names shown in the path.
		 * The two are always pushed and popped together.
		 */
		Stack<String> idStack = new Stack<String>();
		Stack<String> titleStack = new Stack<String>();
		private Device device;
		private Context context;
		public DirectoryBrowser(Context context_,
				Device mediaServer) {
			currentId = "0";
			this.device = mediaServer;
			this.context = context_;
			// The adapter is bound to the contentNodes list; each later load swaps in a new list
			// and rebinds it.
			refreshList();
			idStack.clear();
			titleStack.clear();
			updatePath();
		}
		
		private void updatePath() {
			// Example: with titles Music then Albums on the stack, the text becomes the path label
			// followed by "Music/Albums".
			pathView.setText(getString(R.string.dlna_path)+": ");
			for (int i = 0; i < titleStack.size(); i++) {
				pathView.append(titleStack.get(i));
				if (i != titleStack.size() - 1)
					pathView.append("/");
			}
		}
		
		public void refreshList(){
			
			fileList.setAdapter(new ContentAdapter(context, contentNodes));
		}
		public void loadContent() {
			// Runs on BrowseThread. loadedNodes is read by the handler only after message 1, which
			// is sent once this method returns.
			ContainerNode contentDirectory = mediaController.browse(device,
					currentId, false);
			// contentNodes is the list the adapter reads, so a new list is filled here and the
			// handler swaps it in on the UI thread.
			List<ContentNode> nodes = new ArrayList<ContentNode>();
			for (int i = 0; i < contentDirectory.getNContentNodes(); i++) {
				ContentNode contentNode = contentDirectory.getContentNode(i);
				// A node with id "0", the id this class uses for the root, is left out of the
				// list.
				if (!contentNode.getID().equals("0")) {
					nodes.add(contentNode);
				}
			}
			loadedNodes = nodes;
		}
		public void startLoading() {
			new BrowseThread().start();
		}
		public void openItem(int position) {
			// A null list or a position at or past the end does nothing.
			if ((contentNodes==null)||(position>=contentNodes.size()))
	                return;
			if (contentNodes.get(position).isContainerNode()) {
				// The current id is pushed before it is replaced, so goBack can return to it. The
				// path text updates at once while the load runs in the background.
				idStack.push(currentId);
				currentId = contentNodes.get(position).getID();
				titleStack.push(contentNodes.get(position).getTitle());
				startLoading();
				updatePath();
				((rmapplication)(getActivity().getApplication())).setServerEnabled(false);
			} else if (contentNodes.get(position).isItemNode()) {
				ItemNode itemNode = (ItemNode) contentNodes.get(position);
				ResourceNode resNode = itemNode.getFirstResource();
				if (resNode == null)
					return;
				url = resNode.getURL();
				// Items with no resource or an empty URL are ignored without any message.
				if ((url == null) || (url.length() <= 0))
					return;
				String upnpClass = contentNodes.get(position).getUPnPClass();
				
				// The item's UPnP class and title are copied onto its resource node before
				// playback.
				resNode.setResType(upnpClass);
				resNode.setResTitle(contentNodes.get(position).getTitle());
				
				// A renderer choice is checked against the current renderer list by its stored
				// UDN. If the renderer is gone, localPlay falls back to true and stays true for
				// later items.
				if(!localPlay){
					String renderUDN= PreferenceHelper.getInstance(getActivity()).getString("renderUDN", "");
					final DeviceList devList = mediaController.getRendererDeviceList();
					localPlay = true;
					for (int i = 0; i < devList.size(); i++) {
						String selUDN = devList.getDevice(i).getUDN();
						if(renderUDN.equals(selUDN)){
							((rmapplication)(getActivity().getApplication())).setSelectedDevice(devList.getDevice(i));
							localPlay
							= false;
							break;
						}
						}
				}
				if (localPlay){
					try {
						Intent intent = new Intent().putExtra("autoPlay", true);
						Uri contentUri = Uri.parse(url);
						if (resNode.isAudioClass(upnpClass))
							intent.setDataAndType(contentUri, "audio/*");
						else if (resNode.isImageClass(upnpClass))
							intent.setDataAndType(contentUri, "image/*");
						else if (resNode.isVideoClass(upnpClass))
							intent.setDataAndType(contentUri, "video/*");
						else
							intent.setDataAndType(contentUri, "*/*");
						intent.setAction(Intent.ACTION_VIEW);
						MediaServerFragment.this.startActivity(intent);
					}catch (Exception e) {
					    Toast.makeText(context,getString(R.string.dlna_no_app_play), Toast.LENGTH_SHORT).show();// no app can match to play the media
					}
				}
				else{
					((rmapplication)(getActivity().getApplication())).setContentNodes(contentNodes);
					((rmapplication)(getActivity().getApplication())).setCurrentIndex(position);

                    // The renderer screen gets the whole list and the index through the
                    // application object, both set just above. Request code 105.
                    MediaServerFragment.this.startActivityForResult(new Intent(context,MediaRenderActivity.class).putExtra("autoPlay", true),105);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		}
		
		public void goBack() {
			// At the root only the enabled flag is set. Otherwise the parent id and title are
			// popped and that container is reloaded.
			if (currentId.equals("0")){
				((rmapplication)(getActivity().getApplication())).setServerEnabled(true);
			}
			else if (!idStack.empty()) {
				currentId = idStack.pop();
				titleStack.pop();
				startLoading();
				updatePath();
			}
		}
		
		
	}
	
	public class ContentAdapter extends BaseAdapter {
	    /**
	     * Keeps the list it was given. Each load creates a new adapter rather than changing this
	     * one.
	     */
	    private List <ContentNode> nodes = null;
		private Context context;
		private LayoutInflater inflater;
		
	    public ContentAdapter(Context context_, List<ContentNode> nodes_){
	    	nodes = nodes_;
	    	context = context_;
	    	inflater = LayoutInflater.from(context);
	    }
	    public int getCount() 
	    { 
	          return nodes.size(); 
	    } 
	
	    public Object getItem(int position)
	    { 
	          // Returns the position itself, not the node.
	          return position; 
	    } 
	
	    public long getItemId(int position) 
	    { 
	          return position; 
	    } 
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if (convertView == null) {
	    		convertView = inflater.inflate(R.layout.vlist_files, null);
	    		}
			ImageView thumb = (ImageView)convertView.findViewById (R.id.img);
    		TextView file = (TextView)convertView.findViewById(R.id.title);
    		String title = nodes.get(position).getTitle();
    		int len = title.length();
    		// Titles longer than 35 characters keep the first 27 and the last 7 characters with
    		// "..." between them, so a 40-character title becomes 37 characters.
    		if (len > 35) 
    			title = title.substring(0, 27)+ "..." + title.substring(len - 7, len);
    		file.setText(title);
			// A recycled row may still be loading an earlier image thumbnail.
			Picasso.with(context).cancelRequest(thumb);
			if (nodes.get(position).isContainerNode())
				thumb.setImageResource(R.drawable.ic_folder_black_24dp);
			else {
				// The item's first resource picks the icon. Image items load a 168x128
				// center-cropped thumbnail from the resource URL.
				ResourceNode resNode = ((ItemNode)contentNodes.get(position)).getFirstResource();
				String upnpClass = contentNodes.get(position).getUPnPClass();
				if (resNode == null)
					thumb.setImageResource(R.drawable.ic_content_paste_black_24dp);
				else if (resNode.isImageClass(upnpClass))
					Picasso.with(context).load(resNode.getURL()).resize(168, 128).centerCrop().into(thumb);
				else if (resNode.isAudioClass(upnpClass))
					thumb.setImageResource(R.drawable.ic_audiotrack_black_24dp);
				else if (resNode.isVideoClass(upnpClass))
					thumb.setImageResource(R.drawable.ic_movie_black_24dp);
				else
					thumb.setImageResource(R.drawable.ic_content_paste_black_24dp);
			}
			
			return convertView;
	}	
	    
	}
	/**
	 * Lets the host step up one folder through the browser.
	 */
	public void goBack() {
		browser.goBack();
	}

	@Override
	public void onClick(View v) {
		
	}
}
