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
     // blanked. Here access$5500 runs before the fields are filled.
     activity.removeDialog(3);
     Audioplayer_1603471498_52c2752e30.access$5300(activity);
     Audioplayer_1603471498_52c2752e30.access$5500(activity);
     activity.trackTitle = item.title;
     activity.trackArtist = "";
     activity.trackAlbum = "";
     activity.trackGenre = "";
     activity.trackComment = "";
     activity.trackDescription = item.description;
     Audioplayer_1603471498_52c2752e30.access$5100(activity);
     activity.trackInfoLoaded = true;
     activity.showDialog(2);
 }
}
