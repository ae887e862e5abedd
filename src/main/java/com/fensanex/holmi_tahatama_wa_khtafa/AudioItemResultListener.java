package com.fensanex.holmi_tahatama_wa_khtafa;

final class AudioItemResultListener implements ItemLoader.ResultListener
{
	private final Audio538688 activity;
	private final AudioItem item;

	AudioItemResultListener(Audio538688 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ResultItem loadedItem)
	{
		activity.updateTrackInfo(item, loadedItem);
	}

	@Override
	public final void onItemError(String link, int error)
	{
		// Only errors -3 and -1 record the link in failedTrackInfoLink; other errors are ignored.
		if (error == -3 || error == -1)
		{
			activity.failedTrackInfoLink = link;
		}
	}

}
