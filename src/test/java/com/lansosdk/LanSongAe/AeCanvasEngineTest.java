/*
 * Runs the same template through two paths. In the first, CompositionParser reads it straight from
 * a string, and the test checks the header values and keyframe interpolation. In the second,
 * writeJson saves it to a temporary file that LSOAeDrawable loads; each frame is then drawn onto a
 * bitmap, and pixels and listener calls are checked. A last test expects loading a file that does
 * not exist to throw IOException.
 */
package com.lansosdk.LanSongAe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.layer.image.Layer;
import com.lansosdk.LanSongAe.layer.image.LayerType;
import com.lansosdk.LanSongAe.parser.CompositionParser;
import com.lansosdk.LanSongAe.shape.keyframe.TransformKeyframeAnimation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/** The animation-JSON canvas engine on a small template: 100x100, 10 fps, frames 0..20. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AeCanvasEngineTest {
    // A precomp holds an image layer "pic" (position 0,0 -> 60,0 and opacity 0 -> 100 over frames 0..10), whose
    // parent is a null layer at 10,40, and a text layer whose opacity goes 100 -> 0 over frames 10..20.
    public static final String JSON = "{\"w\":100,\"h\":100,\"fr\":10,\"ip\":0,\"op\":20,\"assets\":["
            + "{\"id\":\"image_0\",\"w\":20,\"h\":20,\"u\":\"images/\",\"p\":\"img_0.png\"},"
            + "{\"id\":\"comp_0\",\"layers\":["
            + "{\"ind\":1,\"ty\":2,\"nm\":\"pic\",\"refId\":\"image_0\",\"parent\":2,\"ks\":{"
            + "\"a\":{\"a\":0,\"k\":[0,0,0]},"
            + "\"p\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0,0,0]},{\"t\":10,\"s\":[60,0,0]}]},"
            + "\"o\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0]},{\"t\":10,\"s\":[100]}]}},\"ip\":0,\"op\":20,\"st\":0},"
            + "{\"ind\":2,\"ty\":3,\"nm\":\"holder\",\"ks\":{\"p\":{\"a\":0,\"k\":[10,40,0]}},\"ip\":0,\"op\":20,\"st\":0},"
            + "{\"ind\":3,\"ty\":5,\"nm\":\"title\",\"ks\":{\"p\":{\"a\":0,\"k\":[50,90,0]},"
            + "\"o\":{\"a\":1,\"k\":[{\"t\":10,\"s\":[100]},{\"t\":20,\"s\":[0]}]}},"
            + "\"t\":{\"d\":{\"k\":[{\"s\":{\"s\":12,\"f\":\"Arial\",\"t\":\"Hi\",\"j\":0,\"fc\":[1,1,1]},\"t\":0}]}},"
            + "\"ip\":0,\"op\":20,\"st\":0}]}],"
            + "\"layers\":[{\"ind\":1,\"ty\":0,\"nm\":\"pre\",\"refId\":\"comp_0\",\"w\":100,\"h\":100,"
            + "\"ks\":{\"p\":{\"a\":0,\"k\":[0,0,0]}},\"ip\":0,\"op\":20,\"st\":0}]}";

    /**
     * Gives each test a fresh directory that is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Always writes to ae.json in dir, replacing any earlier file, and returns its absolute path
     * for LSOAeDrawable.
     */
    public static String writeJson(File dir, String json) throws IOException {
        File f = new File(dir, "ae.json");
        FileWriter w = new FileWriter(f);
        w.write(json);
        w.close();
        return f.getAbsolutePath();
    }

    @Test
    public void parsesTheCompositionAndInterpolatesKeyframesAtAMiddleFrame() throws Exception {
        AeComposition c = CompositionParser.parse(new JsonReader(new StringReader(JSON)));
        assertEquals(100, c.getWidth());
        assertEquals(100, c.getHeight());
        assertEquals(10f, c.getFrameRate(), 0);
        // 20 frames (op 20 minus ip 0) at 10 fps last 2 s, so 2000 here is in milliseconds.
        assertEquals(2000, c.getDuration());
        assertEquals(LayerType.PreComp, c.getLayers().get(0).getLayerType());

        // Precomps are keyed by asset id, and their layers keep JSON order: pic, holder, title.
        List<Layer> pre = c.getPrecomps().get("comp_0");
        assertEquals(3, pre.size());
        Layer pic = pre.get(0);
        assertEquals(LayerType.Image, pic.getLayerType());
        // 2 is the ind of the null layer holder, not a list index.
        assertEquals(2, pic.getParentId());
        assertEquals(LayerType.Text, pre.get(2).getLayerType());

        TransformKeyframeAnimation t = pic.getTransform().createAnimation();
        // Frame 5 lies halfway between keyframes 0 and 10, so x = 0 + 0.5 * 60 = 30 and opacity =
        // 0 + 0.5 * 100 = 50.
        t.setProgress(5);
        PointF p = t.getPosition().getValue();
        assertEquals(30f, p.x, 0.01);
        assertEquals(0f, p.y, 0.01);
        assertEquals(50, (int) t.getOpacity().getValue());
        // Past the last keyframe the last value holds.
        t.setProgress(15);
        assertEquals(60f, t.getPosition().getValue().x, 0.01);
    }

    @Test
    public void drawsEachFrameOntoACanvasThroughTheParentLink() throws Exception {
        LSOAeDrawable ae = new LSOAeDrawable(writeJson(tmp.getRoot(), JSON));
        // The same 2 s in microseconds.
        assertEquals(2000000L, ae.getDurationUS());
        assertEquals(20, ae.getTotalFrame());
        AeDrawable d = ae.getAeDrawable();
        // imageName comes from the asset's p field, and text from the text layer's t.
        assertEquals("img_0.png", d.getImageLayers().get(0).imageName);
        assertEquals("Hi", d.getTexts().get(0).text);

        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The 20x20 bitmap matches the asset's w and h.
        assertTrue(d.setImageBitmapById("image_0", red));
        // A one-element array serves as a counter that the anonymous listener can change.
        final int[] draws = {0};
        d.setImageLayerListenerById("image_0", new OnLSOAeImageLayerListener() {
            @Override
            public Bitmap onLSOAeImageLayerProcess(String id, LSOAeImageLayer layer, Bitmap bmp, long ptsUs) {
                draws[0]++;
                return null;
            }
        });

        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < d.getFrameCount(); i++) {
            // Cleared each frame so pixels from earlier frames cannot pass the checks.
            out.eraseColor(Color.TRANSPARENT);
            d.setFrame(i);
            d.draw(new Canvas(out));
            if (i == 5) {
                // pic at 30,0 moved by its parent to 40,40, half transparent; nothing where it would be unparented.
                int px = out.getPixel(50, 50);
                // Compares only RGB, since alpha is checked separately.
                assertEquals(Color.RED & 0xffffff, px & 0xffffff);
                // 50% of 255 is 127.5; the delta of 2 allows for rounding and blending.
                assertEquals(127, Color.alpha(px), 2);
                // Inside 30..50 x 0..20, where pic would be without its parent.
                assertEquals(0, Color.alpha(out.getPixel(40, 10)));
                // Left of 40..60, the drawn image's x span.
                assertEquals(0, Color.alpha(out.getPixel(20, 50)));
            }
        }
        // Frame 0 has opacity 0, so the image is drawn on the other 19 frames.
        assertEquals(19, draws[0]);
        // out now holds frame 19: pic at 60,0 plus 10,40 covers 70..90 x 40..60 at opacity 100, so
        // the point is fully red even though the listener returned null.
        assertEquals(Color.RED, out.getPixel(75, 45));
        ae.release();
    }

    @Test(expected = IOException.class)
    public void aMissingJsonFileIsRefusedWhenLoading() throws Exception {
        // The file is never created, so only the constructor's load can fail.
        new LSOAeDrawable(new File(tmp.getRoot(), "none.json").getAbsolutePath());
    }
}
