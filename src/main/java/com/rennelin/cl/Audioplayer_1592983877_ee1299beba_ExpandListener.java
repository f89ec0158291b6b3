/*
 * Adapts a Fetcher.LoadListener for one AudioItem: each expand result is passed, with that item,
 * to the outer object's static onExpandResult.
 */
package com.rennelin.cl;

final class Audioplayer_1592983877_ee1299beba_ExpandListener implements Fetcher.LoadListener {

	final Audioplayer_1592983534_142a42aabf outer;
	final AudioItem item;

	Audioplayer_1592983877_ee1299beba_ExpandListener(final Audioplayer_1592983534_142a42aabf outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ExpandResult result) {
		Audioplayer_1592983534_142a42aabf.onExpandResult(outer, item, result);
	}

	@Override
	public final void onError(final String theMessage, final int theType) {
		// Only error types -3 and -1 store the message in lastErrorMessage; any other type is
		// ignored.
		if (theType==-3|| theType==-1){
			outer.lastErrorMessage = theMessage;
		}
	}

}
