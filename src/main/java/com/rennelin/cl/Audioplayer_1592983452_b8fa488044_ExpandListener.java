/*
 * Relays fetch callbacks for one AudioItem back to the player. Results go to the player's static
 * onExpandResult together with the held item, while errors only record their message on the
 * player.
 */
package com.rennelin.cl;

final class Audioplayer_1592983452_b8fa488044_ExpandListener implements Fetcher.LoadListener {
    final Audioplayer_1592983534_142a42aabf audioplayer;
    final AudioItem item;

    Audioplayer_1592983452_b8fa488044_ExpandListener(Audioplayer_1592983534_142a42aabf audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandResult expandResult)
    {
        Audioplayer_1592983534_142a42aabf.onExpandResult(audioplayer, item, expandResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; any other error code leaves lastErrorMessage
        // unchanged.
        if(-3 == code || -1 == code)
            audioplayer.lastErrorMessage = message;
    }
}
