package com.mivorio.dev844351.app976472;

/**
 * Something that loads the information of a track in the background (see MetadataTask and
 * StreamInfoTask for the lookups the audio screen runs).
 */
public interface TrackInfoLoader {
}
