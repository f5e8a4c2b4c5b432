package com.zalvolor.kalilhusarymp3;

final class TrackInfoRunnable implements Runnable {
 final Audioplayer_1603471498_52c2752e30 activity;
 final AudioItem item;
 
 TrackInfoRunnable(Audioplayer_1603471498_52c2752e30 activity, AudioItem item)
 {
     this.activity = activity;
     this.item = item;
 }
 
 @Override
 public final void run()
 {
     // Same fields as TrackInfoCallback with no track info: artist, album, genre and comment are
     // blanked. Here prepareTrackInfoDialog() runs before the fields are filled.
     activity.removeDialog(3);
     activity.dismissLoading();
     activity.prepareTrackInfoDialog();
     activity.trackTitle = item.title;
     activity.trackArtist = "";
     activity.trackAlbum = "";
     activity.trackGenre = "";
     activity.trackComment = "";
     activity.trackDescription = item.description;
     activity.updateTrackInfo();
     activity.trackInfoLoaded = true;
     activity.showDialog(2);
 }
}
