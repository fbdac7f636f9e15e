// Stand-in for iFlytek's speech SDK (MSC) recogniser, a speech-recognition service that can't be
// had here. It recognises nothing: while listening it records what the microphone gives
// (android.media.AudioRecord, 16-bit mono at the SAMPLE_RATE parameter) into a WAV file at the
// ASR_AUDIO_PATH parameter and reports the volume of each 100 ms of samples (0..30). When listening
// stops it reports a last result in the service's dictation JSON form, with no words in it.
// Listeners are called on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private volatile boolean listening;
    private volatile boolean giveResult;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.main.post(() -> listener.onInit(ErrorCode.SUCCESS));
        return recognizer;
    }

    /** PARAMS with null clears every parameter. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener listener) {
        listening = true;
        giveResult = false;
        String path = params.get(SpeechConstant.ASR_AUDIO_PATH);
        String rate = params.get(SpeechConstant.SAMPLE_RATE);
        new Thread(() -> record(listener, path, rate == null ? 16000 : Integer.parseInt(rate))).start();
        return ErrorCode.SUCCESS;
    }

    public void stopListening() {
        giveResult = true;
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private void record(RecognizerListener listener, String path, int rate) {
        short[] samples = new short[rate / 10];
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes.capacity(),
                        AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        try (RandomAccessFile wav = new RandomAccessFile(path, "rw")) {
            wav.setLength(0);
            wav.write(wavHeader(rate, 0));
            mic.startRecording();
            main.post(listener::onBeginOfSpeech);
            while (listening) {
                int count = mic.read(samples, 0, samples.length);
                if (count < 0) {
                    throw new IOException("the microphone gave error " + count);
                }
                bytes.clear();
                double sum = 0;
                for (int i = 0; i < count; i++) {
                    sum += (double) samples[i] * samples[i];
                    bytes.putShort(samples[i]);
                }
                wav.write(bytes.array(), 0, count * 2);
                // Decibels of the samples' RMS (full scale is about 90 dB), three to a step.
                double rms = count == 0 ? 0 : Math.sqrt(sum / count);
                int volume = rms < 1 ? 0 : (int) Math.min(30, 20 * Math.log10(rms) / 3);
                byte[] data = Arrays.copyOf(bytes.array(), count * 2);
                main.post(() -> listener.onVolumeChanged(volume, data));
            }
            wav.seek(0);
            wav.write(wavHeader(rate, (int) wav.length() - 44));
        } catch (IOException | RuntimeException e) {
            SpeechError error = new SpeechError(ErrorCode.ERROR_AUDIO_RECORD, String.valueOf(e));
            main.post(() -> listener.onError(error));
            return;
        } finally {
            mic.release();
        }
        if (giveResult) {
            main.post(() -> {
                listener.onEndOfSpeech();
                listener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
            });
        }
    }

    private static byte[] wavHeader(int rate, int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes());
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
        header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
