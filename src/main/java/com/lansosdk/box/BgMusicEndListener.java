package com.lansosdk.box;

/**
 * Loops the background music: when the music player reaches the end, it starts again from 0.
 */
final class BgMusicEndListener implements Runnable {

    private LSOChannelRender render;

    BgMusicEndListener(LSOChannelRender render) {
        this.render = render;
    }

    @Override
    public void run() {
        AudioSamplePlayer player = render.bgMusicPlayer;
        if (player != null) {
            player.seekTo(0);
            player.play();
        }
    }
}
