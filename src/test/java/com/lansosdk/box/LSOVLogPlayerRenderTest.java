package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The VLog player: it takes a prepared template module; its setup stops at the VLog licence check. */
@RunWith(RobolectricTestRunner.class)
public class LSOVLogPlayerRenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    private LSOVLogModule preparedModule() throws Exception {
        File json = tmp.newFile("vlog.json");
        FileWriter w = new FileWriter(json);
        w.write(AexTemplateTest.JSON);
        w.close();
        LSOVLogModule module = new LSOVLogModule(json.getAbsolutePath());
        final Boolean[] ok = new Boolean[1];
        module.prepareAsync(context, new OnAexJsonPrepareListener() {
            @Override
            public void onPrepared(boolean isSuccess, Object info) {
                ok[0] = isSuccess;
            }
        });
        for (int i = 0; i < 500 && ok[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, ok[0]);
        return module;
    }

    @Test(timeout = 20000)
    public void playerTakesTheModuleAndItsSetupStopsAtTheLicenceCheck() throws Exception {
        LSOVLogPlayerRender player = new LSOVLogPlayerRender(context);
        final int[] error = {0};
        player.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int errorCode) {
                error[0] = errorCode;
            }
        });
        final Boolean[] prepared = new Boolean[1];
        OnPrepareListener listener = new OnPrepareListener() {
            @Override
            public void onPercent(int percent) {
            }

            @Override
            public void onSuccess(boolean isSuccess) {
                prepared[0] = isSuccess;
            }
        };
        // Preparing before a surface is set is reported as error 1205.
        player.prepareAsync(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1205, error[0]);

        player.setSurface(new SurfaceTexture(0), 100, 100);
        player.addVLogModule(preparedModule());
        assertEquals(2000000L, player.getDurationUs());

        // Without the VLog licence the render thread builds no window surface: setup is refused
        // and preparing then fails.
        assertFalse(player.setup());
        player.prepareAsync(listener);
        assertEquals(Boolean.FALSE, prepared[0]);
    }
}
