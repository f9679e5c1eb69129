/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on a background thread and passes each
 * 1024-sample block to native code as 2048 little-endian bytes. One shared instance is used:
 * startRecording creates and starts an AudioRecord and the reading thread, and stopRecording
 * clears isRecording, waits for the thread to exit, then stops and releases the recorder. Both
 * methods lock the instance, so a start and a stop cannot interleave. The public paused flag is
 * managed by the activity, which sets it when pausing an active recording and restarts recording
 * on resume.
 */
package com.fenbedor.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class PCMRecorder {

    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    /**
     * At 16000 samples per second, a 1024-sample block covers 64 ms, and the AudioRecord buffer is
     * 1024 times 2, which is 2048 bytes.
     */
    private static final int RECORDER_SAMPLERATE = 16000;
    private static final int BytesPerElement = 2; // 2 bytes in 16bit format
    private static final int BufferElements2Rec = 1024;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * volatile so the reading thread sees a stop request made on another thread.
     */
    public volatile boolean isRecording = false;
    public boolean paused = false;

    private static PCMRecorder instance;

    private PCMRecorder() {
    }

    public static PCMRecorder getInstance() {
        if (instance == null) {
            instance = new PCMRecorder();
        }
        return instance;
    }

    /**
     * Writes each sample low byte first, so 0x1234 becomes 0x34 then 0x12, and zeroes the source
     * samples as it goes.
     */
    private byte[] short2byte(short[] sData)
    {
        int len = sData.length;
        byte[] bData = new byte[len * BytesPerElement];
        for (int i = 0; i < len; i++) {
            bData[i * BytesPerElement] = (byte) (sData[i] & 0xff);
            bData[i * BytesPerElement + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bData;
    }

    public void startRecording() {

        synchronized (this) {
            if (isRecording) {
                Log.d("SecureNet", "java startRecording already ...");
                return;
            }
            else
            {
                Log.d("SecureNet", "java startRecording ...");
            }

            int bufferInBytesSize = BufferElements2Rec * BytesPerElement;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferInBytesSize);
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                // A recorder that fails to start is dropped and the flag stays clear, so a later
                // start tries again.
                recorder.release();
                recorder = null;
                throw e;
            }
            isRecording = true;

            recordingThread = new Thread(new Runnable() {
                public void run() {
                    short sData[] = new short[BufferElements2Rec];
                    while (isRecording) {
                        // read microphone samples and pass them on as bytes
                        recorder.read(sData, 0, BufferElements2Rec);
                        MobileActivity.nativeSendAudioData(short2byte(sData));
                    }
                }
            }, "AudioRecorder Thread");

            recordingThread.start();
        }
    }

    public void stopRecording() {
        synchronized (this){
            if (recorder != null) {
                isRecording = false;
                try {
                    // Waiting for the thread ensures no read is in progress when the recorder is
                    // stopped and released below.
                    recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                recorder.stop();
                recorder.release();
                recorder = null;
                recordingThread = null;
                Log.d("SecureNet", "java stopRecording ...");
            }
            else
            {
                Log.d("SecureNet", "java stopRecording null == recorder...");
            }
        }
    }

}
