package com.lansosdk.stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lansosdk.box.AacEncoder;
import com.lansosdk.box.BoxVideoEditor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native media command runner (BoxVideoEditor.executeVideoEditor, the ffmpeg-like host). It
 * parses the arguments as that host does (options before an -i belong to that input, the rest to the output; -ss/-t
 * cut an input or the output) and carries out the command shapes the project builds, with MediaExtractor and
 * MediaMuxer as the tests' shadows give them, a decoder that passes the extractor's sample bytes through as 16-bit
 * PCM, and the project's AacEncoder:
 * <ul>
 * <li>stream copy into an MP4: {@code -i V -vcodec copy -an OUT} (FfmpegCommands.executeGetVideoTrack);
 * {@code -i A -i V -map 0:a -map 1:v [-t S] -acodec copy -vcodec copy -absf aac_adtstoasc OUT} (the audio/video
 * replace and merge of AudioCommandEditor, FfmpegCommands, AECompositionRunnable, AERenderRunnable,
 * DrawPadAERunnable, DrawPadConcatVideoRunnable, DrawPadVideoRunnable) and {@code -i V -t S -i A -map 0:v -map 1:a
 * ...} (FfmpegCommands.muxVideoWithAudio); unmapped, the first video track and the first audio track of the
 * inputs: {@code -i V -i A [-t S] -vcodec copy -acodec copy [-absf aac_adtstoasc] OUT} (DrawPad, DrawPadAllRunnable2,
 * DrawPadAERunnable, DrawPadConcatExeRender, DrawPadVideoExecute, DrawPadVideoRunnable, AERenderRunnable,
 * LSOAeTextRunnable); {@code -i V [-ss S] [-t S] -vn -acodec copy OUT} (DrawPadVideoRunnable's audio);
 * {@code -i concat:A|B -c copy OUT} (AudioConcatManager: the tracks joined);</li>
 * <li>audio to 16-bit PCM, raw ({@code -f s16le}) or WAV (an OUT.wav), each output channel c taken from input
 * channel c modulo the input's channels and each output frame from the nearest earlier input frame:
 * {@code -i M -vn [-ss S -t S] [-f s16le] [-acodec pcm_s16le] [-ac C -ar R] OUT} (AudioCommandEditor.extractPcm*,
 * BoxVideoEditor.executeDeleteVideo, AECompositionRunnable's WAV cut), {@code -f s16le -ac C -ar R -i PCM
 * [-af areverse] [-f s16le] -ac C -ar R [-acodec pcm_s16le] OUT} (AudioCommandEditor.convertToWav/reverseAudio,
 * FfmpegCommands.resamplePcm, AudioClip's mono to stereo);</li>
 * <li>two PCM inputs mixed, {@code -filter_complex [0:a]volume=V0[a0];[1:a]volume=V1[a1];[a0][a1]amix=...}
 * (BoxVideoEditor.executePcmMix): each scaled by its volume, summed and clipped to 16 bits, as long as the first;</li>
 * <li>to AAC: {@code -f s16le -ar R -ac C -i PCM -acodec aac -b:a B OUT} (BoxVideoEditor.executePcmEncodeAac),
 * {@code -i M -vn -af areverse OUT} (AudioReverseTask), {@code -i V -af volume=V -vcodec copy -acodec libfaac -ac 2
 * -ar 44100 -b:a B OUT} (FfmpegCommands.adjustVolume: the video copied beside it).</li>
 * </ul>
 * What it cannot carry out (a video not copied, another filter, a missing input or track) gets -1.
 */
@Implements(BoxVideoEditor.class)
public class ShadowBoxVideoEditor {

    private static final long ALL = Long.MAX_VALUE / 4;

    private static final class Input {
        final String[] paths;
        final Map<String, String> opts;

        Input(String path, Map<String, String> opts) {
            this.paths = path.startsWith("concat:") ? path.substring(7).split("\\|") : new String[] {path};
            this.opts = opts;
        }

        boolean pcm() {
            return "s16le".equals(opts.get("-f"));
        }
    }

    @Implementation
    protected int executeVideoEditor(String[] cmd) {
        try {
            return run(cmd);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int run(String[] cmd) throws Exception {
        List<Input> inputs = new ArrayList<>();
        Map<String, String> opts = new HashMap<>();
        List<String> maps = new ArrayList<>();
        for (int i = 0; i < cmd.length - 1; i++) {
            String a = cmd[i];
            if (a.equals("-i")) {
                inputs.add(new Input(cmd[++i], opts));
                opts = new HashMap<>();
            } else if (a.equals("-map")) {
                maps.add(cmd[++i]);
            } else if (a.equals("-y") || a.equals("-vn") || a.equals("-an")) {
                opts.put(a, a);
            } else {
                opts.put(a, cmd[++i]);
            }
        }
        String out = cmd[cmd.length - 1];
        Input video = null;
        Input audio = null;
        for (int k = 0; maps.isEmpty() && k < inputs.size(); k++) {
            Input in = inputs.get(k);
            video = video == null && !in.pcm() && hasTrack(in.paths[0], "video/") ? in : video;
            audio = audio == null && (in.pcm() || hasTrack(in.paths[0], "audio/")) ? in : audio;
        }
        for (String map : maps) {
            Input in = inputs.get(Integer.parseInt(map.substring(0, map.indexOf(':'))));
            if (map.endsWith(":v")) {
                video = in;
            } else {
                audio = in;
            }
        }
        video = opts.containsKey("-vn") ? null : video;
        audio = opts.containsKey("-an") ? null : audio;
        String filter = opts.get("-filter_complex");
        if (video == null && audio == null || video != null && !isCopy(opts, "-vcodec")) {
            return -1;
        }
        if (audio == null || isCopy(opts, "-acodec")) {
            return copyTracks(out, video, window(video, opts), audio, window(audio, opts));
        }
        int[] format = new int[2];
        byte[] pcm = filter != null && filter.contains("amix") ? mix(inputs, filter, format)
                : cut(pcm(audio, format), format, window(audio, opts));
        String af = opts.containsKey("-af") ? opts.get("-af") : "";
        if (af.equals("areverse")) {
            pcm = reverse(pcm, format[1] * 2);
        } else if (af.startsWith("volume=")) {
            pcm = scale(pcm, Float.parseFloat(af.substring(7)));
        } else if (!af.isEmpty()) {
            return -1;
        }
        int rate = opts.containsKey("-ar") ? intOpt(opts, "-ar") : format[0];
        int channels = opts.containsKey("-ac") ? intOpt(opts, "-ac") : format[1];
        pcm = convert(pcm, format[0], format[1], rate, channels);
        if ("s16le".equals(opts.get("-f"))) {
            write(out, pcm);
            return 0;
        }
        if (out.endsWith(".wav")) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                    .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write(header.array());
            wav.write(pcm);
            write(out, wav.toByteArray());
            return 0;
        }
        int bitRate = opts.containsKey("-b:a") ? intOpt(opts, "-b:a") : 128000;
        if (video == null) {
            return encode(pcm, rate, channels, bitRate, out);
        }
        Input aac = new Input(out + ".m4a", new HashMap<String, String>());
        try {
            return encode(pcm, rate, channels, bitRate, aac.paths[0]) < 0 ? -1
                    : copyTracks(out, video, window(video, opts), aac, new long[] {0, ALL});
        } finally {
            new File(aac.paths[0]).delete();
        }
    }

    private static boolean isCopy(Map<String, String> opts, String codec) {
        return "copy".equals(opts.get(codec)) || "copy".equals(opts.get("-c"));
    }

    private static int intOpt(Map<String, String> opts, String key) {
        return Integer.parseInt(opts.get(key));
    }

    /** The part of an input's media that the output takes, {from, to} in us: the input's -ss/-t, then the output's. */
    private static long[] window(Input in, Map<String, String> out) {
        if (in == null) {
            return null;
        }
        long from = us(in.opts, "-ss", 0) + us(out, "-ss", 0);
        return new long[] {from, Math.min(us(in.opts, "-ss", 0) + us(in.opts, "-t", ALL), from + us(out, "-t", ALL))};
    }

    private static long us(Map<String, String> opts, String key, long absent) {
        return opts.containsKey(key) ? (long) (Double.parseDouble(opts.get(key)) * 1000000) : absent;
    }

    /** The whole frames of pcm ({rate, channels} in format) within the window. */
    private static byte[] cut(byte[] pcm, int[] format, long[] window) {
        int frameBytes = format[1] * 2;
        long frames = pcm.length / frameBytes;
        int from = (int) Math.min(frames, window[0] * format[0] / 1000000L) * frameBytes;
        int to = (int) Math.min(frames, window[1] >= ALL ? frames : window[1] * format[0] / 1000000L) * frameBytes;
        byte[] o = new byte[Math.max(0, to - from)];
        System.arraycopy(pcm, from, o, 0, o.length);
        return o;
    }

    /** amix with duration=first: each input is scaled by its volume, summed and clipped, in the first's format. */
    private static byte[] mix(List<Input> inputs, String filter, int[] format) throws IOException {
        String[] parts = filter.split(";");
        float[] sum = null;
        for (int k = 0; k < inputs.size(); k++) {
            int[] f = new int[2];
            byte[] pcm = pcm(inputs.get(k), f);
            if (sum == null) {
                sum = new float[pcm.length / 2];
                format[0] = f[0];
                format[1] = f[1];
            } else {
                pcm = convert(pcm, f[0], f[1], format[0], format[1]);
            }
            int v = k < parts.length ? parts[k].indexOf("volume=") : -1;
            float volume = v < 0 ? 1f : Float.parseFloat(parts[k].substring(v + 7, parts[k].indexOf('[', v)));
            for (int i = 0; i < sum.length && 2 * i + 1 < pcm.length; i++) {
                sum[i] += sample(pcm, 2 * i) * volume;
            }
        }
        byte[] o = new byte[sum.length * 2];
        for (int i = 0; i < sum.length; i++) {
            put(o, 2 * i, sum[i]);
        }
        return o;
    }

    private static byte[] scale(byte[] pcm, float volume) {
        byte[] o = new byte[pcm.length & ~1];
        for (int i = 0; i < o.length; i += 2) {
            put(o, i, sample(pcm, i) * volume);
        }
        return o;
    }

    private static int sample(byte[] d, int i) {
        return (short) ((d[i] & 0xff) | (d[i + 1] << 8));
    }

    /** Puts s clipped to 16 bits at byte i. */
    private static void put(byte[] d, int i, float s) {
        int v = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
        d[i] = (byte) v;
        d[i + 1] = (byte) (v >> 8);
    }

    /** pcm in outRate and outChannels, converted as the top says. */
    private static byte[] convert(byte[] pcm, int rate, int channels, int outRate, int outChannels) {
        if (rate == outRate && channels == outChannels) {
            return pcm;
        }
        long frames = pcm.length / (channels * 2);
        byte[] o = new byte[(int) (frames * outRate / rate) * outChannels * 2];
        for (int j = 0; j < o.length / (outChannels * 2); j++) {
            long src = (long) j * rate / outRate;
            for (int c = 0; c < outChannels; c++) {
                System.arraycopy(pcm, (int) (src * channels + c % channels) * 2, o, (j * outChannels + c) * 2, 2);
            }
        }
        return o;
    }

    private static byte[] reverse(byte[] pcm, int frameBytes) {
        byte[] o = new byte[pcm.length - pcm.length % frameBytes];
        for (int i = 0; i < o.length; i += frameBytes) {
            System.arraycopy(pcm, i, o, o.length - frameBytes - i, frameBytes);
        }
        return o;
    }

    /** The index of the first track of path whose mime starts with prefix, selected in the extractor; -1 if none. */
    private static int select(MediaExtractor extractor, String path, String prefix) throws IOException {
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static boolean hasTrack(String path, String prefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            return select(extractor, path, prefix) >= 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * An input's audio as 16-bit PCM, its sample rate and channel count put in format: a raw PCM input as it is, else
     * each path's audio track as a pass-through decoder gives it.
     */
    private static byte[] pcm(Input in, int[] format) throws IOException {
        if (in.pcm()) {
            format[0] = intOpt(in.opts, "-ar");
            format[1] = intOpt(in.opts, "-ac");
            return read(in.paths[0]);
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String path : in.paths) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                int track = select(extractor, path, "audio/");
                if (track < 0) {
                    throw new IOException("no audio track in " + path);
                }
                format[0] = extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE);
                format[1] = extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    byte[] sample = new byte[size];
                    buffer.get(sample);
                    pcm.write(sample);
                    extractor.advance();
                }
            } finally {
                extractor.release();
            }
        }
        return pcm.toByteArray();
    }

    /**
     * Copies the video input's first video track and the audio input's first audio track (either may be null) into
     * out, each within its window and starting at 0; the paths of a concat input go into one track, each one's
     * times following the one before.
     */
    private static int copyTracks(String out, Input video, long[] videoWindow, Input audio, long[] audioWindow)
            throws IOException {
        Input[] ins = {video, audio};
        long[][] windows = {videoWindow, audioWindow};
        String[] prefixes = {"video/", "audio/"};
        List<MediaExtractor> extractors = new ArrayList<>();
        MediaMuxer muxer = null;
        try {
            int[] dst = {-1, -1};
            for (int s = 0; s < 2; s++) {
                for (String path : ins[s] == null ? new String[0] : ins[s].paths) {
                    MediaExtractor extractor = new MediaExtractor();
                    extractors.add(extractor);
                    int track = select(extractor, path, prefixes[s]);
                    if (track < 0) {
                        return -1;
                    }
                    muxer = muxer != null ? muxer : new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    dst[s] = dst[s] < 0 ? muxer.addTrack(extractor.getTrackFormat(track)) : dst[s];
                }
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int e = 0;
            for (int s = 0; s < 2; s++) {
                long[] window = windows[s];
                long offsetUs = 0;
                for (int p = 0; window != null && p < ins[s].paths.length; p++) {
                    MediaExtractor extractor = extractors.get(e++);
                    long lastUs = 0;
                    long stepUs = 0;
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        long timeUs = extractor.getSampleTime();
                        stepUs = timeUs - lastUs;
                        lastUs = timeUs;
                        if (offsetUs + timeUs >= window[0] && offsetUs + timeUs < window[1]) {
                            info.set(0, size, offsetUs + timeUs - window[0], extractor.getSampleFlags());
                            muxer.writeSampleData(dst[s], buffer, info);
                        }
                        extractor.advance();
                    }
                    offsetUs += lastUs + stepUs;
                }
            }
            muxer.stop();
            return 0;
        } finally {
            for (MediaExtractor extractor : extractors) {
                extractor.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private static int encode(byte[] pcm, int sampleRate, int channels, int bitRate, String out) throws Exception {
        AacEncoder encoder = new AacEncoder();
        if (!encoder.start(out, channels, sampleRate, bitRate)) {
            encoder.release();
            return -1;
        }
        byte[] frame = new byte[1024 * 2 * channels];
        for (int i = 0; i < pcm.length; i += frame.length) {
            java.util.Arrays.fill(frame, (byte) 0);
            System.arraycopy(pcm, i, frame, 0, Math.min(frame.length, pcm.length - i));
            encoder.feedInput(frame);
        }
        encoder.stop();
        return new File(out).length() > 0 ? 0 : -1;
    }

    private static byte[] read(String path) throws IOException {
        File f = new File(path);
        byte[] d = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int n = 0;
            while (n < d.length) {
                int r = in.read(d, n, d.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } finally {
            in.close();
        }
        return d;
    }

    private static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
