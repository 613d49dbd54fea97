package com.lansosdk.stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaFormat;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native media command runner (BoxVideoEditor.executeVideoEditor, the ffmpeg-like host).
 * It carries out the command shapes the project builds: stream copy of "concat:a|b" inputs and the audio/video
 * track merge of two inputs (-map 0:a -map 1:v), with MediaExtractor and MediaMuxer as the tests' shadows give
 * them; and on 16-bit PCM with plain sample arithmetic: audio track to PCM (the decoder passes the extractor's sample bytes through), with -ss/-t cuts and
 * -af areverse (also from an audio track to AAC); mono PCM to stereo; two PCM inputs mixed by amix with volumes; PCM to AAC through the
 * project's AacEncoder (MediaCodec and MediaMuxer as Robolectric shadows them). Any other command gets -1.
 */
@Implements(BoxVideoEditor.class)
public class ShadowBoxVideoEditor {

    /** Every command line run, for tests to read. */
    public static final List<String[]> COMMANDS = new ArrayList<>();

    private static final class Input {
        String path;
        Map<String, String> opts = new HashMap<>();
    }

    @Implementation
    protected int executeVideoEditor(String[] cmd) {
        COMMANDS.add(cmd);
        try {
            return run(cmd);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int run(String[] cmd) throws Exception {
        List<Input> inputs = new ArrayList<>();
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < cmd.length - 1; i++) {
            String a = cmd[i];
            if (a.equals("-i")) {
                Input in = new Input();
                in.path = cmd[++i];
                in.opts = opts;
                inputs.add(in);
                opts = new HashMap<>();
            } else if (a.equals("-map")) {
                opts.put("-map" + (opts.containsKey("-map0") ? 1 : 0), cmd[++i]);
            } else if (a.startsWith("-") && !a.equals("-y") && !a.equals("-vn")) {
                opts.put(a, cmd[++i]);
            }
        }
        String out = cmd[cmd.length - 1];
        boolean pcmOut = "s16le".equals(opts.get("-f"));
        String filter = opts.get("-filter_complex");
        if (inputs.size() == 2 && pcmOut && filter != null && filter.contains("amix")) {
            return mix(inputs, filter, out);
        }
        if (inputs.size() == 1 && inputs.get(0).path.startsWith("concat:") && "copy".equals(opts.get("-c"))) {
            return copyTracks(inputs.get(0).path.substring(7).split("\\|"), new String[] {"audio/"}, true, out);
        }
        if (inputs.size() == 2 && "0:a".equals(opts.get("-map0")) && "1:v".equals(opts.get("-map1"))
                && "copy".equals(opts.get("-acodec")) && "copy".equals(opts.get("-vcodec"))) {
            return copyTracks(new String[] {inputs.get(0).path, inputs.get(1).path}, new String[] {"audio/", "video/"}, false, out);
        }
        if (inputs.size() != 1 || inputs.get(0).path.startsWith("concat:")) {
            return -1;
        }
        Input in = inputs.get(0);
        boolean pcmIn = "s16le".equals(in.opts.get("-f"));
        if (pcmIn && "aac".equals(opts.get("-acodec"))) {
            return encode(read(in.path), intOpt(in.opts, "-ar"), intOpt(in.opts, "-ac"), out);
        }
        if (!pcmOut && !pcmIn && filter == null && "areverse".equals(opts.get("-af"))) {
            int[] format = new int[2];
            byte[] pcm = decodeAudioTrack(in.path, format);
            return pcm == null ? -1 : encode(reverse(pcm, format[1] * 2), format[0], format[1], out);
        }
        if (!pcmOut || filter != null) {
            return -1;
        }
        byte[] pcm;
        if (pcmIn) {
            if (!in.opts.get("-ar").equals(opts.get("-ar"))) {
                return -1;
            }
            pcm = read(in.path);
            if ("1".equals(in.opts.get("-ac")) && "2".equals(opts.get("-ac"))) {
                pcm = monoToStereo(pcm);
            }
        } else {
            pcm = decodeAudioTrack(in.path, new int[2]);
            if (pcm == null) {
                return -1;
            }
        }
        int bytesPerSecond = intOpt(opts, "-ar") * intOpt(opts, "-ac") * 2;
        int start = opts.containsKey("-ss") ? align(Float.parseFloat(opts.get("-ss")) * bytesPerSecond) : 0;
        int end = opts.containsKey("-t") ? start + align(Float.parseFloat(opts.get("-t")) * bytesPerSecond) : pcm.length;
        start = Math.min(start, pcm.length);
        end = Math.min(end, pcm.length);
        byte[] cut = new byte[end - start];
        System.arraycopy(pcm, start, cut, 0, cut.length);
        if ("areverse".equals(opts.get("-af"))) {
            cut = reverse(cut, intOpt(opts, "-ac") * 2);
        } else if (opts.containsKey("-af")) {
            return -1;
        }
        write(out, cut);
        return 0;
    }

    private static int intOpt(Map<String, String> opts, String key) {
        return Integer.parseInt(opts.get(key));
    }

    private static int align(float bytes) {
        return ((int) bytes) & ~3;
    }

    /** amix with duration=first: each input is scaled by its volume, summed and clipped to 16 bits. */
    private static int mix(List<Input> inputs, String filter, String out) throws IOException {
        float[] volumes = {1f, 1f};
        String[] parts = filter.split(";");
        for (int k = 0; k < 2 && k < parts.length; k++) {
            int v = parts[k].indexOf("volume=");
            if (v >= 0) {
                volumes[k] = Float.parseFloat(parts[k].substring(v + 7, parts[k].indexOf('[', v)));
            }
        }
        for (Input in : inputs) {
            if (!"s16le".equals(in.opts.get("-f"))) {
                return -1;
            }
        }
        byte[] a = read(inputs.get(0).path);
        byte[] b = read(inputs.get(1).path);
        if (!inputs.get(1).opts.get("-ac").equals(inputs.get(0).opts.get("-ac"))) {
            return -1;
        }
        byte[] o = new byte[a.length & ~1];
        for (int i = 0; i + 1 < a.length; i += 2) {
            int s = (int) (sample(a, i) * volumes[0] + (i + 1 < b.length ? sample(b, i) * volumes[1] : 0));
            s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
            o[i] = (byte) s;
            o[i + 1] = (byte) (s >> 8);
        }
        write(out, o);
        return 0;
    }

    private static int sample(byte[] d, int i) {
        return (short) ((d[i] & 0xff) | (d[i + 1] << 8));
    }

    private static byte[] monoToStereo(byte[] pcm) {
        byte[] o = new byte[(pcm.length & ~1) * 2];
        for (int i = 0, j = 0; i + 1 < pcm.length; i += 2, j += 4) {
            o[j] = o[j + 2] = pcm[i];
            o[j + 1] = o[j + 3] = pcm[i + 1];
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

    /**
     * The audio track's sample bytes, as a pass-through decoder gives them, with its sample rate and channel count
     * put in format; null without an audio track.
     */
    private static byte[] decodeAudioTrack(String path, int[] format) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) {
                return null;
            }
            extractor.selectTrack(track);
            format[0] = extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE);
            format[1] = extractor.getTrackFormat(track).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                byte[] sample = new byte[size];
                buffer.get(sample);
                pcm.write(sample);
                extractor.advance();
            }
            return pcm.toByteArray();
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies, from each path, its first track whose mime starts with the prefix (one prefix for all paths, or one
     * per path) into out. Joined: every path goes into one track, each one's times following the one before.
     */
    private static int copyTracks(String[] paths, String[] prefixes, boolean joined, String out) throws IOException {
        MediaExtractor[] extractors = new MediaExtractor[paths.length];
        MediaMuxer muxer = null;
        try {
            int[] dst = new int[paths.length];
            for (int p = 0; p < paths.length; p++) {
                extractors[p] = new MediaExtractor();
                extractors[p].setDataSource(paths[p]);
                String prefix = prefixes[Math.min(p, prefixes.length - 1)];
                int track = -1;
                for (int i = 0; i < extractors[p].getTrackCount() && track < 0; i++) {
                    String mime = extractors[p].getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith(prefix)) {
                        track = i;
                    }
                }
                if (track < 0) {
                    return -1;
                }
                extractors[p].selectTrack(track);
                if (muxer == null) {
                    muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }
                dst[p] = joined && p > 0 ? dst[0] : muxer.addTrack(extractors[p].getTrackFormat(track));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (int p = 0; p < paths.length; p++) {
                long lastUs = 0;
                long stepUs = 0;
                int size;
                while ((size = extractors[p].readSampleData(buffer, 0)) >= 0) {
                    long timeUs = extractors[p].getSampleTime();
                    stepUs = timeUs - lastUs;
                    lastUs = timeUs;
                    info.set(0, size, offsetUs + timeUs, extractors[p].getSampleFlags());
                    muxer.writeSampleData(dst[p], buffer, info);
                    extractors[p].advance();
                }
                if (joined) {
                    offsetUs += lastUs + stepUs;
                }
            }
            muxer.stop();
            return 0;
        } finally {
            for (MediaExtractor e : extractors) {
                if (e != null) {
                    e.release();
                }
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private static int encode(byte[] pcm, int sampleRate, int channels, String out) throws Exception {
        AacEncoder encoder = new AacEncoder();
        if (!encoder.start(out, channels, sampleRate, 128000)) {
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
