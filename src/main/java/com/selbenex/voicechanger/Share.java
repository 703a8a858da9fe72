/*
 * Shows a finished recording and lets the user act on it. The file path comes from the launching
 * intent's "filePath" extra. Four buttons share the file, open Main again, show the path in a
 * dialog, or make it the ringtone, notification or alarm sound. The set-as choice runs
 * ShowSetAsRington, then setAS, then makeRingtone, which writes a MediaStore row and makes it the
 * chosen default sound. onCreate loads a banner ad, and the lifecycle methods pause, resume and
 * destroy it. The interstitial branch of setAdver exists, but onCreate never asks for it.
 */
package com.selbenex.voicechanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zeronemobileapps.voicechanger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Share extends Activity {
	/**
	 * Holds this activity so the anonymous listeners below can pass it as a Context.
	 */
	Activity act;
	String filePath; 
	Button Button_share; 
	Button Button_again; 
	Button Button_save; 
	Button Button_setas; 
    InterstitialAd interstitial;
    AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.activity_share);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();		
		// The launcher must supply extras; if getExtras returns null, this line throws a
		// NullPointerException.
		filePath = extras.getString("filePath");
		
		Button_share = (Button) findViewById(R.id.Button_share);
		Button_again = (Button) findViewById(R.id.Button_again);
		Button_save = (Button) findViewById(R.id.Button_save);
		Button_setas = (Button) findViewById(R.id.Button_setas);

		Button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> files = new ArrayList<String>();
				files.add(filePath);
				// The single path is wrapped in a list to pass to Sharer.shareFile, along with the
				// funnySound text and three empty strings.
				Sharer.shareFile(act,"","",getResources().getString(R.string.funnySound),"",files);
			}
		});		
		
		
		Button_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new Main on top of the back stack; this activity is not finished, so
				// Back returns to it.
				Intent intent = new Intent(act, Main.class);
				act.startActivity(intent);
			}
		});	
		
		Button_save.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(act.getResources().getString(R.string.audioPath));
				builder.setMessage(filePath);
				builder.create().show();
			}
		});	
		
		Button_setas.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ShowSetAsRington(filePath);
			}
		});	
		
		
    	 // Only the banner is requested here, so interstitial stays null for this activity.
    	 setAdver(false,true);
	}	
    private void setAdver(boolean inter,boolean banner){
    	//Banner ad
    	if(banner){
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(getResources().getString(R.string.adunitIDBanner)); 
		    LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout_adv);
		    layout.addView(adView);
		    // Registers the emulator as a test device, so emulator runs receive test ads.
		    AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    .addTestDevice("YOUR_TEST_DEVICE_ID")        // An example device ID
		    .build(); 
		    adView.loadAd(adRequest);
		} 
		
		//Interstitial ad
		if(inter){
			interstitial = new InterstitialAd(this);	// Create the interstitial.
			interstitial.setAdUnitId(getString(R.string.adunitIDInterstitial));
			AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice("YOUR_TEST_DEVICE_ID")        // An example device ID
		    .build(); 
			interstitial.setAdListener(new AdListener() {
			    @Override
			    public void onAdClosed() {
			      super.onAdClosed();
			    }
			
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			      super.onAdFailedToLoad(errorCode);
			    }
			    @Override
			    public void onAdLeftApplication() {
			      super.onAdLeftApplication();
			    }
			
			    @Override
			    public void onAdLoaded() {
			    	// Shows the interstitial as soon as it loads, so it appears without any user
			    	// action.
			    	if (interstitial.isLoaded()) {
			    		interstitial.show();
			    	}
			      super.onAdLoaded();
			    }
			
			    @Override
			    public void onAdOpened() {
			      super.onAdOpened();
			    }
			
			  });
			interstitial.loadAd(adRequest);
		} 
    }   
	
	protected void ShowSetAsRington(final String path) {
		// The order of the labels sets the index passed to onClick, and Close is last.
		final String[] items = { getResources().getString(R.string.ringtone), getResources().getString(R.string.notification) ,getResources().getString(R.string.alarm),getResources().getString(R.string.close)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.setas));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Close is detected by comparing label text, not by index, so every other label
		    	// goes to setAS.
		    	if(getResources().getString(R.string.close).equals(items[item])){
		    		dialog.dismiss();
		    	}else{
			    	setAS(path,items[item]);
		    	}
		    }
		});
		builder.create().show();
	
	}	
	private void setAS(String path, String type) {		
		// The title is the bare file name, so "/sdcard/a/voice.wav" becomes "voice.wav".
		makeRingtone(path, new File(path).getName(),  type); 
	}
	
	private boolean makeRingtone(String filePath, String title, String typeLabel) {
		// Stays 0 if typeLabel matches none of the three labels. The checks run in order, so the
		// first label contained in typeLabel wins.
		int ringType = 0;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, filePath);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The MIME type is always written as audio/wav, whatever the file actually holds.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, getResources().getString(R.string.app_name));
		
		if(typeLabel.contains(getString(R.string.ringtone))){
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			ringType=RingtoneManager.TYPE_RINGTONE;
		}else if(typeLabel.contains(getString(R.string.notification))){
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			ringType=RingtoneManager.TYPE_NOTIFICATION ;
		}else if(typeLabel.contains(getString(R.string.alarm))){
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			ringType=RingtoneManager.TYPE_ALARM ;
		}
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
		// Picks the internal or external audio table from the path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
		// Removes any old row for the same path before inserting, so setting the same file again
		// does not leave duplicate entries.
		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath }); 
		Uri newUri = getContentResolver().insert(uri, values);
		
		// Makes the new row the system default for the chosen type.
		RingtoneManager.setActualDefaultRingtoneUri(act, ringType, newUri);		
		RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), ringType);

		// Returns true on every path, and setAS ignores the result.
		return true;
	}
	
	   @Override
	   protected void onPause() {
	       // adView is null until setAdver builds a banner, hence the null checks here and in
	       // onResume and onDestroy.
	       if (adView != null) {
	           adView.pause();
	       }
	       super.onPause();
	   }

	   @Override
	   public void onResume() {
	       // The ad resumes only after the activity itself has resumed.
	       super.onResume();
	       if (adView != null) {
	           adView.resume();
	       }
	   }

	   @Override
	   public void onDestroy() {
	       // The banner is destroyed before super.onDestroy runs.
	       if (adView != null) {
	           adView.destroy();
	       }
	       super.onDestroy();
	   }
}
