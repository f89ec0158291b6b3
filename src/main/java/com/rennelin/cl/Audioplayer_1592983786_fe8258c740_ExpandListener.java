/*
 * Forwards a fetcher's expand result, together with the owner and item it was built for, to
 * onExpandResult; on error it stores the message in owner.lastErrorMessage only for codes -3 and
 * -1 and ignores others.
 */
package com.rennelin.cl;

final class Audioplayer_1592983786_fe8258c740_ExpandListener
  implements Fetcher.LoadListener
{
  final Audioplayer_1592983534_142a42aabf owner;
  final AudioItem item;
  
  Audioplayer_1592983786_fe8258c740_ExpandListener(Audioplayer_1592983534_142a42aabf owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(ExpandResult result)
  {
    Audioplayer_1592983534_142a42aabf.onExpandResult(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if (code == -3 || code == -1) {
      this.owner.lastErrorMessage = message;
    }
  }
}
