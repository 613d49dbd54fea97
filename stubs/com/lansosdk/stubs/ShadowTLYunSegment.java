package com.lansosdk.stubs;

import com.lansosdk.box.TLYunImageInfo;
import com.lansosdk.box.TLYunSegment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device-side person-segmentation engine behind the TLYunSegment natives (the AI
 * engine and its model are not in this project). yun5 "loads" a model when the model and proto
 * files exist; yun1, the engine's key check, always refuses (-1, as for a bad key), so only code
 * that begins behind the check reaches yun3. yun3 returns a one-channel mask of the given size,
 * 255 where a pixel of the RGBA it gets is brighter than a dark threshold, else 0 (no person is
 * recognised: GL draws nothing here, so read-back frames are black and the mask is empty). yun2
 * frees nothing.
 */
@Implements(TLYunSegment.class)
public class ShadowTLYunSegment {

    @Implementation
    protected static boolean yun5(String modelPath, String protoPath) {
        return modelPath != null && protoPath != null && new File(modelPath).exists() && new File(protoPath).exists();
    }

    @Implementation
    protected static int yun1(String key, String cacheDir, int height, int width) {
        return -1;
    }

    @Implementation
    protected static TLYunImageInfo[] yun3(byte[] rgba, int width, int height, int channel, boolean onlyMask) {
        if (rgba == null || width <= 0 || height <= 0 || rgba.length < width * height * channel) {
            return null;
        }
        TLYunImageInfo mask = new TLYunImageInfo();
        mask.image_width = width;
        mask.image_height = height;
        mask.image_channel = 1;
        mask.data = new byte[width * height];
        for (int i = 0; i < mask.data.length; i++) {
            int p = i * channel;
            int luma = ((rgba[p] & 0xff) + (rgba[p + 1] & 0xff) + (rgba[p + 2] & 0xff)) / 3;
            mask.data[i] = (byte) (luma > 16 ? 255 : 0);
        }
        return new TLYunImageInfo[]{mask};
    }

    @Implementation
    protected static int yun2() {
        return 0;
    }
}
