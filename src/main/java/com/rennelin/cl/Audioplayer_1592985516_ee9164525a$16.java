package com.rennelin.cl;

/**
 * Listener passing an expansion result back to the activity for the given item.
 */
final class Audioplayer_1592985516_ee9164525a$16
  implements LoadListener
{
  final Audioplayer_1592985516_ee9164525a this$0;
  final AudioItem val$item;
  
  Audioplayer_1592985516_ee9164525a$16(Audioplayer_1592985516_ee9164525a activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onExpanded(ExpandResult result)
  {
    Audioplayer_1592985516_ee9164525a.access$3300(this$0, val$item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message as the activity's error; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.errorMessage = message;
    }
  }
}
