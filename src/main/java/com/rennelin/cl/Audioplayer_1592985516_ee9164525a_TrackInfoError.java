/*
 * Handles a failed track-info lookup by dismissing dialog 3 and showing a long toast with
 * unable_to_get_track_info; unlike the success and timeout paths, it leaves the info fields and
 * dialog 2 alone.
 */
package com.rennelin.cl;

import android.widget.Toast;

final class Audioplayer_1592985516_ee9164525a_TrackInfoError
  implements Runnable
{
  final Audioplayer_1592983534_142a42aabf activity;
  
  Audioplayer_1592985516_ee9164525a_TrackInfoError(Audioplayer_1592983534_142a42aabf activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
