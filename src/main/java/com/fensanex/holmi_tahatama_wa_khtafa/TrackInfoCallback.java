package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * Copies the loaded track info into the activity, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	private final Audio538688 activity;
	private final AudioItem item;

	TrackInfoCallback(Audio538688 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.removeAudioServiceConnection();
		activity.trackInfoChannelTitle = item.title;
		if (trackInfo != null)
		{				
			activity.trackInfoTitle = trackInfo.title;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			// A null trackInfo still marks trackInfoLoaded and opens the dialog, with blank title,
			// artist and album.
			activity.trackInfoTitle = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";				
		}
		activity.trackInfoDescription = "";
		activity.trackInfoChannelUrl = item.url;
		activity.markLastSelectedChannelTrackInfoURLForDownload();
		activity.trackInfoLoaded = true;
		activity.showTrackInfoDescriptionAndImage();
		activity.showDialog(2);						
	}

}
