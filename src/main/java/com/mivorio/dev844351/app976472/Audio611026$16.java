package com.mivorio.dev844351.app976472;

/**
 * Callback bound to one item. A loaded track is passed together with that item to
 * Audio611026.access$2900.
 */
final class Audio611026$16
implements DownloadHelper.DownloadCallback
{
    final com.mivorio.dev844351.app976472.Audio611026 this$0;
    final com.mivorio.dev844351.app976472.AudioItem val$item;
    
    Audio611026$16(Audio611026 paramAudio611026, AudioItem paramAudioItem)
    {
      this$0 = paramAudio611026;
      val$item = paramAudioItem;
    }
    
    /**
     * For any other code the message is dropped and trackErrorMessage keeps its previous value.
     */
    @Override
    public final void onTrackError(String paramString, int paramInt)
    {
      // only these error codes keep their message
      if ((paramInt == -3) || (paramInt == -1)) {
        this$0.trackErrorMessage = paramString;
      }
    }
    
    @Override
    public final void onTrackLoaded(AudioInfo paramAudioInfo)
    {
      Audio611026.access$2900(this$0, val$item, paramAudioInfo);
    }
}
