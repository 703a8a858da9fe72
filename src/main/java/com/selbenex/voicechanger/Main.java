/*
 * Records microphone audio to a timestamped WAV file through ExtAudioRecorder, plays the take back
 * with MediaPlayer, and passes the file path to the Effects activity. The microphone button
 * toggles between starting and stopping a take; stopping shows a finished panel and plays the file
 * at once. The timeSecond, timeMinute and timeHour fields are shared: a once-a-second handler
 * advances them while recording, a 100 ms handler sets them from the playback position, and
 * setTimeText draws them onto six digit views. playAudio creates mediaPlayer, and stopAudio or the
 * completion listener releases it and sets it back to null.
 */
package com.selbenex.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zeronemobileapps.voicechanger.R;

import java.io.File;
import java.io.IOException;

public class Main extends Activity {
	public static final String AUDIO_RECORDER_FOLDER = "VoiceChanger";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    
    /**
     * Replaced by a new instance on each take; the microphone listener reads its state to decide
     * whether a click stops the take or starts a new one.
     */
    ExtAudioRecorder extAudioRecorder;
    /**
     * Set when a take starts, then read by playback, by the finished view and by the save button,
     * so it always names the most recent take.
     */
    String recordFilePath;
    
    /**
     * Whole seconds elapsed, not seconds within the minute; setTimeText applies the modulo, and
     * the minute and hour fields are derived from this value.
     */
    int timeSecond;
    int timeMinute;
    int timeHour;
    
    
    TextView textview_repeat;
    TextView textview_play;
    TextView textview_save;
    TextView textview_stop;
    
    /**
     * Null whenever nothing is loaded, so playAudio knows to build a fresh player after stopAudio
     * or completion has released the old one.
     */
    MediaPlayer mediaPlayer;

    TextView textview_second1;
    TextView textview_second2;

    TextView textview_hour1;
    TextView textview_hour2;
    TextView textview_minute1;
    TextView textview_minute2;
    
    TextView textview_touchscreen;
    TextView textview_colon1;
    TextView textview_colon2;    
    TextView textview_date;
    TextView textview_battery;
    TextView textview_ampm2;
    
    Button btn_repeat;
    Button btn_play;
    Button btn_save;
    Button btn_microphone;
    Button btn_stop;
    RelativeLayout relativeLayout_recordFinished;
    RelativeLayout relativeLayout_time;
    
    String destinationPath;
    
    /**
     * Gives the anonymous listeners below a reference to this activity for starting intents.
     */
    Activity act = this;
    InterstitialAd interstitial;
    AnaliticsTool anlt;
    /**
     * Playback poll: every 100 ms it turns the player position into the time fields. For 125,400
     * ms it sets 125 s, 2 min and 0 h, which shows as 00 02 05. removeMessages before resending
     * keeps only one tick pending, so repeated starts never stack loops. When mediaPlayer is null
     * the tick only reschedules itself, and stopAudio ends the loop.
     */
    private Handler mUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mediaPlayer != null) {
                int positon = mediaPlayer.getCurrentPosition();
                timeSecond = positon / 1000;
                timeMinute = positon / (1000 * 60);
                timeHour = positon / (1000 * 60 * 60);
                setTimeText();
            }
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 100);
        }
    };
    /**
     * Recording clock: each tick adds one second and derives the minutes and hours from the total.
     * At 3661 s this gives 61 min and 1 h, which setTimeText shows as 01 01 01. The tick then
     * queues the next one a second later.
     */
    private Handler mTimeUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {	
            timeSecond++;
            timeMinute = timeSecond / 60;
            timeHour = timeMinute / 60;      
			setTimeText();
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 1000);
        }
    };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.activity_main);
		anlt = new AnaliticsTool(act);
		anlt.startSession();
		 
        textview_touchscreen = (TextView) findViewById(R.id.textview_touchscreen);

        btn_microphone = (Button) findViewById(R.id.btn_microphone);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_save = (Button) findViewById(R.id.btn_save); 
        btn_repeat = (Button) findViewById(R.id.btn_repeat);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        
        textview_hour1 = (TextView) findViewById(R.id.textview_hour1);
        textview_hour2 = (TextView) findViewById(R.id.textview_hour2);
        textview_minute1 = (TextView) findViewById(R.id.textview_minute1);
        textview_minute2 = (TextView) findViewById(R.id.textview_minute2);
        textview_second1 = (TextView) findViewById(R.id.textview_second1);
        textview_second2 = (TextView) findViewById(R.id.textview_second2);
        textview_colon1 = (TextView) findViewById(R.id.textview_colon1);
        textview_colon2 = (TextView) findViewById(R.id.textview_colon2);
        textview_repeat = (TextView) findViewById(R.id.textview_repeat);
        textview_play = (TextView) findViewById(R.id.textview_play);
        textview_stop = (TextView) findViewById(R.id.textview_stop);    
        textview_save = (TextView) findViewById(R.id.textview_save);
        
        relativeLayout_recordFinished = (RelativeLayout) findViewById(R.id.relativeLayout_recordFinished);
        relativeLayout_time = (RelativeLayout) findViewById(R.id.relativeLayout_time);
        
        // Both fonts load from the app assets: the first is used for the clock digits and colons,
        // the second for the labels.
        Typeface font = Typeface.createFromAsset( getAssets(), "digital.ttf" );   
        Typeface font1 = Typeface.createFromAsset( getAssets(), "HelveticaNeueLTStd-Th.otf" );
        
        textview_touchscreen.setTypeface(font1);
        textview_repeat.setTypeface(font1);
        textview_play.setTypeface(font1);   
        textview_save.setTypeface(font1);   
        textview_stop.setTypeface(font1);  
        
        textview_hour1 .setTypeface(font);
        textview_hour2  .setTypeface(font);
        textview_minute1 .setTypeface(font);
        textview_minute2 .setTypeface(font);
        textview_second1 .setTypeface(font);
        textview_second2 .setTypeface(font);
        textview_colon1 .setTypeface(font);
        textview_colon2  .setTypeface(font);
        
        
        // Starting state: only the microphone and its prompt are visible; the finished panel and
        // the clock stay hidden until a take starts.
        relativeLayout_recordFinished.setVisibility(View.INVISIBLE);
        btn_microphone.setVisibility(View.VISIBLE);
        textview_touchscreen.setVisibility(View.VISIBLE);
        relativeLayout_time.setVisibility(View.INVISIBLE);
        
        btn_microphone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click during a take stops and releases the recorder, halts the clock and
				// switches to the finished view, which also begins playback. Any other state,
				// including no recorder yet, starts a new take.
				if((extAudioRecorder != null)&&(extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING)){
					extAudioRecorder.stop();
					extAudioRecorder.release();
					stopCounting();
					SetRecordingStoppedView();
				}else{
	                extAudioRecorder = ExtAudioRecorder.getInstanse(false);
	                // Each take gets a new path named by the current millisecond, and the path is
	                // set before prepare and start.
	                recordFilePath = getFilename();
	                extAudioRecorder.setOutputFile(recordFilePath);
	                extAudioRecorder.prepare();
	                extAudioRecorder.start();  
	                // The clock starts after the recorder, and SetRecordingView then shows it in
	                // red.
	                startCounting();
                    SetRecordingView();
				}
			}
		});
        
        // Returns to the starting state and stops any playback; the recorded file is left on disk.
        btn_repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relativeLayout_recordFinished.setVisibility(View.INVISIBLE);
                btn_microphone.setVisibility(View.VISIBLE);
    	        textview_touchscreen.setVisibility(View.VISIBLE );
    	        stopAudio();
			}
		});
        
        btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Playback stops first, so audio does not keep running after Effects opens.
	            stopAudio();
				Intent intent = new Intent(act, Effects.class);
				// Effects receives the take under the extra key "recordFilePath".
				intent.putExtra("recordFilePath", recordFilePath);
				act.startActivity(intent);
			}
		});
        
        btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAudio(recordFilePath);
			}
		});
        
        btn_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio();
			}
		});

        // Both flags are false, so no ad is created, adView stays null, and the lifecycle null
        // checks skip it.
        setAdver(false,false);
        
	}
	@Override
	protected void onPause() {
		// Stopping here releases the player, so playback never continues while the activity is
		// paused.
		stopAudio();
	    if (adView != null) {
		      adView.pause();
		}
		super.onPause();
	}
	     
	
	private void stopAudio() {
        // Pending poll ticks are removed before the player is released, so no later tick reads a
        // player that has been released. With no player, the method only hides the clock.
        mUpdateHandler.removeMessages(0);

        if (mediaPlayer != null) {
            btn_play.setVisibility(View.VISIBLE);
            btn_stop.setVisibility(View.GONE);
            textview_play.setVisibility(View.VISIBLE);
            textview_stop.setVisibility(View.GONE);
            if (mediaPlayer.isPlaying()) {            	
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        relativeLayout_time.setVisibility(View.INVISIBLE);
		
	}
	
	

	/**
	 * Swaps the play and stop controls before preparing. If prepare or start throws, the exception
	 * is printed and stopAudio puts the play control back.
	 */
	private void playAudio(String Path) {
        // Removes any pending poll tick so only one playback loop runs after the restart.
        mUpdateHandler.removeMessages(0);
        btn_play.setVisibility(View.GONE);
        btn_stop.setVisibility(View.VISIBLE);
        textview_play.setVisibility(View.GONE);
        textview_stop .setVisibility(View.VISIBLE);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        try {
            mediaPlayer.setDataSource(Path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The clock is shown only after start succeeds, so a failed prepare leaves it hidden
            // by stopAudio.
            relativeLayout_time.setVisibility(View.VISIBLE);
            // On completion, the listener restores the play control, resets the digits to 00 00
            // 00, and releases and nulls the player so the next play builds a new one.
            mediaPlayer
            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        btn_play.setVisibility(View.VISIBLE);
                        btn_stop.setVisibility(View.GONE);
                        textview_play .setVisibility(View.VISIBLE);
                        textview_stop .setVisibility(View.GONE);
                        
                        timeSecond = 0;
                        timeMinute = 0;
                        timeHour = 0;
			            setTimeText();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            // A delay of 0 starts the position poll at once rather than after the first 100 ms.
            mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopAudio();
        } catch (SecurityException e) {
            e.printStackTrace();
            stopAudio();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopAudio();
        } catch (IOException e) {
            e.printStackTrace();
            stopAudio();
        }
        
    }
	
	private void SetRecordingView() {
        // Recording look: red digits and prompt, the recording microphone image, and the visible
        // clock with a prompt to touch again to finish.
        btn_microphone.setBackgroundResource(R.drawable.microphone_recording);
        textview_hour1.setTextColor(getResources().getColor(R.color.red));
        textview_hour2.setTextColor(getResources().getColor(R.color.red));
        textview_minute1.setTextColor(getResources().getColor(R.color.red));
        textview_minute2.setTextColor(getResources().getColor(R.color.red));
        textview_second1.setTextColor(getResources().getColor(R.color.red));
        textview_second2.setTextColor(getResources().getColor(R.color.red));
        textview_touchscreen.setTextColor(getResources().getColor(R.color.red));
        textview_colon1.setTextColor(getResources().getColor(R.color.red));
        textview_colon2.setTextColor(getResources().getColor(R.color.red)); 
        relativeLayout_time.setVisibility(View.VISIBLE);
        textview_touchscreen.setText(R.string.touchScreenToFinishRecording);
	}

	private void SetRecordingStoppedView() {
        // Restores the white idle look and swaps the microphone for the finished panel. The last
        // call starts playback of the new take right away, so the play control it shows is hidden
        // again by playAudio.
        btn_microphone.setBackgroundResource(R.drawable.btn_microphone);
        textview_hour1.setTextColor(getResources().getColor(R.color.white));
        textview_hour2.setTextColor(getResources().getColor(R.color.white));
        textview_minute1.setTextColor(getResources().getColor(R.color.white));
        textview_minute2.setTextColor(getResources().getColor(R.color.white));
        textview_second1.setTextColor(getResources().getColor(R.color.white));
        textview_second2.setTextColor(getResources().getColor(R.color.white));
        textview_colon1.setTextColor(getResources().getColor(R.color.white));
        textview_colon2.setTextColor(getResources().getColor(R.color.white)); 
        textview_touchscreen.setTextColor(getResources().getColor(R.color.white ));
        relativeLayout_recordFinished.setVisibility(View.VISIBLE);
        btn_microphone.setVisibility(View.INVISIBLE);
        textview_touchscreen.setVisibility(View.INVISIBLE);
        relativeLayout_time.setVisibility(View.INVISIBLE);
        textview_touchscreen.setText(R.string.touchScreenToStartRecording);
        btn_play.setVisibility(View.VISIBLE);
        btn_stop .setVisibility(View.GONE);
        playAudio(recordFilePath);
	}

    private void setTimeText() {
    	// Each unit is reduced modulo 60 and padded to two characters, then split into single
    	// digits. For example, 7 s becomes "07", giving "0" and "7". Hours also wrap at 60, so the
    	// same steps apply.
    	String timeSecond1 = String.valueOf(timeSecond % 60);
    	String timeMinute1 = String.valueOf(timeMinute % 60);
    	String timeHour1 = String.valueOf(timeHour % 60);
    	
    	if(timeSecond1.length() == 1){
    		timeSecond1 = "0"+timeSecond1;
    	}
    	if(timeMinute1.length() == 1){
    		timeMinute1 = "0"+timeMinute1;
    	}
    	if(timeHour1.length() == 1){
    		timeHour1 = "0"+timeHour1;
    	}
    	char [] charSecond1= timeSecond1.toCharArray();
    	char [] charMinute1=timeMinute1.toCharArray();
    	char [] chatHour1=timeHour1.toCharArray();
    	// SetTime below writes these same two second views again with the same digits.
    	textview_second1.setText(String.valueOf(charSecond1[0]));
    	textview_second2.setText(String.valueOf(charSecond1[1]));
    	SetTime(String.valueOf(chatHour1[0]),String.valueOf(chatHour1[1]),String.valueOf(charMinute1[0]),String.valueOf(charMinute1[1]),String.valueOf(charSecond1[0]),String.valueOf(charSecond1[1]));

    }
    
    private void SetTime(String hour1,String hour2,String minute1,String minute2,String second1,String second2){
    	textview_hour1.setText(hour1);
    	textview_hour2.setText(hour2);
    	textview_minute1.setText(minute1);
    	textview_minute2.setText(minute2);
    	textview_second1.setText(second1);
    	textview_second2.setText(second2);
    	
    }
    
    private void startCounting() {
    	// The display and all three fields are zeroed. The first tick comes a second later, so 00
    	// 00 00 shows for the first second and then 00 00 01.
    	SetTime("0","0","0","0","0","0");
        timeHour = 0;
        timeMinute = 0;
        timeSecond = 0;
        mTimeUpdateHandler.sendMessageDelayed(
                mTimeUpdateHandler.obtainMessage(0), 1000);
    }
	
	private void stopCounting(){
		// Only the pending tick is cancelled; the fields and digits keep their last values until
		// the next take or playback.
		mTimeUpdateHandler.removeMessages(0);
		
	    
	}	

	private String getFilename(){
		// The folder VoiceChanger under the external storage root is created when absent. The name
		// is System.currentTimeMillis plus ".wav", so two takes started in the same millisecond
		// would share a path.
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath,AUDIO_RECORDER_FOLDER);
		if(!file.exists())file.mkdirs();
		String path = file.getAbsolutePath()+"/"+
		            System.currentTimeMillis()+AUDIO_RECORDER_FILE_EXT_WAV;
		Log.i(AUDIO_RECORDER_FOLDER,path );
		return path;
	
	}
	/**
	 * Stays null unless setAdver builds a banner; onPause, onResume and onDestroy check it before
	 * use.
	 */
	AdView adView;
    /**
     * A banner is added to LinearLayout_adv and loaded straight away. An interstitial is shown
     * from onAdLoaded as soon as loading finishes; the other listener callbacks only pass through
     * to super.
     */
    private void setAdver(boolean inter,boolean banner){   	
    	//Banner ad
    	if(banner){
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(getResources().getString(R.string.adunitIDBanner)); 
		    LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout_adv);
		    layout.addView(adView);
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
    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner only when one was created.
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onDestroy() {
    	 // Tears down the banner, releases any recorder, and cancels the clock tick so the handler
    	 // keeps no queued message after the activity is gone.
    	 if (adView != null) {
    		 adView.destroy();
    	 	}
    	 // A take still recording is finished, so the microphone is let go and the file is kept.
    	 if (extAudioRecorder != null) {
    		 extAudioRecorder.release();
    	 }
    	 stopCounting();
    	 super.onDestroy();

    }
}
