/*
 * Shows a general settings screen. Two seek bars and three check-box rows are loaded from
 * PreferenceHelper, and every change is written straight back under the same keys. Tapping a row
 * flips its box and saves the new value. onCreate also binds to the wallet billing service through
 * bindServiceProxyWallet; when no wallet is installed, a local stub binder is passed to the static
 * connection instead, so billingService is still set. The background follows the stored theme each
 * time the screen resumes.
 */
package com.melverix.DLNAControl.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.appcoins.sdk.billing.helpers.IBinderWalletNotInstalled;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.util.PreferenceHelper;

public class GeneralActivity extends AppCompatActivity implements OnClickListener {
	private Button backButton;
	private SeekBar mouseSeekBar;
	private SeekBar scrollSeekBar;
	private CheckBox scrollDirectionBox;
	private CheckBox leftHandedBox;
	private CheckBox floatBox;
	private View leftHandedRow;
	private View scrollDirectionRow;
	private View floatButtonRow;
	private View restoreRow;
	private View removeAdsRow;

	/**
	 * Set and cleared only by the connection callbacks: null until connected and again after a
	 * disconnect. onDestroy unbinds only while it is non-null.
	 */
	private AppcoinsBilling billingService;
	/**
	 * Static so that the static startWalletWhenNotInstalled can reach a connection. It holds the
	 * connection of whichever instance of this activity last ran its field initialisers.
	 */
	private static volatile ServiceConnection activeServiceConnection;

	/**
	 * The field initialiser stores one new connection in both this instance field and the static
	 * field, before onCreate runs.
	 */
	ServiceConnection serviceConnection = activeServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is either the bound wallet service or the not-installed stub, and both
			// are wrapped the same way.
			billingService = AppcoinsBillingStubHelper.Stub.asInterface(service);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		backButton = (Button)findViewById(R.id.bt_media_back);
		mouseSeekBar= (SeekBar)findViewById(R.id.sb_mouse);
		scrollSeekBar= (SeekBar)findViewById(R.id.sb_scroll);
		scrollDirectionBox = (CheckBox)findViewById(R.id.cb_general_scrolldirection);
		leftHandedBox=(CheckBox)findViewById(R.id.cb_general_lefthanded);
		floatBox = (CheckBox)findViewById(R.id.cb_general_showfloat);
		
		leftHandedRow=findViewById(R.id.rl_lefthanded);
		scrollDirectionRow=findViewById(R.id.rl_scrolldirection);
		floatButtonRow=findViewById(R.id.rl_showfloatbutton);
		removeAdsRow=findViewById(R.id.rl_removeads);
		restoreRow=findViewById(R.id.rl_restore);
		
		leftHandedRow.setOnClickListener(this);
		scrollDirectionRow.setOnClickListener(this);
		floatButtonRow.setOnClickListener(this);
		removeAdsRow.setOnClickListener(this);
		restoreRow.setOnClickListener(this);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				GeneralActivity.this.finish();
			}
		});
		// The defaults of 60 apply when nothing is stored yet. The listeners are attached only
		// after these calls, so restoring the values does not fire them.
		mouseSeekBar.setProgress(PreferenceHelper.getInstance(this).getInt("progress", 60));
		scrollSeekBar.setProgress(PreferenceHelper.getInstance(this).getInt("scroll", 60));
		
		scrollDirectionBox.setChecked(PreferenceHelper.getInstance(this).getBoolean("scrolldirection", false));
		leftHandedBox.setChecked(PreferenceHelper.getInstance(this).getBoolean("lefthand", false));
		floatBox.setChecked(PreferenceHelper.getInstance(this).getBoolean("showfloat", false));
		mouseSeekBar.setOnSeekBarChangeListener(seekBarListener);
		scrollSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		String PackageName;
        // The bind intent is limited to the package that util reports for the billing service.
        PackageName = util.getBillingServicePackageProxy();
        Intent serviceintent = new Intent("com.appcoins.wallet.iab.action.BIND");
        serviceintent.setPackage(PackageName);
        // The boolean result is not kept here; billingService changes only through the connection
        // callbacks.
        bindServiceProxyWallet(this, serviceintent, serviceConnection, BIND_AUTO_CREATE);

    }

	private void applyTheme(){
		// A theme name matching none of the branches leaves the layout's own background unchanged.
		String theme=PreferenceHelper.getInstance(this).getString("theme", "blue");
		View viewGroup=findViewById(R.id.ll_general);
		if(theme.equals("blue")){
			viewGroup.setBackgroundResource(R.drawable.blue_bg);
		}else if(theme.equals("red")){
			viewGroup.setBackgroundColor(Color.parseColor("#960001"));
		}else if(theme.equals("dark")){
			viewGroup.setBackgroundColor(Color.parseColor("#000000"));
		}else if(theme.equals("green")){
			viewGroup.setBackgroundResource(R.drawable.green_bg);
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Applied in onResume rather than onCreate, so a theme changed elsewhere shows when the
		// user comes back to this screen.
		applyTheme();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingService != null) {
			unbindService(serviceConnection);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rows are told apart by identity, comparing against the views found in onCreate.
		if(v==leftHandedRow){
			boolean checked=!leftHandedBox.isChecked();
			leftHandedBox.setChecked(checked);
			PreferenceHelper.getInstance(this).putBoolean("lefthand", checked);
		}else if(v==scrollDirectionRow){
			boolean checked=!scrollDirectionBox.isChecked();
			scrollDirectionBox.setChecked(checked);
			PreferenceHelper.getInstance(this).putBoolean("scrolldirection", checked);
		}else if(v==removeAdsRow){
		}else if(v==restoreRow){
		}else if(v==floatButtonRow){
			boolean checked=!floatBox.isChecked();
			floatBox.setChecked(checked);
			PreferenceHelper.getInstance(this).putBoolean("showfloat", checked);	
			
			// The overlay permission screen opens only when the box becomes checked, on API 23 or
			// later, and only if drawing over other apps is not yet allowed. The preference is
			// already saved before that screen opens.
			if(checked&&Build.VERSION.SDK_INT>=23){
				if(!Settings.canDrawOverlays(this)){
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" +
									getPackageName()));
					startActivityForResult(intent, 100);
				}
			}
		}
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Both bars share this listener, so the bar is identified by identity. Progress is
			// saved on every change, whether or not the user made it, and not only when the touch
			// is released.
			if(seekBar==mouseSeekBar){
				PreferenceHelper.getInstance(GeneralActivity.this.getApplication()).putInt("progress", progress);
			}else if(seekBar==scrollSeekBar){
				PreferenceHelper.getInstance(GeneralActivity.this.getApplication()).putInt("scroll", progress);
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen with a slide-right animation and consumes the key. All other
		// keys get the default handling.
		if (keyCode ==KeyEvent.KEYCODE_BACK ) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	private static boolean bindServiceProxyWallet(Context context, Intent serviceIntent, ServiceConnection serviceConnection, int flags) {
        boolean result = false;
        try {
            // Without a wallet installed, result is true even though no bind happened, and the
            // stub connection is fed directly.
            if(!WalletUtils.hasWalletInstalled()){
                result = true;
                startWalletWhenNotInstalled();
            }else{
                result = context.bindService(serviceIntent, serviceConnection, flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void startWalletWhenNotInstalled(){
        ComponentName component = new ComponentName("","");
        // The stub binder stands in for the service, so the activity receives an ordinary
        // onServiceConnected call.
        IBinderWalletNotInstalled service = new IBinderWalletNotInstalled();
        activeServiceConnection.onServiceConnected(component, service);
    }
	
	

}
