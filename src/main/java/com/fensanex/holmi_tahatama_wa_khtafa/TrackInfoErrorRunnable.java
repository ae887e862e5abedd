package com.fensanex.holmi_tahatama_wa_khtafa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio538688 activity;

	TrackInfoErrorRunnable(Audio538688 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Only closes dialog 3 and shows a toast; the track info fields are left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
