package com.rennelin.cl;

final class Audioplayer_1592983534_142a42aabf$16 implements Fetcher.LoadListener {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;

    Audioplayer_1592983534_142a42aabf$16(Audioplayer_1592983534_142a42aabf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandResult result) {
        Audioplayer_1592983534_142a42aabf.onExpandResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only errors with code -3 or -1 keep their message; other codes are dropped silently.
        if(code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
