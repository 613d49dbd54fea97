package com.lansosdk.box;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LSOAddAudioPlayerTest {

    @Test
    public void aPathWithoutVideoAnswersCreateAtOnceAndCannotPlay() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        LSOAddAudioPlayer player = new LSOAddAudioPlayer(RuntimeEnvironment.getApplication());
        final boolean[] created = {false};
        player.onCreateAsync(LanSoEditorBox.getTempFileDir() + "missing.mp4", new OnCreateListener() {
            @Override
            public void onCreate() {
                created[0] = true;
            }
        });
        assertTrue(created[0]);
        assertFalse(player.start());
    }
}
