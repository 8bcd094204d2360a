package com.renbenor.androidclient.browser.data;

import com.renbenor.androidclient.browser.adapters.AdapterVideoList;

/**
 * This is a struct to hold the video's information that will be displayed in the video list.
 */
public class VideoListItemInfo
{
    /**
     * May be null; a click on such a row starts no playback.
     */
    public VideoListItemData videoListItemData;
    public AdapterVideoList.DATE_SECTION dateSection;
}
