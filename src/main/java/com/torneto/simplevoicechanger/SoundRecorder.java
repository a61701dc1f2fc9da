/*
 * Records the microphone as 44.1 kHz, 16-bit mono PCM into a WAV file, or just holds the path of
 * an existing sound. The calls run prepare, then start, then stop, then release. prepare opens the
 * file and writes a header with a zero data length. start runs a reader thread that appends
 * little-endian samples and counts bytes in dataSize. stop ends that thread, then rewrites the
 * header with the final length. The reader thread and the caller share the recording flag, the
 * file and dataSize.
 */
package com.torneto.simplevoicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone through AudioRecord into a 16-bit PCM mono WAV file at the output path, or
 * holds an existing sound file given by setSourcePath. getPath gives the file it holds either way.
 */
public class SoundRecorder {

    private static final int SAMPLE_RATE = 44100;
    /**
     * The canonical WAV header: RIFF, fmt and data chunk headers, 12 + 24 + 8 bytes.
     */
    private static final int HEADER_SIZE = 44;

    private String path;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private Thread thread;
    /**
     * Volatile because the caller's thread clears it, and the reader thread polls it in its loop.
     */
    private volatile boolean recording;
    /**
     * Bytes of sample data written so far. The reader thread writes it, and stop reads it only
     * after joining that thread.
     */
    private int dataSize;

    /**
     * Only uncompressed recording (false) is made: WAV through AudioRecord.
     */
    public static SoundRecorder create(boolean compressed) {
        return new SoundRecorder();
    }

    public void setOutputPath(String path) {
        this.path = path;
    }

    /**
     * It shares the one path field with setOutputPath, so whichever was called last wins.
     */
    public void setSourcePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Opens the microphone and the output file, which starts as an empty WAV.
     */
    public void prepare() {
        // The buffer is twice the platform's minimum, which leaves the reader thread room before
        // the hardware buffer overruns.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        // It resets for this take, so the header below carries a zero length until stop rewrites
        // it.
        dataSize = 0;
        try {
            file = new RandomAccessFile(path, "rw");
            // Truncation drops any earlier, longer recording that would otherwise trail the new
            // data.
            file.setLength(0);
            writeHeader();
        } catch (IOException e) {
            // A null file marks a failed prepare, and start then records nothing.
            file = null;
        }
    }

    public void start() {
        // It returns without starting anything when prepare failed to open the file or the
        // AudioRecord didn't initialize. stop still works afterwards.
        if (file == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] samples = new short[4096];
                // 4096 samples need 8192 bytes. The buffer's little-endian order carries over to
                // its short view, as WAV requires.
                ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                while (recording) {
                    int read = audioRecord.read(samples, 0, samples.length);
                    // A read of zero or an error code writes nothing, and the loop polls again
                    // until recording is cleared.
                    if (read <= 0) {
                        continue;
                    }
                    bytes.clear();
                    // clear resets the position to 0, so the short view starts at the first byte
                    // of the array it writes into.
                    bytes.asShortBuffer().put(samples, 0, read);
                    try {
                        // Two bytes per sample: a full read of 4096 samples appends 8192 bytes at
                        // the current position, which is just past the last data.
                        file.write(bytes.array(), 0, read * 2);
                        dataSize += read * 2;
                    } catch (IOException e) {
                        // A write failure ends the loop. stop still joins the thread and writes a
                        // header for what was saved before the failure.
                        recording = false;
                    }
                }
            }
        }, "SoundRecorder");
        thread.start();
    }

    /**
     * Stops recording and completes the WAV header with the recorded length.
     */
    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                // Joining first means the thread has finished its last read and write before
                // AudioRecord stops and before dataSize goes into the header. It also makes the
                // thread's writes to dataSize visible here.
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
            audioRecord.stop();
        }
        if (file != null) {
            try {
                // It rewrites the header now that dataSize is final, then closes. Errors are
                // ignored, so stop always clears the file.
                writeHeader();
                file.close();
            } catch (IOException e) {
            }
            file = null;
        }
    }

    public void release() {
        if (audioRecord != null) {
            // release is separate from stop and must come after it, since the reader loop uses
            // audioRecord.
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // For dataSize 8192 that is 8228.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // A fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is 44100 × 2 = 88200 per second for mono 16-bit, and each frame takes 2 bytes.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        file.seek(0);
        file.write(header.array());
        // It leaves the file pointer at the end of the data, so the reader thread's next write
        // appends rather than overwriting the header.
        file.seek(HEADER_SIZE + dataSize);
    }
}
