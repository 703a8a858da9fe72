package com.selbenex.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit PCM mono at 44,100 Hz into a WAV file. Samples are read and
 * written on a thread of their own, so start and stop return at once on the UI thread. The RIFF
 * and data sizes in the header are filled in by stop.
 */
public class ExtAudioRecorder {
	public static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	private volatile State state;
	private AudioRecord audioRecord;
	private final byte[] buffer;
	private String filePath;
	private RandomAccessFile file;
	private Thread recordingThread;
	private int dataSize;

	/**
	 * Only uncompressed takes are recorded: Main asks for one with compressed false.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		if (compressed) {
			throw new UnsupportedOperationException("only uncompressed WAV recording is built");
		}
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A tenth of a second of samples at least.
		buffer = new byte[Math.max(minBufferSize, SAMPLE_RATE / 10 * 2)];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length);
		state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING) {
			filePath = path;
		}
	}

	/**
	 * Opens the output file and writes a header whose sizes stop fills in.
	 */
	public void prepare() {
		if (state != State.INITIALIZING || filePath == null) {
			state = State.ERROR;
			return;
		}
		try {
			file = new RandomAccessFile(filePath, "rw");
			file.setLength(0);
			file.write(header(0));
			dataSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e("ExtAudioRecorder", "cannot open " + filePath, e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		state = State.RECORDING;
		audioRecord.startRecording();
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (state == State.RECORDING) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							file.write(buffer, 0, read);
							dataSize += read;
						} catch (IOException e) {
							Log.e("ExtAudioRecorder", "cannot write " + filePath, e);
							state = State.ERROR;
						}
					}
				}
			}
		}, "ExtAudioRecorder");
		recordingThread.start();
	}

	/**
	 * Waits for the recording thread to write what it has read, then completes the header.
	 */
	public void stop() {
		if (state != State.RECORDING) {
			state = State.ERROR;
			return;
		}
		state = State.STOPPED;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		try {
			file.seek(0);
			file.write(header(dataSize));
			file.close();
		} catch (IOException e) {
			Log.e("ExtAudioRecorder", "cannot finish " + filePath, e);
			state = State.ERROR;
		}
	}

	public void release() {
		if (state == State.RECORDING) {
			stop();
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private static byte[] header(int dataSize) {
		int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
				.putInt(SAMPLE_RATE).putInt(byteRate).putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8))
				.putShort((short) BITS_PER_SAMPLE);
		header.put("data".getBytes()).putInt(dataSize);
		return header.array();
	}
}
