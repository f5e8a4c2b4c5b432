/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.zalvolor.kalilhusarymp3;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
 
 final Audioplayer_1603471498_52c2752e30 activity;
 
 TrackInfoFailureRunnable(Audioplayer_1603471498_52c2752e30 activity)
 {
     this.activity = activity;
 }
 
 @Override
 public final void run()
 {
     activity.removeDialog(3);
     Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
 }
}
