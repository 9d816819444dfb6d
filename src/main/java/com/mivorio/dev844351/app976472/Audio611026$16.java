package com.mivorio.dev844351.app976472;

/**
 * Callback bound to one item. A loaded track is passed together with that item to
 * Audio611026.handleAudioInfo.
 */
final class Audio611026$16
implements StreamInfoTask.Listener
{
    final com.mivorio.dev844351.app976472.Audio611026 this$0;
    final com.mivorio.dev844351.app976472.AudioItem val$item;
    
    Audio611026$16(Audio611026 paramAudio611026, AudioItem paramAudioItem)
    {
      this$0 = paramAudio611026;
      val$item = paramAudioItem;
    }
    
    /**
     * For any other code the message is dropped and lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String paramString, int paramInt)
    {
      // only these error codes keep their message
      if ((paramInt == -3) || (paramInt == -1)) {
        this$0.lastBadHtml = paramString;
      }
    }
    
    @Override
    public final void onStreamInfoLoaded(AudioInfo paramAudioInfo)
    {
      Audio611026.handleAudioInfo(this$0, val$item, paramAudioInfo);
    }
}
