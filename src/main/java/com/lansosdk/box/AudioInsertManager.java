/*
 * Mixes sub audio tracks into one main audio track and encodes the result as an AAC .m4a file. The
 * main track must be added first, and each sub track is checked against the main track's duration
 * before it is queued. start() decodes the main track to PCM and decodes every queued sub track.
 * For each sub track it cuts out the matching window of main PCM, mixes the sub into it, and
 * writes that window back into a new main PCM file. The released flag is checked between these
 * long steps, so release() can stop a running start().
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AudioInsertManager {

	/**
	 * Set by release() and read by start(); once it is set, start() returns null at its next
	 * check.
	 */
	private volatile boolean released = false;

	
	/**
	 * Only one main track is allowed, and both add methods refuse once it is set. Its path is
	 * swapped for a new PCM file after each mix pass in start().
	 */
	private MainAudioTrack mainAudio;

	/**
	 * Holds SubAudioTrack items. Adds are synchronized on the list, but start() and release()
	 * iterate over it without that lock.
	 */
	private ArrayList subAudios;

	public AudioInsertManager(Context context) {

		subAudios = new ArrayList();
	}


	/**
	 * Returns false if a main track already exists or prepare() fails. The volume is fixed at 1.0.
	 */
	public boolean addMainAudio(String path, boolean focus) {
		boolean ret = false;
		if (mainAudio == null) {
			MainAudioTrack ma = new MainAudioTrack(path, 1.0f, focus);
			if (ma.prepare()) {
				mainAudio = ma;
				ret = true;
			}
		}
		return ret;
	}

	public boolean addMainAudioPCM(String path, int sampleRate, int channels, int durationMS, float volume,
			boolean focus) {
		boolean ret = false;

		// Rejects a sample rate or duration of zero or less, and any channel count other than 1 or
		// 2. The track is not prepared here.
		if (mainAudio == null && sampleRate > 0 && durationMS > 0 && (channels == 1 || channels == 2)) {
			mainAudio = new MainAudioTrack(path, sampleRate, channels, durationMS, volume, focus);
			ret = true;
		}
		return ret;
	}

	public boolean addSubAudio(String path, long start, long duration, float volume, float fade) {

		if (mainAudio == null) {
			Log.e("AM", "main pcm Layer is null. cannot push sub audio pcm");
			return false;
		}

		// A start equal to the main duration still passes this check.
		if (start > mainAudio.duration) {
			Log.e("AM", " start time longer then main duration. ERROR! startTimeMs: is" + start + " main:"
					+ mainAudio.duration);
			return false;
		}

		boolean ret = false;

		SubAudioTrack at = new SubAudioTrack(path, volume, fade, mainAudio.volume);

		if (at.prepare()) {
			at.startTime = start;

			if (duration == -1) // 没有设置duration. 就用原始音频的duration;
			{
				duration = at.duration;
			}

			// Clamps the requested length to the sub track's own length.
			if (duration > at.duration) {
				duration = at.duration;
				Log.w("AM", "sub audio mix duration is longer then audio original duraion. use original duraion.");
			}

			// Example: main 10000, start 8000, duration 5000 gives a mixDuration of 2000, so the
			// mix stops at the main track's end.
			if (start + duration > mainAudio.duration) {
				at.mixDuration = mainAudio.duration - start;// 设置比原始音频长,则取到头.
				Log.w("AM", "sub audio mix duration is longer then main total duraion. mixed  remain duration.");
			} else {
				at.mixDuration = duration;
			}

			synchronized (subAudios) {
				subAudios.add(at);
			}
			ret = true;
		}
		return ret;
	}
	
	public boolean addSubAudioPCM(String path, int sampleRate, int channels, long start, long durationMS, float volume,
			float fadeVolume, boolean focus) {
		boolean ret = false;

		return ret;
	}

	/**
	 * True only when at least one sub track is queued.
	 */
	public boolean canStart() {
		boolean ret = false;
		if (subAudios.size() > 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns the new .m4a path, or null if there is no main track, no sub tracks, empty decoded
	 * main PCM, or a release.
	 */
	public String start() {
		MainAudioTrack mainAudio = this.mainAudio;

		if (mainAudio == null) {
			return null;
		}

		String retPath = null;

		if (subAudios.size() <= 0) {
			return null;
		}

		if (subAudios.size() == 0) {
			if (mainAudio.cachedPath != null) {
				retPath = mainAudio.cachedPath;
			}
			
			return retPath;
		}
		
		// Decode 主音频.
		mainAudio.decode();

		if (released) {
			return null;
		}

		// After decode(), path names the raw PCM file, and its byte length is used as the
		// emptiness check.
		File fileMainPcm = new File(mainAudio.path);
		if (fileMainPcm.length() <= 0) {
			return null;
		}

		if (released) {
			return null;
		}

		// This byte length is kept to compare against the mixed file at the end.
		long mainPcmSamples = fileMainPcm.length();
		BoxVideoEditor ep;
		long startOffset;

		// 先Decode All sub audio
		for (Iterator iterator = subAudios.iterator(); iterator.hasNext();) {
			SubAudioTrack at = (SubAudioTrack) iterator.next();
			if (released) {
				return null;
			}
			at.decode();
		}

		// 遍历混合.
		for (Iterator iterator = subAudios.iterator(); iterator.hasNext();) {
			SubAudioTrack at = (SubAudioTrack) iterator.next();
			if (released) {
				return null;
			}

			if (mainAudio.duration < at.mixDuration) {
				continue;
			}

			// Extracts main PCM for startTime to startTime+mixDuration into a temporary file.
			String mainMix = mainAudio.extractPcm(at.startTime, (at.startTime + at.mixDuration));
			if (mainMix != null) {
				ep = new BoxVideoEditor();
				String outputPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
				
				ep.executePcmMix(mainMix, mainAudio.sampleRate, mainAudio.channels, at.path, at.sampleRate,
						at.channels, at.fade, at.volume, outputPath);
				if (FileUtils.fileExist(outputPath)) {
					String startPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
                    startOffset = mainAudio.sampleRate * mainAudio.channels << 1;
                    startOffset = at.startTime * startOffset / 1000;
					// Writes a copy of the main PCM with the mixed segment substituted at
					// startTime into startPath.
					BoxVideoEditor.audioPcmReplace(mainAudio.path, outputPath, mainAudio.sampleRate, mainAudio.channels, 2, (int) at.startTime, startPath);

					FileUtils.deleteFile(outputPath);
					// Swapping the path means the next sub track mixes onto the already mixed
					// result.
					FileUtils.deleteFile(mainAudio.path);
					mainAudio.path = startPath;
				}
			}
			// The extracted window is deleted whether or not the mix produced output.
			FileUtils.deleteFile(mainMix);

		}

		File fileMainMixedPcm = new File(mainAudio.path);

		// This only logs a warning; encoding still goes ahead.
		if (mainPcmSamples != fileMainMixedPcm.length()) {
			Log.w("AM", "pcm samples has changed!!, before is:" + mainPcmSamples + " after mixed is:"
					+ fileMainMixedPcm.length());
		}

		
		String outputPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".m4a");
		ep = new BoxVideoEditor();
		if (released) {
			return null;
		}
		// Encodes with the channel count of the main audio.
		ep.executePcmEncodeAac(mainAudio.path, mainAudio.sampleRate, mainAudio.channels, outputPath);

		retPath = outputPath;

		return retPath;
	}

	/**
	 * The flag is set before the tracks are released, so a running start() bails out at its next
	 * check.
	 */
	public void release() {
		released = true;

		for (Iterator iterator = subAudios.iterator(); iterator.hasNext();) {
			SubAudioTrack at = (SubAudioTrack) iterator.next();
			at.release();
		}

		if (mainAudio != null) {
			mainAudio.release();
			mainAudio = null;
		}
	}
}
