/*
 * Shows one thumbnail inside the playback bar: construction inflates a thumbnail layout into the
 * frame, and startImageDownload hands that layout's image view to RenbenorClient to fill for a
 * given session, object and sequence number.
 */
package com.renbenor.androidclient.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.communication.RenbenorClient;
import com.renbenor.androidclient.player.adapters.AdapterPlaybarThumbnail;

public class PlaybarThumbnailView extends FrameLayout {
    
    private Context mContext;
    
    public PlaybarThumbnailView(Context context) {
        super(context);
        init(context);
    }
    
    public PlaybarThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * The inflater comes from ActivityBase's current activity rather than the given context, so a
     * current activity must exist when the view is built; the context is kept for the download
     * call.
     */
    private void init(Context context) {
        mContext = context;
        ActivityBase.getCurrentActivity().getLayoutInflater().inflate(R.layout.item_video_playbar_thumbnail, this, true);
    }
    
    public void startImageDownload(String sessionId, String objectIdentifier, int sequenceNumber, AdapterPlaybarThumbnail adapter) {
        ImageView thumbnailImageView = (ImageView) this.findViewById(R.id.PlaybackControls_ThumbnailImage);
        RenbenorClient client = RenbenorClient.getInstance();
        // The image view comes from the layout inflated in init.
        client.startThumbnailImageDownload(mContext, thumbnailImageView, sessionId, objectIdentifier, sequenceNumber); 
    }
}
