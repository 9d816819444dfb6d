package com.mivorio.dev844351.app976472;

final class Audio611079$18 implements Runnable
{
	final Audio611079 outer;
	final AudioItem item;
	
	Audio611079$18(final Audio611079 audio, final AudioItem item)
	{
		super();
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This mirrors the MetadataListener path for a null trackInfo. Artist, album, genre and
		// comment are all empty and the title comes from the item.
		outer.removeDialog(3);
		Audio611079.clearTrackInfo(outer);
		Audio611079.hideProgress(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackInfoDescription = item.description;
		Audio611079.resetDisplay(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);		
	}
}
