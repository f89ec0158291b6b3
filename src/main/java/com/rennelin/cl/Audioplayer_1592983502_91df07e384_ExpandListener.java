/*
 * Handles a Fetcher load for one AudioItem: it forwards a result to the owner's static
 * onExpandResult, and an error only updates the owner's lastErrorMessage.
 */
package com.rennelin.cl;

	 final class Audioplayer_1592983502_91df07e384_ExpandListener implements Fetcher.LoadListener {
    
    final Audioplayer_1592983534_142a42aabf owner;
	final AudioItem item;
	
	Audioplayer_1592983502_91df07e384_ExpandListener(Audioplayer_1592983534_142a42aabf owner, 
			 AudioItem item) {		
		this.owner = owner;
		this.item = item;
	}
	
        @Override
        public final void onResult(ExpandResult expandResult) {
            // Passes along the item captured at construction together with the result.
            Audioplayer_1592983534_142a42aabf.onExpandResult(owner, item, expandResult);
        }

        @Override
        public final void onError(String errorMessage, int errorReason) {
            // Only error reasons -3 and -1 are recorded; every other error is ignored and
            // lastErrorMessage is left unchanged.
            if (errorReason == -3 || errorReason == -1) {
                owner.lastErrorMessage = errorMessage;
            }
        }
    }
