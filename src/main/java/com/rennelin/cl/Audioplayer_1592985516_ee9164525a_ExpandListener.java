/*
 * Relays the outcome of an expansion load to the activity it holds: a result goes with the audio
 * item to the activity's static onExpandResult, and only error codes -3 and -1 store their message
 * in lastErrorMessage.
 */
package com.rennelin.cl;

final class Audioplayer_1592985516_ee9164525a_ExpandListener
  implements Fetcher.LoadListener
{
  final Audioplayer_1592983534_142a42aabf activity;
  final AudioItem item;
  
  Audioplayer_1592985516_ee9164525a_ExpandListener(Audioplayer_1592983534_142a42aabf activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ExpandResult result)
  {
    Audioplayer_1592983534_142a42aabf.onExpandResult(activity, item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Other codes are dropped, leaving any earlier message in place.
    if ((code == -3) || (code == -1)) {
      activity.lastErrorMessage = message;
    }
  }
}
