package com.mivorio.dev844351.app976472;

final class Audio611079$16 implements StreamInfoTask.Listener
{
	final Audio611079 outer;
	final AudioItem item;
	
	Audio611079$16(final Audio611079 audio, final AudioItem item)
	{
		super();
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoLoaded(final AudioInfo data) {
		Audio611079.handleAudioInfo(outer, item, data);
	}
	
	@Override
	public final void onError(final String details, final int errorType) {
		// Only error types -3 and -1 record the details. For other types, lastBadHtml keeps its
		// previous value.
		if ((errorType == -3) || (errorType == -1))
		{
			outer.lastBadHtml = details;
		}
	}
}
