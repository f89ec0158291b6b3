/*
 * Forwards an expansion result, together with the stored item, to the player class's static
 * onExpandResult. Errors with code -3 or -1 store their message in the player's lastErrorMessage;
 * errors with any other code are ignored.
 */
package com.rennelin.cl;

final class Audioplayer_1592983647_cf7c13242e_ExpandListener
    implements Fetcher.LoadListener {
    final Audioplayer_1592983534_142a42aabf player;
    final AudioItem item;

    Audioplayer_1592983647_cf7c13242e_ExpandListener(Audioplayer_1592983534_142a42aabf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandResult expandResult)
    {
        Audioplayer_1592983534_142a42aabf.onExpandResult(player, item, expandResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            player.lastErrorMessage = message;
    }
}
