/*
 * Shows the fetched station info for one audio item in the owning activity. For error codes -3 and
 * -1, it keeps the returned HTML in the activity's lastBadHtml field.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448698$16 implements MetadataTask.LoadListener {
    Audio448698$16(Audio448698 audio448698, AudioItem audioitem) {
        activity = audio448698;
        item = audioitem;
    }

    @Override
    public final void onLoad(StationInfo stationinfo) {
        activity.showTrackInfo(item, stationinfo);
    }

    @Override
    public final void onError(String savedHtml, int code) 
    {
        if (code == -3 || code == -1)
        {
        	activity.lastBadHtml = savedHtml;
        }
    }

    final Audio448698 activity;
    final AudioItem item;
}
