package com.mivorio.dev844351.app976472;

final class Audio611079$17 implements MetadataListener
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
	public final void onMetadata(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. A null trackInfo leaves artist, album and genre as empty
		// strings, never null.
		outer.removeDialog(3);
		Audio611079.access$4500(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment= "";
		outer.trackDescription = item.description;
		Audio611079.access$4300(outer);
		// The shown flag is set before showDialog(2) is called.
		outer.playerDialogShown = true;
		Audio611079.access$4700(outer);
		outer.showDialog(2);
	}
}
