package com.zalvolor.kalilhusarymp3;

/**
 * This listener receives the result of loading an audio item
 * and remembers the stream's URL when loading failed with
 * one of the error codes -3 or -1.
 */
final class TrackDownloadListener implements
ShoutcastInfoTask.ShoutcastInfoListener  {
    final Audioplayer_1603471306_0a33bfd3e1 owner;
    final AudioItem item;
    TrackDownloadListener(Audioplayer_1603471306_0a33bfd3e1 owner, AudioItem item)
    {
     this.owner = owner;
     this.item = item;
    }
    
    /*
     * Called when loading fails; remembers the URL
     * for the error codes -3 and -1.
     */
    @Override
    public final void onError(final String url, int errorCode) {        
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml
        // unchanged.
        if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS || 
            errorCode == ShoutcastInfoTask.ERROR_UNREACHABLE) {
            owner.lastBadHtml = url;
        }
    }

    /*
     * Called when loading is finished; passes the result
     * on to the owner.
     */
    @Override
    public final void onLoaded(LoadResult result) {
        // The result is forwarded together with the item given at construction.
        owner.handleLoadResult(item, result);
    }
};
