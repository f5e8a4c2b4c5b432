/*
 * Passes a ShoutcastInfoTask's outcome back to the activity given at construction. A loaded result
 * goes with the stored item to handleLoadResult. An error can only record the failing URL in the
 * activity's lastBadHtml field.
 */
package com.zalvolor.kalilhusarymp3;

final class AudioItemResultListener implements ShoutcastInfoTask.ShoutcastInfoListener {
    final Audioplayer_1603471498_52c2752e30 activity;
    final AudioItem item;

    AudioItemResultListener( Audioplayer_1603471498_52c2752e30 activity , AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded( LoadResult result )
    {
        activity.handleLoadResult( item, result );
    }

    @Override
    public final void onError( String url, int statusCode )
    {
        // Only codes -3 and -1 store the URL as the activity's lastBadHtml; other codes are ignored.
        if ( statusCode == ShoutcastInfoTask.ERROR_NO_STATUS || statusCode == ShoutcastInfoTask.ERROR_UNREACHABLE )
        {
        	activity.lastBadHtml = url;
        }
    }
}
