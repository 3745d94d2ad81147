/*
 * Two paths share one API. A recorder made with true forwards every call to the MediaRecorder set
 * up in getInstanse. Otherwise prepare builds an AudioRecord and opens the file, start launches a
 * reader thread that appends raw buffers, and stop joins that thread and rewrites the header with
 * the final byte count. The volatile recording flag is what the caller and the reader share;
 * payloadSize is written by the reader and read by stop only after join, so the header sees the
 * final count.
 */
package fentero.EXTENDED;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import fentero.ANDROID.MANAGER;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a file. Uncompressed recorders read 16-bit mono PCM at 44.1 kHz
 * through AudioRecord and write a WAV file; compressed ones leave the work to MediaRecorder (AMR in
 * 3GP). Call setOutputFile, prepare and start, then stop and release; stop and release may be
 * called again and then do nothing.
 */
public class ExtAudioRecorder {
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;

	private MediaRecorder mediaRecorder;
	private AudioRecord audioRecord;
	private String filePath;
	private RandomAccessFile wavFile;
	private int bufferSize;
	// Bytes of sample data written after the 44-byte header.
	private int payloadSize;
	private Thread reader;
	private volatile boolean recording;

	/**
	 * Source, 3GP container and AMR-NB encoder are set here, ahead of setOutputFile and prepare,
	 * the order MediaRecorder needs.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		ExtAudioRecorder recorder = new ExtAudioRecorder();
		if (compressed) {
			recorder.mediaRecorder = new MediaRecorder();
			recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		return recorder;
	}

	public void setOutputFile(String path) {
		filePath = path;
		if (mediaRecorder != null)
			mediaRecorder.setOutputFile(path);
	}

	/**
	 * Opens the output file with a WAV header whose sizes stop fills in.
	 */
	public void prepare() throws IOException {
		if (mediaRecorder != null) {
			mediaRecorder.prepare();
			return;
		}
		// At least a tenth of a second per read; getMinBufferSize is negative on failure.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE * CHANNELS * BITS / 8 / 10);
		// With a smaller platform minimum the buffer is 44100 × 2 / 10 = 8820 bytes; the reader's
		// array uses the same size.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		wavFile = new RandomAccessFile(filePath, "rw");
		// Truncating drops the tail of any older, longer file, so the finished file is exactly 44
		// bytes plus payloadSize long.
		wavFile.setLength(0);
		payloadSize = 0;
		// Written now with zero sizes to reserve the first 44 bytes, so the samples land after it.
		writeHeader();
	}

	public void start() {
		if (mediaRecorder != null) {
			mediaRecorder.start();
			recording = true;
			return;
		}
		audioRecord.startRecording();
		// Set before the reader starts, otherwise its loop would end at once.
		recording = true;
		reader = new Thread(new Runnable() {
			public void run() {
				readAudio();
			}
		});
		reader.start();
	}

	// Runs on the reader thread until stop, appending each buffer to the file.
	private void readAudio() {
		byte[] buffer = new byte[bufferSize];
		try {
			while (recording) {
				int n = audioRecord.read(buffer, 0, buffer.length);
				// A negative count is an AudioRecord error; the loop ends and the file keeps what
				// was already written.
				if (n < 0)
					break;
				wavFile.write(buffer, 0, n);
				payloadSize += n;
			}
		} catch (IOException e) {
			MANAGER.log("ExtAudioRecorder write error " + e.toString());
		}
	}

	/**
	 * Ends the recording; a WAV file gets its final sizes and is closed.
	 */
	public void stop() {
		if (!recording)
			return;
		// Cleared first, so a repeated call returns above and the reader leaves its loop after its
		// current read.
		recording = false;
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			return;
		}
		audioRecord.stop();
		try {
			// Waiting for the reader's last write makes the rewritten header count every data
			// byte.
			reader.join();
			writeHeader();
		} catch (Exception e) {
			MANAGER.log("ExtAudioRecorder stop error " + e.toString());
		}
		closeFile();
	}

	public void release() {
		// Once recording is false stop returns at once, so release after stop only frees the
		// objects.
		stop();
		if (mediaRecorder != null)
			mediaRecorder.release();
		if (audioRecord != null)
			audioRecord.release();
		mediaRecorder = null;
		audioRecord = null;
		// The file may still be open when prepare ran but start never did.
		closeFile();
	}

	private void closeFile() {
		try {
			if (wavFile != null)
				wavFile.close();
		} catch (IOException e) {
			MANAGER.log("ExtAudioRecorder close error " + e.toString());
		}
		wavFile = null;
	}

	// The 44-byte RIFF/WAVE header for PCM, little-endian, written at the start of the file.
	private void writeHeader() throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
		// data, so 8820 data bytes give 8856.
		header.put("RIFF".getBytes()).putInt(36 + payloadSize).put("WAVE".getBytes());
		// PCM format chunk: size 16, format 1, one channel, 44100 samples/s, 88200 bytes/s, 2-byte
		// frames, 16 bits.
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * CHANNELS * BITS / 8)
				.putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS);
		header.put("data".getBytes()).putInt(payloadSize);
		wavFile.seek(0);
		wavFile.write(header.array());
	}
}
