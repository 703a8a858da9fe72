/*
 * Drives the Effects screen under Robolectric from a real take: setUp records a tone through Main
 * with MainTest's helpers and opens Effects with the intent that Main's save button starts. The
 * tests press each effect's play, stop and ok buttons, found by resource name, then run the main
 * looper so that previews end and conversions hand their file to Share. The start of Share is
 * awaited by polling, and the output is read back with MainTest.wavData, which also checks its
 * header.
 */
package com.selbenex.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zeronemobileapps.voicechanger.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	private byte[] take;
	private String takePath;
	private ActivityController<Effects> controller;
	private Effects effects;

	/** A take made by Main, and Effects opened by Main's save button. */
	@Before
	public void setUp() throws Exception {
		// Every MediaPlayer reports MainTest.TAKE_MS as its length, so three seconds of looper
		// time let a preview end by itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MainTest.TAKE_MS, 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// 4410 samples, a tenth of a second at 44,100 Hz.
		take = MainTest.samples(4410);
		MainTest.recordTake(main, take);
		takePath = main.recordFilePath;
		main.findViewById(R.id.btn_save).performClick();
		controller = Robolectric.buildActivity(Effects.class, shadowOf(main).getNextStartedActivity()).setup();
		effects = controller.get();
	}

	@Test
	public void eachPreviewPlaysStopsAndEnds() {
		for (Effects.EffectEnum effect : Effects.EffectEnum.values()) {
			View play = button("play", effect);
			View stop = button("stop", effect);
			play.performClick();
			assertTrue(effect.name(), effects.cGetPlaying());
			assertEquals(View.INVISIBLE, play.getVisibility());
			assertEquals(View.VISIBLE, stop.getVisibility());

			stop.performClick();
			assertFalse(effect.name(), effects.cGetPlaying());
			assertEquals(View.VISIBLE, play.getVisibility());

			// In the third round the preview runs past its reported length, so the buttons must go
			// back with stop now GONE.
			play.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertFalse(effect.name(), effects.cGetPlaying());
			assertEquals(View.VISIBLE, play.getVisibility());
			assertEquals(View.GONE, stop.getVisibility());
		}
	}

	@Test
	public void eachConversionWritesItsFileBesideTheTakeThenOpensShare() throws Exception {
		View effectsPanel = effects.findViewById(R.id.LinearLayout_effects);
		View convertingPanel = effects.findViewById(R.id.LinearLayout_converting);
		int takeFrames = take.length / 2;
		for (Effects.EffectEnum effect : Effects.EffectEnum.values()) {
			button("ok", effect).performClick();
			assertEquals(View.VISIBLE, convertingPanel.getVisibility());
			assertEquals(View.INVISIBLE, effectsPanel.getVisibility());

			Intent share = awaitStartedActivity();
			// A take named 123.wav with Cave gives 123_Cave.wav in the same folder.
			String converted = takePath.replace(".wav", "_" + effect.name() + ".wav");
			assertEquals(Share.class.getName(), share.getComponent().getClassName());
			assertEquals(converted, share.getStringExtra("filePath"));
			assertEquals(View.VISIBLE, effectsPanel.getVisibility());

			byte[] pcm = MainTest.wavData(new File(converted));
			// The expected frame count is takeFrames times 44,100 over this rate, within one
			// frame: from 4410 frames that is 2520 for Minion, 11,025 for Drunk and 4410 for any
			// other effect.
			double rate = effect == Effects.EffectEnum.Minion ? 77175 : effect == Effects.EffectEnum.Drunk ? 17640 : 44100;
			assertEquals(effect.name(), Math.ceil(takeFrames * 44100 / rate), pcm.length / 2, 1);
			// Reverse must be the take with its samples in backward order; any other effect only
			// has to change the bytes.
			if (effect == Effects.EffectEnum.Reverse) {
				assertArrayEquals(reversed(take), pcm);
			} else {
				assertFalse(effect.name(), Arrays.equals(take, pcm));
			}
		}
	}

	/** Leaving ends the engine, so the cut conversion is a whole file; coming back starts it anew. */
	@Test
	public void leavingDuringAConversionClosesItsFileAndReturningPlaysAgain() throws Exception {
		button("ok", Effects.EffectEnum.Cave).performClick();
		// Only 50 ms of looper time pass before the pause and stop, so the conversion is cut
		// short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		controller.pause().stop();

		Intent share = awaitStartedActivity();
		byte[] pcm = MainTest.wavData(new File(share.getStringExtra("filePath")));
		// The cut file still passes wavData's size checks and holds some but not all of the take.
		assertTrue(pcm.length > 0 && pcm.length < take.length);

		controller.start().resume();
		button("play", Effects.EffectEnum.Cave).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(effects.cGetPlaying());
		assertEquals(View.VISIBLE, button("play", Effects.EffectEnum.Cave).getVisibility());
	}

	/**
	 * Ids are btn_effect, then the kind, an underscore and the effect name, e.g.
	 * btn_effectplay_Cave.
	 */
	private View button(String kind, Effects.EffectEnum effect) {
		return effects.findViewById(effects.getResources().getIdentifier(
				"btn_effect" + kind + "_" + effect.name(), "id", effects.getPackageName()));
	}

	/** Runs the main looper, where the engine is updated, until an activity is started. */
	private Intent awaitStartedActivity() throws InterruptedException {
		ShadowActivity activity = shadowOf(effects);
		long deadline = System.currentTimeMillis() + 20000;
		// Each round moves the looper on 50 ms and sleeps 10 ms of real time, so work off the
		// looper also advances; it gives up after 20 real seconds.
		while (activity.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		return activity.getNextStartedActivity();
	}

	/**
	 * Reverses the order of the 16-bit samples but keeps each sample's two bytes in order: a0 a1
	 * b0 b1 becomes b0 b1 a0 a1.
	 */
	private static byte[] reversed(byte[] pcm) {
		byte[] reversed = new byte[pcm.length];
		for (int i = 0; i < pcm.length; i += 2) {
			reversed[pcm.length - 2 - i] = pcm[i];
			reversed[pcm.length - 1 - i] = pcm[i + 1];
		}
		return reversed;
	}
}
