package com.mivorio.dev844351.app976472;

final class Audio611026$17
implements MetadataTask.Listener
{
    final com.mivorio.dev844351.app976472.Audio611026 this$0;
    final com.mivorio.dev844351.app976472.AudioItem val$item;
    
    Audio611026$17(Audio611026 paramAudio611026, AudioItem paramAudioItem)
    {
      this$0 = paramAudio611026;
      val$item = paramAudioItem;
    }
    
    @Override
    public final void onMetadataLoaded(AudioItem paramTrackInfo)
    {
      this$0.removeDialog(3);
      Audio611026.clearTrackInfo(this$0);
      this$0.trackInfoTitle = val$item.title;
      // Without TrackInfo every tag field is blanked, so nothing from a previous track is shown.
      if (paramTrackInfo != null)
      {
        this$0.trackInfoArtist = paramTrackInfo.artist;
        this$0.trackInfoAlbum = paramTrackInfo.album;
        this$0.trackInfoGenre = paramTrackInfo.genre;
      }
      else
      {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
      }
      // The comment field is always cleared, whether or not tag data arrived.
      this$0.trackInfoComment = "";
      this$0.trackInfoDescription = val$item.description;
      Audio611026.resetDisplay(this$0);
      // Set only after all fields are filled, just before dialog 2 is shown.
      this$0.showingTrackInfo = true;
      Audio611026.hideProgress(this$0);
      this$0.showDialog(2);
    }
}
