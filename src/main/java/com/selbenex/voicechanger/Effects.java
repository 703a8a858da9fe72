/*
 * Lets the user preview a recorded WAV file through eleven voice effects and then render one
 * effect to a new file before opening the share screen. All audio work happens in native code from
 * the libraries loaded in the static block; the Java side only starts and ends a native session,
 * sets up a DSP chain, starts playback and polls whether playback is still running. Each effect
 * row has play, stop and ok buttons: play and stop share the btn_play and btn_stop fields so that
 * stopSound, playSound and a polling handler always toggle the row last previewed. Ok calls
 * ConvertSoundEffect, whose background ConvertTask waits for native playback to end and then opens
 * Share with the new file path. onStart and onStop bracket every native call with cBegin and cEnd,
 * and a 50 ms handler loop calls cUpdate in between.
 */
package com.selbenex.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.fmod.FMODAudioDevice;

/**
 * Keeps one FMOD audio device and one native session for the span between onStart and onStop;
 * every native method below assumes that session is open.
 */
public class Effects extends Activity {
	/**
	 * Started in onStart before cBegin and stopped in onStop after cEnd.
	 */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	static {
		// Loaded once, when the class is first initialized, so every native method declared below
		// can be resolved.
		System.loadLibrary("fmodex");
		System.loadLibrary("main");
	}

	/**
	 * Each effect has three buttons: play is shown when idle, stop is shown while that effect is
	 * previewing, and ok starts the conversion.
	 */
	Button btn_effectplay_Smurf;
	Button btn_effectstop_Smurf;
	Button btn_effectok_Smurf;

	Button btn_effectplay_Robot;
	Button btn_effectstop_Robot;
	Button btn_effectok_Robot;

	Button btn_effectplay_Reverse;
	Button btn_effectstop_Reverse;
	Button btn_effectok_Reverse;

	Button btn_effectplay_Onlyvocals;
	Button btn_effectstop_Onlyvocals;
	Button btn_effectok_Onlyvocals;

	Button btn_effectplay_Oldradio;
	Button btn_effectstop_Oldradio;
	Button btn_effectok_Oldradio;

	Button btn_effectplay_Minion;
	Button btn_effectstop_Minion;
	Button btn_effectok_Minion;

	Button btn_effectplay_Hexafluoride;
	Button btn_effectstop_Hexafluoride;
	Button btn_effectok_Hexafluoride;

	Button btn_effectplay_Helium;
	Button btn_effectstop_Helium;
	Button btn_effectok_Helium;

	Button btn_effectplay_Drunk;
	Button btn_effectstop_Drunk;
	Button btn_effectok_Drunk;

	Button btn_effectplay_Cave;
	Button btn_effectstop_Cave;
	Button btn_effectok_Cave;

	Button btn_effectplay_Alien;
	Button btn_effectstop_Alien;
	Button btn_effectok_Alien;

	TextView textview_header;
	TextView textview_converting;

	TextView textview_effectname_Alien;
	TextView textview_effectname_Cave;
	TextView textview_effectname_Drunk;
	TextView textview_effectname_Helium;
	TextView textview_effectname_Hexafluoride;
	TextView textview_effectname_Minion;
	TextView textview_effectname_Oldradio;
	TextView textview_effectname_Onlyvocals;
	TextView textview_effectname_Reverse;
	TextView textview_effectname_Robot;
	TextView textview_effectname_Smurf;

	AdView adView;
	InterstitialAd interstitial;

	LinearLayout LinearLayout_converting;
	RelativeLayout LinearLayout_effects;

	Activity act = this;
	/**
	 * RecordPath is the source WAV for both previews and conversions; convertedFilePath is set by
	 * ConvertSoundEffect and read later by ConvertTask when it opens Share.
	 */
	String RecordPath;
	String convertedFilePath;

	MediaPlayer mediaPlayer;

	/**
	 * Point at the play and stop buttons of the row being previewed, so the shared helpers and the
	 * finished handler toggle the right pair.
	 */
	Button btn_play;
	Button btn_stop;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_effects);

		// The launching intent must carry a recordFilePath extra; if it has no extras at all,
		// getExtras() returns null and this line throws.
		RecordPath = getIntent().getExtras().getString("recordFilePath");

		LinearLayout_effects = (RelativeLayout) findViewById(R.id.LinearLayout_effects);
		LinearLayout_converting = (LinearLayout) findViewById(R.id.LinearLayout_converting);

		// The effects panel starts visible and the converting panel stays hidden until a
		// conversion begins.
		LinearLayout_effects.setVisibility(View.VISIBLE);
		LinearLayout_converting.setVisibility(View.INVISIBLE);

		textview_header = (TextView) findViewById(R.id.textview_header);
		textview_converting = (TextView) findViewById(R.id.textview_converting);
		textview_effectname_Alien = (TextView) findViewById(R.id.textview_effectname_Alien);
		textview_effectname_Cave = (TextView) findViewById(R.id.textview_effectname_Cave);
		textview_effectname_Drunk = (TextView) findViewById(R.id.textview_effectname_Drunk);
		textview_effectname_Helium = (TextView) findViewById(R.id.textview_effectname_Helium);
		textview_effectname_Hexafluoride = (TextView) findViewById(R.id.textview_effectname_Hexafluoride);
		textview_effectname_Minion = (TextView) findViewById(R.id.textview_effectname_Minion);
		textview_effectname_Oldradio = (TextView) findViewById(R.id.textview_effectname_Oldradio);
		textview_effectname_Onlyvocals = (TextView) findViewById(R.id.textview_effectname_Onlyvocals);
		textview_effectname_Reverse = (TextView) findViewById(R.id.textview_effectname_Reverse);
		textview_effectname_Robot = (TextView) findViewById(R.id.textview_effectname_Robot);
		textview_effectname_Smurf = (TextView) findViewById(R.id.textview_effectname_Smurf);

		btn_effectplay_Alien = (Button) findViewById(R.id.btn_effectplay_Alien);
		btn_effectplay_Cave = (Button) findViewById(R.id.btn_effectplay_Cave);
		btn_effectplay_Drunk = (Button) findViewById(R.id.btn_effectplay_Drunk);
		btn_effectplay_Helium = (Button) findViewById(R.id.btn_effectplay_Helium);
		btn_effectplay_Hexafluoride = (Button) findViewById(R.id.btn_effectplay_Hexafluoride);
		btn_effectplay_Minion = (Button) findViewById(R.id.btn_effectplay_Minion);
		btn_effectplay_Oldradio = (Button) findViewById(R.id.btn_effectplay_Oldradio);
		btn_effectplay_Onlyvocals = (Button) findViewById(R.id.btn_effectplay_Onlyvocals);
		btn_effectplay_Reverse = (Button) findViewById(R.id.btn_effectplay_Reverse);
		btn_effectplay_Robot = (Button) findViewById(R.id.btn_effectplay_Robot);
		btn_effectplay_Smurf = (Button) findViewById(R.id.btn_effectplay_Smurf);

		btn_effectstop_Alien = (Button) findViewById(R.id.btn_effectstop_Alien);
		btn_effectstop_Cave = (Button) findViewById(R.id.btn_effectstop_Cave);
		btn_effectstop_Drunk = (Button) findViewById(R.id.btn_effectstop_Drunk);
		btn_effectstop_Helium = (Button) findViewById(R.id.btn_effectstop_Helium);
		btn_effectstop_Hexafluoride = (Button) findViewById(R.id.btn_effectstop_Hexafluoride);
		btn_effectstop_Minion = (Button) findViewById(R.id.btn_effectstop_Minion);
		btn_effectstop_Oldradio = (Button) findViewById(R.id.btn_effectstop_Oldradio);
		btn_effectstop_Onlyvocals = (Button) findViewById(R.id.btn_effectstop_Onlyvocals);
		btn_effectstop_Reverse = (Button) findViewById(R.id.btn_effectstop_Reverse);
		btn_effectstop_Robot = (Button) findViewById(R.id.btn_effectstop_Robot);
		btn_effectstop_Smurf = (Button) findViewById(R.id.btn_effectstop_Smurf);

		btn_effectok_Alien = (Button) findViewById(R.id.btn_effectok_Alien);
		btn_effectok_Cave = (Button) findViewById(R.id.btn_effectok_Cave);
		btn_effectok_Drunk = (Button) findViewById(R.id.btn_effectok_Drunk);
		btn_effectok_Helium = (Button) findViewById(R.id.btn_effectok_Helium);
		btn_effectok_Hexafluoride = (Button) findViewById(R.id.btn_effectok_Hexafluoride);
		btn_effectok_Minion = (Button) findViewById(R.id.btn_effectok_Minion);
		btn_effectok_Oldradio = (Button) findViewById(R.id.btn_effectok_Oldradio);
		btn_effectok_Onlyvocals = (Button) findViewById(R.id.btn_effectok_Onlyvocals);
		btn_effectok_Reverse = (Button) findViewById(R.id.btn_effectok_Reverse);
		btn_effectok_Robot = (Button) findViewById(R.id.btn_effectok_Robot);
		btn_effectok_Smurf = (Button) findViewById(R.id.btn_effectok_Smurf);

		// Defaults to the Smurf row so that stopSound, which dereferences both fields, can run
		// before any preview has been started.
		btn_play = btn_effectplay_Smurf;
		btn_stop = btn_effectstop_Smurf;

		btn_effectok_Smurf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Smurf);
			}
		});

		// Each play listener stops the current preview first, then points the shared buttons at
		// its own row, then sets up the effect chain and plays.
		btn_effectplay_Smurf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Smurf;
				btn_stop = btn_effectstop_Smurf;
				effectSmurf();
				playSound();
			}
		});

		btn_effectstop_Smurf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Robot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Robot);
			}
		});

		btn_effectplay_Robot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Robot;
				btn_stop = btn_effectstop_Robot;
				effectRobot();
				playSound();
			}
		});

		btn_effectstop_Robot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Reverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Reverse);
			}
		});

		// Here playSound runs before effectReverse, so the chain is set up after playback has
		// started; Minion and Drunk use the same order.
		btn_effectplay_Reverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Reverse;
				btn_stop = btn_effectstop_Reverse;
				playSound();
				effectReverse();

			}
		});

		btn_effectstop_Reverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Onlyvocals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Onlyvocals);
			}
		});

		btn_effectplay_Onlyvocals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Onlyvocals;
				btn_stop = btn_effectstop_Onlyvocals;
				effectOnlyVocals();
				playSound();
			}
		});

		btn_effectstop_Onlyvocals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Oldradio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Oldradio);
			}
		});

		btn_effectplay_Oldradio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Oldradio;
				btn_stop = btn_effectstop_Oldradio;
				effectOldRadio();
				playSound();
			}
		});

		btn_effectstop_Oldradio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Minion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Minion);
			}
		});

		btn_effectplay_Minion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Minion;
				btn_stop = btn_effectstop_Minion;
				playSound();
				effectMinion();
			}
		});

		btn_effectstop_Minion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Hexafluoride.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Hexafluoride);
			}
		});

		btn_effectplay_Hexafluoride.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Hexafluoride;
				btn_stop = btn_effectstop_Hexafluoride;
				effectHexafluoride();
				playSound();
			}
		});

		btn_effectstop_Hexafluoride.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Helium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Helium);
			}
		});

		btn_effectplay_Helium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Helium;
				btn_stop = btn_effectstop_Helium;
				effectHelium();
				playSound();
			}
		});

		btn_effectstop_Helium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Drunk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Drunk);
			}
		});

		btn_effectplay_Drunk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Drunk;
				btn_stop = btn_effectstop_Drunk;
				playSound();
				effectDrunk();
			}
		});

		btn_effectstop_Drunk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Cave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Cave);
			}
		});

		btn_effectplay_Cave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Cave;
				btn_stop = btn_effectstop_Cave;
				effectCave();
				playSound();
			}
		});

		btn_effectstop_Cave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		btn_effectok_Alien.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertSoundEffect(EffectEnum.Alien);
			}
		});

		btn_effectplay_Alien.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				btn_play = btn_effectplay_Alien;
				btn_stop = btn_effectstop_Alien;
				effectAlien();
				playSound();
			}
		});

		btn_effectstop_Alien.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
			}
		});

		// One typeface from the app assets is shared by the header, the converting label and all
		// eleven effect names.
		Typeface font1 = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
		textview_header.setTypeface(font1);
		textview_converting.setTypeface(font1);
		textview_effectname_Alien.setTypeface(font1);
		textview_effectname_Cave.setTypeface(font1);
		textview_effectname_Drunk.setTypeface(font1);
		textview_effectname_Helium.setTypeface(font1);
		textview_effectname_Hexafluoride.setTypeface(font1);
		textview_effectname_Minion.setTypeface(font1);
		textview_effectname_Oldradio.setTypeface(font1);
		textview_effectname_Onlyvocals.setTypeface(font1);
		textview_effectname_Reverse.setTypeface(font1);
		textview_effectname_Robot.setTypeface(font1);
		textview_effectname_Smurf.setTypeface(font1);

		// Only the banner is requested here; the interstitial branch of setAdver is skipped.
		boolean isInter = false;
		boolean isBanner = true;
		setAdver(isInter, isBanner);
	}

	/**
	 * Sends the path to Share under the key filePath; act is this activity, so the intent is
	 * started from here with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void gotoShare(String mRecordPath) {
		Intent intent = new Intent(act, Share.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("filePath", mRecordPath);

		act.startActivity(intent);
	}

	/**
	 * Shows the converting panel and stops any preview, then gives the native side the output path
	 * before playing the source, then sets up the chosen effect chain. ConvertTask notices when
	 * native playback ends. For example, Robot with /x/voice.wav produces /x/voice_Robot.wav.
	 */
	private void ConvertSoundEffect(EffectEnum effect) {
		LinearLayout_effects.setVisibility(View.INVISIBLE);
		LinearLayout_converting.setVisibility(View.VISIBLE);
		stopSound();

		// effect.name() is the enum constant name, so Cave yields the suffix Cave.
		convertedFilePath = AddExtensionToFileName(effect.name());
		cConvertSound(convertedFilePath);
		cPlaySound(RecordPath);
		
		// Each of the eleven enum constants maps to the same effect method that its play button
		// uses, so the converted file matches the preview.
		switch (effect) {
		case Alien:
			effectAlien();
			break;
		case Cave:
			effectCave();
			break;
		case Drunk:
			effectDrunk();
			break;
		case Helium:
			effectHelium();
			break;
		case Hexafluoride:
			effectHexafluoride();
			break;
		case Minion:
			effectMinion();
			break;
		case Oldradio:
			effectOldRadio();
			break;
		case Onlyvocals:
			effectOnlyVocals();
			break;
		case Reverse:
			effectReverse();
			break;
		case Robot:
			effectRobot();
			break;
		case Smurf:
			effectSmurf();
			break;
		}

		// waits in the background until the conversion playback ends, then opens the share screen
		ConvertTask convertTask = new ConvertTask();
		convertTask.execute();
	}
	
	/**
	 * Drops ".wav" from the file name, appends "_" plus ext plus ".wav", then puts that name in
	 * place of the old one in the full path. For example, /x/voice.wav with Helium becomes voice,
	 * then voice_Helium.wav, then /x/voice_Helium.wav; a name without ".wav" simply gets
	 * _Helium.wav appended.
	 */
	private String AddExtensionToFileName(String ext){
		File f = new File(RecordPath);
		return RecordPath.replace(f.getName(), f.getName().replace(".wav", "") + "_" + ext + ".wav");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The audio device is started before cBegin on every onStart, then the update loop.
		mFMODAudioDevice.start();
		cBegin();
		// Posts the first message that starts mUpdateHandler's repeating cUpdate loop.
		mUpdateHandler.sendEmptyMessage(0);
	}

	@Override
	public void onStop() {
		Log.i("fmod", "onStop");
		// Pending handler messages are dropped and the native system ended before the audio device
		// stops, so no queued callback reaches the native side while stopped; onStart begins anew.
		mUpdateHandler.removeMessages(0);
		mUpdateHandlerPlayEffectfinished.removeMessages(0);
		cEnd();
		mFMODAudioDevice.stop();
		super.onStop();
	}

	/**
	 * Opens the native session; it is called from onStart and again after each conversion, always
	 * after a matching cEnd.
	 */
	public native void cBegin();

	public native void cEnd();

	public native void cUpdate();

	public native void cPlaySound(String filePath);

	public native void cStopSound();

	public native boolean cIsPlayingSound();

	/**
	 * Reports whether native playback is running; every completion check in this class polls this
	 * method.
	 */
	public native boolean cGetPlaying();

	public native boolean cGetPaused();

	public native void cPause();

	public native void cConvertSound(String filePath);

	public native void cInitSave();

	public native void cEndSave();

	public native boolean cIsPlayingSave();

	public native void cEchoToggle();

	public native void cFlangeToggle();

	public native void cParameqToggle();

	// DSP effects

	public native void cRemoveEffects();

	/**
	 * The private DSP setters pass raw parameter values to native code, and the effect methods
	 * below are their only callers in this class.
	 */
	private native void cApplyEcho(int delay, float decayratio, float maxchannels, float dryMix);

	private native void cApplyChorus(float wetMix, float depth, float rate);
	
	private native void cApplyOscillator(int rate, float depth);
	
	private native void cApplyTremolo(float frequency, float depth, float duty, float shape, float skew);
	
	private native void cApplyFlange(float depth, float rate);
	
	private native void cApplyPitch(float pitch, int FFTsize);
	
	private native void cApplyHighPass(int cutoff, float resonance);
	
	private native void cApplyLowPass(int cutoff, float resonance);
	
	private native void cApplyDistortion(float levelParam);
	
	private native void cChangeFrequency(float frequencyParam);
	
	public native void cReverseAudio();

	/**
	 * Calls cUpdate, then schedules itself again in 50 ms; clearing any pending what=0 message
	 * first keeps a single message in flight, so the loop never runs at double rate.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			cUpdate();

			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 50);
		}
	};
	
	/**
	 * Started by playSound, this handler checks once a second whether preview playback is still
	 * running. When it has ended, it shows the current play button again, hides the stop button
	 * and stops rescheduling.
	 */
	private Handler mUpdateHandlerPlayEffectfinished = new Handler() {
		public void handleMessage(Message msg) {

			if(cGetPlaying())
			{
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), 1000);
			}
			else
			{
				if(btn_play != null)
				{
					// The null checks guard against fields that onCreate has not yet assigned.
					btn_play.setVisibility(View.VISIBLE);
				}
				if(btn_stop != null)
				{
					// GONE also frees the stop button's layout space, whereas stopSound uses
					// INVISIBLE, which keeps it.
					btn_stop.setVisibility(View.GONE);
				}
				Log.d("fmod", "play finished");
				removeMessages(0);
			}
		}
	};
	
	private Handler mUpdateHandlerPlayfinished = new Handler() {
		public void handleMessage(Message msg) {

			if(cGetPlaying())
			{
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), 1000);
				Log.d("fmod", "convert continue");
			}
			else
			{
				Log.d("fmod", "convert finished");

				removeMessages(3);
				
				cEnd();
				cBegin();
				gotoShare(convertedFilePath);
			}
		}
	};

	/**
	 * Waits for conversion playback to end on a worker thread so the UI thread stays free to show
	 * the converting panel.
	 */
	class ConvertTask extends AsyncTask<Integer, Integer, Void> {

		protected void onPreExecute() {

		}

		/**
		 * Polls cGetPlaying every 500 ms until it reports false. Any exception, such as an
		 * interrupt during sleep, ends the wait early, and onPostExecute still runs.
		 */
		protected Void doInBackground(Integer... params) {

			try {
				boolean running = cGetPlaying();

				while (running) {

					Thread.sleep(500);

					running = cGetPlaying();
				}
			} catch (Exception e) {

			}
			return null;
		}

		protected void onProgressUpdate(Integer... param) {
			
			
			super.onProgressUpdate(param);
		}

		/**
		 * Runs on the UI thread: it restores the effects panel, restarts the native session so
		 * later previews begin from a fresh cBegin, and opens Share with the converted file.
		 */
		protected void onPostExecute(Void param) {
			LinearLayout_effects.setVisibility(View.VISIBLE);
			LinearLayout_converting.setVisibility(View.INVISIBLE);
			cEnd();
			cBegin();
			gotoShare(convertedFilePath);
		}
	}

	/**
	 * Resets the current row's buttons whether or not sound is playing, but only calls cStopSound
	 * when native playback reports running.
	 */
	public void stopSound() {
		btn_play.setVisibility(View.VISIBLE);
		btn_stop.setVisibility(View.INVISIBLE);
		if (cGetPlaying()) {
			cStopSound();
		}
	}

	/**
	 * Plays the unmodified source path; the effect chain set up before or after this call changes
	 * only what is heard.
	 */
	public void playSound() {
		btn_play.setVisibility(View.INVISIBLE);
		btn_stop.setVisibility(View.VISIBLE);
		cPlaySound(RecordPath);
		
		// A delay of zero queues the first finished check for the handler's next pass, after this
		// click handler returns.
		mUpdateHandlerPlayEffectfinished.sendMessageDelayed(mUpdateHandlerPlayEffectfinished.obtainMessage(0), 0);
	}
	
	public void effectAlien() {
		// Every effect clears the current chain first, so effects from an earlier preview do not
		// stack.
		cRemoveEffects();
		cApplyPitch(1.7f, 1024);
		cApplyEcho(65, .6f, 1, 1);
	}
	
	public void effectCave() {
		cRemoveEffects();
		cApplyEcho(200, .4f, 1.0f, .5f);
	}

	public void effectDrunk() {
		cRemoveEffects();
		cApplyPitch(2, 2048);
		cChangeFrequency(17640);
	}
	
	public void effectHelium() {
		cRemoveEffects();
		cApplyPitch(2, 2048);
	}
	
	public void effectHexafluoride() {
		cRemoveEffects();
		cApplyPitch(.7f, 2048);
	}
	
	public void effectMinion() {
		cRemoveEffects();
		cApplyPitch(1, 2048);
		cChangeFrequency(77175);
	}
	
	public void effectOldRadio() {
		cRemoveEffects();
		cApplyHighPass(300, 7);
		cApplyLowPass(1500, 7);
		cApplyDistortion(.8f);
	}
	
	public void effectOnlyVocals() {
		cRemoveEffects();
		cApplyHighPass(460, 6);
	}
	
	public void effectReverse() {
		cRemoveEffects();
		cReverseAudio();
	}
	
	public void effectRobot() {
		cRemoveEffects();
		cApplyTremolo(15, .7f, 1, 0, 1);
		cApplyPitch(.8f, 1024);
		cApplyFlange(.6f,  .1f);
	}
	
	public void effectSmurf() {
		cRemoveEffects();
		cApplyPitch(1.4f, 512);
		cApplyTremolo(20, .3f, 1, 1, 0);
	}

	/**
	 * Constant names become the suffix of converted file names through effect.name(), so renaming
	 * a constant changes the output file name.
	 */
	public enum EffectEnum {
		Alien, Cave, Drunk, Helium, Hexafluoride, Minion, Oldradio, Onlyvocals, Reverse, Robot, Smurf
	}

	/**
	 * Adds a banner to LinearLayout_adv when isBanner is true. When isInter is true it also loads
	 * an interstitial, which is shown as soon as it has loaded.
	 */
	private void setAdver(boolean isInter, boolean isBanner)
	{
		if(isBanner)
		{
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(
					R.string.adunitIDBanner));
			LinearLayout lay = (LinearLayout) findViewById(R.id.LinearLayout_adv);
			lay.addView(adView);

			// The emulator is registered as a test device in the banner request.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("YOUR_TEST_DEVICE_ID").build();

			adView.loadAd(adRequest);
		}
		
		if(isInter)
		{
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getString(R.string.adunitIDInterstitial));
			AdRequest interstititalAdRequest = new AdRequest.Builder()
					.addTestDevice("YOUR_TEST_DEVICE_ID").build();

			interstitial.setAdListener(new AdListener() {
				public void onAdClosed() {
					super.onAdClosed();

				}

				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}

				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				// The isLoaded check comes before show, so show is only called once an ad is
				// ready.
				public void onAdLoaded() {
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
					super.onAdLoaded();
				}

				public void onAdOpened() {
					super.onAdOpened();
				}
			});

			interstitial.loadAd(interstititalAdRequest);
		}
	}
	
	/**
	 * adView exists only when setAdver created a banner, so each lifecycle forward checks for null
	 * first.
	 */
	public void onResume()
	{
		super.onResume();
		if(adView != null)
		adView.resume();
	}
	
	/**
	 * The banner is destroyed before the activity's own teardown.
	 */
	public void onDestroy()
	{
		if(adView != null)
		adView.destroy();
		
		super.onDestroy();
	}
	
	protected void onPause()
	{
		if(adView != null)
		adView.pause();
		
		super.onPause();
	}
}
