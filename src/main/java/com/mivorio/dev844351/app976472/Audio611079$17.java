package com.mivorio.dev844351.app976472;

final class Audio611079$17 implements MetadataTask.Listener
{
	final Audio611079 outer;
	final AudioItem item;
	
	Audio611079$17(final Audio611079 audio, final AudioItem item)
	{
		super();
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final AudioItem trackInfo)
	{
		// Dialog 3 is removed first. A null trackInfo leaves artist, album and genre as empty
		// strings, never null.
		outer.removeDialog(3);
		Audio611079.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment= "";
		outer.trackInfoDescription = item.description;
		Audio611079.resetDisplay(outer);
		// The shown flag is set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		Audio611079.hideProgress(outer);
		outer.showDialog(2);
	}
}
