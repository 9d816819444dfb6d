package com.mivorio.dev844351.app976472;

final class Audio611026$18
implements Runnable
{
    final com.mivorio.dev844351.app976472.Audio611026 this$0;
    final com.mivorio.dev844351.app976472.AudioItem val$item;
    
    Audio611026$18(Audio611026 paramAudio611026, AudioItem paramAudioItem)
    {
      this$0 = paramAudio611026;
      val$item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Audio611026.clearTrackInfo(this$0);
      // Unlike the metadata callback, hideProgress runs here before the fields are set.
      Audio611026.hideProgress(this$0);
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
      this$0.trackInfoComment = "";
      this$0.trackInfoDescription = val$item.description;
      Audio611026.resetDisplay(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
}
