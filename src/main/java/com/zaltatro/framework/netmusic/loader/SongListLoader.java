package com.zaltatro.framework.netmusic.loader;

import com.zaltatro.android.common.entity.KGSong;

/**
 * Loads a list's songs and hands them to its listener.
 */
public class SongListLoader {

    public interface OnSongsLoadedListener {
        void onSongsLoaded(KGSong[] songs);

        void onFmSongsLoaded(KGSong[] songs, int fmId, int fmType);
    }
}
