/*
 * Receives a ShoutcastInfoTask result for one AudioItem of a Podcast38607 and passes loaded data
 * to Podcast38607.showTrackInfo.
 */
package com.zalvolor.kalilhusarymp3;

final class TrackInfoDownloadListener implements ShoutcastInfoTask.ShoutcastInfoListener {
    final Podcast38607 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast38607 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Podcast38607.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only ERROR_NO_STATUS and ERROR_UNREACHABLE record the url in lastBadHtml; other status
        // codes are ignored.
        if (statusCode == ShoutcastInfoTask.ERROR_NO_STATUS || statusCode == ShoutcastInfoTask.ERROR_UNREACHABLE) {
            podcast.lastBadHtml = url;
        }
    }
}
