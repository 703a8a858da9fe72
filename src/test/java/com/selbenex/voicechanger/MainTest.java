/*
 * Tests Main's record, play, stop, repeat and save flow under Robolectric and holds helpers that
 * EffectsTest reuses. FedSource is set as ShadowAudioRecord's source, so ExtAudioRecorder's
 * recording thread reads known samples. A test waits until they are all read, presses the
 * microphone again to stop, and compares the file's samples with what it fed. wavData checks the
 * header that ExtAudioRecorder's stop completes, clock reads Main's digits, and the main looper is
 * idled to move Main's clock and the player's playback.
 */
package com.selbenex.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zeronemobileapps.voicechanger.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The length in milliseconds that every MediaPlayer reports for its media, here and in
	 * EffectsTest.
	 */
	static final int TAKE_MS = 3000;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TAKE_MS, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	/** The start: the manifest's launcher activity is Main, and it opens on the idle microphone. */
	@Test
	public void launcherOpensMainOnTheMicrophone() throws Exception {
		android.app.Application context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		Main opened = Robolectric.buildActivity(Main.class, launch).setup().get();
		assertEquals(View.VISIBLE, opened.findViewById(R.id.btn_microphone).getVisibility());
		assertEquals(View.INVISIBLE, opened.findViewById(R.id.relativeLayout_recordFinished).getVisibility());
	}

	@Test
	public void recordingCountsInRedAndStopsIntoAWavThatPlays() throws Exception {
		byte[] pcm = samples(4410);
		FedSource source = new FedSource(pcm);
		ShadowAudioRecord.setSource(source);

		main.findViewById(R.id.btn_microphone).performClick();
		TextView hint = main.findViewById(R.id.textview_touchscreen);
		assertEquals(main.getString(R.string.touchScreenToFinishRecording), hint.getText().toString());
		assertEquals(main.getResources().getColor(R.color.red), main.textview_second2.getCurrentTextColor());
		// Each tick also waits for the frame that its redraw asks for, so an hour of ticks
		// comes out a little short of an hour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725));
		// More than an hour must have passed, so the hour digits are checked too; the expected
		// text is built from timeSecond itself, not from 3725.
		int seconds = main.timeSecond;
		assertTrue(seconds > 3600);
		assertEquals(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), clock(main));

		// Until every byte is read the thread may still be fetching; once all are read, stop joins
		// the thread, so every fed byte is in the file.
		source.awaitDrained();
		main.findViewById(R.id.btn_microphone).performClick();

		File take = new File(main.recordFilePath);
		assertEquals(new File(Environment.getExternalStorageDirectory(), Main.AUDIO_RECORDER_FOLDER),
				take.getParentFile());
		assertTrue(take.getName().matches("\\d+\\.wav"));
		assertArrayEquals(pcm, wavData(take));

		assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayout_recordFinished).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_microphone).getVisibility());
		assertEquals(main.getResources().getColor(R.color.white), main.textview_second2.getCurrentTextColor());
		// Main starts playing the take as soon as recording stops.
		assertTrue(main.mediaPlayer.isPlaying());
	}

	@Test
	public void closingWhileRecordingKeepsTheTakeAndStopsTheMicrophoneAndClock() throws Exception {
		byte[] pcm = samples(441);
		FedSource source = new FedSource(pcm);
		ShadowAudioRecord.setSource(source);
		main.findViewById(R.id.btn_microphone).performClick();
		source.awaitDrained();

		// Destroying the activity mid-take must still leave the recorder STOPPED and the header
		// complete, so wavData accepts the file.
		controller.pause().stop().destroy();
		assertEquals(ExtAudioRecorder.State.STOPPED, main.extAudioRecorder.getState());
		assertArrayEquals(pcm, wavData(new File(main.recordFilePath)));
		// Five more seconds of looper time must leave the clock at zero, so its ticking has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:00:00", clock(main));
	}

	@Test
	public void playAndStopDriveThePlayerAndTheClockResetsAtTheEnd() throws Exception {
		record();
		main.findViewById(R.id.btn_stop).performClick();
		assertNull(main.mediaPlayer);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_stop).getVisibility());

		main.findViewById(R.id.btn_play).performClick();
		assertTrue(main.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_stop).getVisibility());
		// At 2.5 s into the 3 s take the clock shows two whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("00:00:02", clock(main));

		// Another TAKE_MS of looper time runs past the end, so completion has released the player
		// and reset the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TAKE_MS));
		assertNull(main.mediaPlayer);
		assertEquals("00:00:00", clock(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_play).getVisibility());
	}

	@Test
	public void repeatGoesBackToTheMicrophone() throws Exception {
		record();
		main.findViewById(R.id.btn_repeat).performClick();
		assertNull(main.mediaPlayer);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.relativeLayout_recordFinished).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_microphone).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textview_touchscreen).getVisibility());
	}

	@Test
	public void saveOpensEffectsWithTheTake() throws Exception {
		record();
		main.findViewById(R.id.btn_save).performClick();
		assertNull(main.mediaPlayer);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Effects.class.getName(), next.getComponent().getClassName());
		assertEquals(main.recordFilePath, next.getStringExtra("recordFilePath"));
	}

	private void record() throws InterruptedException {
		recordTake(main, samples(441));
	}

	/** Records the given samples as a take with Main's microphone button; playback starts after. */
	static void recordTake(Main main, byte[] pcm) throws InterruptedException {
		// Each call sets a new source, so the new take holds exactly these bytes; the first press
		// starts recording and the second stops it once the source is drained.
		FedSource source = new FedSource(pcm);
		ShadowAudioRecord.setSource(source);
		main.findViewById(R.id.btn_microphone).performClick();
		source.awaitDrained();
		main.findViewById(R.id.btn_microphone).performClick();
	}

	static String clock(Main main) {
		// The digits are separate views, so the six texts are joined with colons, e.g. 00:00:02.
		return "" + main.textview_hour1.getText() + main.textview_hour2.getText() + ":"
				+ main.textview_minute1.getText() + main.textview_minute2.getText() + ":"
				+ main.textview_second1.getText() + main.textview_second2.getText();
	}

	/** The samples of a 16-bit mono WAV file at 44,100 Hz whose sizes are filled in. */
	static byte[] wavData(File file) throws Exception {
		byte[] wav = Files.readAllBytes(file.toPath());
		// Offsets follow the 44-byte header that ExtAudioRecorder writes: RIFF size at 4 is the
		// file length minus 8, channels at 22, sample rate at 24, bits at 34, and data size at 40
		// is everything after the header.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals(1, header.getShort(22));
		assertEquals(44100, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(wav.length - 44, header.getInt(40));
		return Arrays.copyOfRange(wav, 44, wav.length);
	}

	/** A rising and falling tone as 16-bit little-endian PCM. */
	static byte[] samples(int count) {
		// Two bytes per sample; an amplitude of 12,000 stays within the 16-bit range, and a step
		// of 0.05 radians gives one cycle about every 126 samples.
		ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			pcm.putShort((short) (Math.sin(i * 0.05) * 12000));
		}
		return pcm.array();
	}

	/** Microphone input: the given bytes once, then nothing. */
	static class FedSource implements ShadowAudioRecord.AudioRecordSource {
		private final byte[] pcm;
		/**
		 * Volatile because the recording thread advances it in readInByteArray while awaitDrained
		 * polls it from the test thread.
		 */
		private volatile int position;

		FedSource(byte[] pcm) {
			this.pcm = pcm;
		}

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			// Copies at most size bytes from where the last read stopped; once drained, count is
			// 0, which ExtAudioRecorder's loop skips without writing. The blocking flag is not
			// used.
			int count = Math.min(size, pcm.length - position);
			System.arraycopy(pcm, position, buffer, offset, count);
			position += count;
			return count;
		}

		void awaitDrained() throws InterruptedException {
			while (position < pcm.length) {
				Thread.sleep(5);
			}
		}
	}
}
