package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * Shows the dialog using only the item's title and URL, with every other field blanked.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio538688 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio538688 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.removeAudioServiceConnection();
		// This runs before the fields are set, unlike TrackInfoCallback, which sets them first.
		activity.showTrackInfoDescriptionAndImage();
		activity.trackInfoChannelTitle = item.title;
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = "";
		activity.trackInfoChannelUrl = item.url;
		activity.markLastSelectedChannelTrackInfoURLForDownload();
		activity.trackInfoLoaded = true;
		activity.showDialog(2);				
	}

}
