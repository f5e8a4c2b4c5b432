package com.zalvolor.kalilhusarymp3;

/**
 * Passes one item's download result to the activity, paired with that item.
 */
final class AudioItemResultListener implements ShoutcastInfoTask.ShoutcastInfoListener {
    final Audioplayer_1603471498_52c2752e30 activity;
    final AudioItem item;

    AudioItemResultListener( Audioplayer_1603471498_52c2752e30 activity , AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded( LoadResult mediasource )
    {
        activity.handleLoadResult( item, mediasource );
    }

    @Override
    public final void onError( String s, int i )
    {
        // Only codes -3 and -1 store the message as the activity's error; other codes are ignored.
        if ( i == -3 || i == -1 )
        {
        	activity.errorMessage = s;
        }
    }
}
