package com.rennelin.cl;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1592985516_ee9164525a$19
  implements Runnable
{
  final Audioplayer_1592983534_142a42aabf this$0;
  
  Audioplayer_1592985516_ee9164525a$19(Audioplayer_1592983534_142a42aabf activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
