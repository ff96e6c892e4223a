/*
 * Shows one album's songs in a pull-to-refresh list, with a clickable header for the album
 * description, a link to the singer and a play-all button. onActivityCreated copies the album
 * fields from the arguments bundle. It then caches the source path and sets up the header, which
 * relies on descriptionText already being assigned by createHeaderView. fetchAlbumData requests
 * the album through AlbumProtocol and keeps the returned RequestTiming, which getSongList hands
 * back. The string from getSourcePath labels trace events, the description dialog and album
 * sharing.
 */
package com.zaltatro.android.netmusic.bills.classfication;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.bills.AbstractNetSongPullListFragment;
import com.zaltatro.android.netmusic.bills.SingerDetailFragment;
import com.zaltatro.android.netmusic.bills.classfication.protocol.AlbumProtocol;
import com.zaltatro.android.netmusic.bills.adapter.BillsSongAdapter;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.framework.common.utils.SongUtil;
import com.zaltatro.framework.bills.manager.BillsManager;
import com.zaltatro.framework.netmusic.bills.entity.BillsResult;
import com.zaltatro.framework.player.PlayMode;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.share.util.AlbumShareUtil;
import com.zaltatro.framework.statistics.easytrace.task.EventTraceTask;
import com.zaltatro.framework.statistics.easytrace.TraceKey;

public class AlbumDetailFragment extends AbstractNetSongPullListFragment implements OnClickListener {
    private TextView descriptionText;// 专辑介绍
    private TextView singerText;// 歌手名
    private String time;// 专辑发行时间
    /** 是否自动播放 */
    private boolean autoPlay = false;
    private String sourcePath;
    private boolean showShareButton = false;
    /**
     * Set while a description dialog is open so repeated header taps cannot stack dialogs; the
     * dismiss listener clears it.
     */
    private boolean dialogShowing = false;
    /**
     * A value of 1 opens the description dialog with TYPE_FROM_LIST; any other value uses
     * TYPE_DEFAULT.
     */
    private int fromList = 0;
    /**
     * Stays null until a fetch returns a non-null BillsResult, so getSongList returns null before
     * that.
     */
    private RequestTiming songs = null;

    private OnClickListener headerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!dialogShowing) {
                dialogShowing = true;
                Bundle arg = new Bundle();
                arg.putString("path", path);
                arg.putString("imageurl", imageUrl);
                arg.putString("singer", singerName);
                arg.putString("description", description);
                arg.putString("time", time);
                arg.putString("mTitle", title);
                if (1 == fromList) {
                    arg.putInt("type", DescriptionDialog.TYPE_FROM_LIST);
                } else {
                    arg.putInt("type", DescriptionDialog.TYPE_DEFAULT);
                }
                DescriptionDialog dialog = new DescriptionDialog(AlbumDetailFragment.this, arg, getSourcePath());
                // Without this reset, dialogShowing would stay true after the first dialog closes
                // and every later header tap would be ignored.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;

                    }
                });
                dialog.show();

                BackgroundServiceUtil.trace(new EventTraceTask(getContext(), TraceKey.ALBUM_SHARE_DIALOG.withSource(getSourcePath())));
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // Integer.MIN_VALUE marks a missing id; fetchAlbumData and shareAlbum both skip their work
        // when albumId holds it.
        albumId = arg.getInt("albumid", Integer.MIN_VALUE);
        singerId = arg.getInt("singerid", Integer.MIN_VALUE);
        path = arg.getString("path");
        singerName = arg.getString("singer");
        description = arg.getString("description");
        imageUrl = arg.getString("imageurl");
        title = arg.getString("mTitle");
        titleClass = arg.getString("mTitleClass");
        time = arg.getString("time");
        autoPlay = arg.getBoolean("isauto_play", false);
        // Unlike autoPlay, the share button defaults to shown when the argument is absent.
        showShareButton = arg.getBoolean("isshow_sharebillsbtn", true);
        super.onActivityCreated(savedInstanceState);
        // Cached after super.onActivityCreated because getSourcePath needs getTitleDelegate();
        // while that is null it yields the fixed unknown-source label instead.
        sourcePath = getSourcePath();
        fromList = getArguments().getInt("fromList", 0);

        setupHeader();
    }

    private void setupHeader() {
        getKGPullListDelegate().getListView().setDefaultSlideHeaderViewHeight(FileUtil.getSlideHeaderHeight());
        getTitleDelegate().setTitleResource(R.drawable.album_default);
        getTitleDelegate().setMenuVisible(false);
        getTitleDelegate().setShareButtonVisible(isShareButtonShown());
        descriptionText.setText(description);
    }

    @Override
    protected BillsResult fetchAlbumData() throws Exception {
        BillsResult albumDetail = null;
        if (albumId != Integer.MIN_VALUE) {
            // Defaults to "4" and becomes "9" only when the arguments carry statis_from_search_key
            // as true; the value is passed as the last request argument.
            String mendUrl = "4";
            if (getArguments() != null && getArguments().getBoolean("statis_from_search_key")) {
                mendUrl = "9";
            }
            AlbumProtocol protocol = new AlbumProtocol(getContext());
            albumDetail = protocol.request(AlbumProtocol.Type.album, albumId, -1, 1,
                    sourcePath, mendUrl);
            // A null result leaves songs unchanged, so a failed request keeps whatever timing an
            // earlier fetch stored.
            if (albumDetail != null) {
                songs = albumDetail.getRequestTiming();
            }
        }
        return albumDetail;
    }

    @Override
    protected RequestTiming getSongList() {
        return songs;
    }

    /**
     * Plays the loaded songs when auto play was requested.
     */
    @Override
    protected void playCachedSongs() {
        // Takes the queue's songs and passes them on; nothing plays unless autoPlay was requested.
        KGSong[] songs = playQueue.getSongArray();
        autoPlayAll(songs);
    }

    private void autoPlayAll(KGSong[] kgsongs) {
        // autoPlay is cleared after the first call, so later reloads of cached songs do not
        // restart playback.
        if (autoPlay) {
            PlaybackServiceUtil.playAll(getApplicationContext(), kgsongs, 0, -3L);
            autoPlay = false;
        }
    }

    @Override
    protected boolean showHeader() {
        return true;
    }

    @Override
    protected boolean canSelectItem(int position) {
        return true;
    }

    @Override
    protected boolean isShareButtonShown() {
        return showShareButton;
    }

    @Override
    protected View createHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // descriptionText is assigned here, and setupHeader reads it, so this view must exist
        // before setupHeader runs.
        View header = inflater.inflate(R.layout.album_header_with_background, null);
        descriptionText = (TextView) header.findViewById(R.id.album_description);
        header.setOnClickListener(headerClickListener);
        singerText = ((TextView) header.findViewById(R.id.album_singer));
        singerText.setText(Html.fromHtml("<u>" + singerName + "</u>"));
        header.findViewById(R.id.btn_enter_singer).setOnClickListener(this);
        header.findViewById(R.id.btn_addall_song).setOnClickListener(this);
        return header;
    }

    @Override
    protected void shareAlbum(View v) {
        // Checks run in order: no SD card shows a toast, offline mode shows the offline dialog,
        // and sharing happens only with a known albumId. The trace is sent even when albumId is
        // missing, but not in the first two cases.
        if (!FileUtil.isSDCardMounted()) {
            showToast(R.string.mp3_share_no_sdcard);
        } else {
            if (!AppSettings.isOnlineMode()) {
                FileUtil.showOfflineDialog(getContext());
                return;
            }
            if (albumId != Integer.MIN_VALUE) {
                AlbumShareUtil.shareAlbum(getContext(), albumId, title, imageUrl, path, getSourcePath());
            }

            BackgroundServiceUtil.trace(new EventTraceTask(getApplicationContext(), TraceKey.ALBUM_ACTION.withSource(getSourcePath())));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_enter_singer) {
            Bundle bundle = new Bundle();
            bundle.putString("singer_search", singerName);
            bundle.putInt("singer_id_search", singerId);
            // Writes into this fragment's own arguments, not into the bundle given to
            // SingerDetailFragment.
            getArguments().putString("key_custom_identifier", "歌手");
            startFragment(SingerDetailFragment.class, bundle);
        } else if (id == R.id.btn_addall_song) {
            PlayMode playMode = PlaybackServiceUtil.getPlayMode();
            int playPos = 0;
            // In shuffle mode playback starts at the current song's index in the queue. For
            // example, if currentSong is third in the list, playPos is 2. In every other mode it
            // starts at 0.
            if (playMode == PlayMode.SHUFFLE) {
                playPos = SongUtil.indexOf(playQueue.getList(), currentSong);
            }
            playAllFromPosition(playPos, v);

            BackgroundServiceUtil.trace(new EventTraceTask(getContext(), TraceKey.ALBUM_ACTION.withSource(getSourcePath())));
        }
    }

    @Override
    public void addAllSongs() {
        BillsSongAdapter adapter = getSongAdapter();
        // A missing adapter and an empty one are treated alike: a toast is shown and nothing is
        // passed to BillsManager.
        if (adapter == null || adapter.getCount() <= 0) {
            showToast(R.string.commen_no_find_any_list);
            return;
        }

        BillsManager.getInstance().playAlbum(singerName, singerId, title, albumId, getContext(), adapter.getSongs());
    }

    @Override
    public void onPlaylistChanged(int songlistId) {
        // Stores the chosen playlist first, so reloadData and refreshList both see the new id.
        selectedPlaylistId = songlistId;
        reloadData();
        refreshList();
    }

    @Override
    public boolean canAddToPlaylist() {
        // Needs both a chosen playlist and a logged-in user; each id must be positive.
        return selectedPlaylistId > 0 && AccountManager.getUserId() > 0;
    }

    @Override
    public String getSourcePath() {
        if (getTitleDelegate() != null) {
            // For example, identifier "home" and title "Album A" give "home/专辑/Album A". A missing
            // identifier becomes empty, giving "/专辑/Album A".
            String identifier = getArguments().getString("key_identifier");
            if (identifier == null) {
                identifier = "";
            }
            return identifier + "/专辑/" + getTitleDelegate().getTitle();
        } else {
            return "未知来源";
        }
    }

}
