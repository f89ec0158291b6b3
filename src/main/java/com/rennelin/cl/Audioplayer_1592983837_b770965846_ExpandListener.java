/*
 * Passes the outcome of an expand fetch for one audio item on to the activity.
 */
package com.rennelin.cl;

final class Audioplayer_1592983837_b770965846_ExpandListener implements Fetcher.LoadListener {
    final Audioplayer_1592983534_142a42aabf activity;
    final AudioItem item;
    
    Audioplayer_1592983837_b770965846_ExpandListener(final Audioplayer_1592983534_142a42aabf activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message on the activity; any other error code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
    
    @Override
    public final void onResult(final ExpandResult expandResult) {
        // The item captured at construction goes along, so the activity knows which entry the
        // result belongs to.
        Audioplayer_1592983534_142a42aabf.onExpandResult(this.activity, this.item, expandResult);
    }
}
