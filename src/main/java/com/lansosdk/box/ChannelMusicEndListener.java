package com.lansosdk.box;

/**
 * Set on the video layer of channel 1 or 2 whose own audio plays as the background music.
 */
final class ChannelMusicEndListener implements VideoListener {

    final LSOChannelRender render;
    final int channel;

    ChannelMusicEndListener(LSOChannelRender render, int channel) {
        this.render = render;
        this.channel = channel;
    }
}
