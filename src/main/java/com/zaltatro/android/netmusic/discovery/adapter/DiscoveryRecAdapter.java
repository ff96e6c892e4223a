/*
 * Feeds a ListView with a discovery page split into sections, each a header row followed by its
 * rows: songs, recommended playlists, up to two optional playlist sections, then albums, with
 * playlists and albums packed three cells to a row. bindData turns a DiscoveryEntity into row
 * lists and appends the extra headers once. getItemViewType, getItem and getDataPosition share one
 * position arithmetic keyed on the header count, so a change to one must be mirrored in the
 * others. getView picks a row builder per view type, and cell, header and song gestures are
 * forwarded to a DiscoveryRecListener. A song row can open an inline quick menu tracked by
 * selectedPosition, which toggleExpand and collapseWithAnimation animate before rebinding the
 * list.
 */
package com.zaltatro.android.netmusic.discovery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.adapter.QuickMenuAdapter;
import com.zaltatro.android.common.helper.ImageUrlHelper;
import com.zaltatro.android.common.utils.QuickMenuUtil;
import com.zaltatro.android.netmusic.discovery.DiscoveryEntity;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryAlbum;
import com.zaltatro.android.netmusic.discovery.entity.DiscoveryPlaylist;
import com.zaltatro.android.netmusic.discovery.entity.DiscoverySong;
import com.zaltatro.common.utils.AnimUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.skin.SkinColors;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.StatisticsKeys;
import com.zaltatro.framework.statistics.easytrace.task.TraceTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener receives section indexes, never list positions. For headers and songs these come
 * from getDataPosition, which turns an adapter position into the index inside its own section
 * list.
 */
public class DiscoveryRecAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ListView listView;

    /**
     * These margins are static, so every instance shares them. Each constructor overwrites them
     * with pixel values from dip2px, so the initial 10 only holds until the first adapter is
     * built.
     */
    private static int itemMarginRight = 10;
    private static int lastItemMarginRight = 10;
    private static int itemMarginBottom = 10;
    private static int firstItemMarginLeft = 10;

    /**
     * The display width in pixels is read once in the constructor, and the cell width in playlist
     * and album rows is derived from it.
     */
    private int screenWidth;

    private int defaultSongImage;

    private int defaultPlaylistImage;

    private int defaultAlbumImage;

    /**
     * Section headers in display order. The constructor adds the song and recommended playlist
     * headers, and the first bindData appends zero to two optional playlist headers and the album
     * header. After a bind the size is 3, 4 or 5, and that size picks the branch in
     * getItemViewType, getItem and getViewTypeCount.
     */
    private List<HeaderItem> headers;

    /**
     * This is the entity's own list, not a copy. It stays null until bindData runs, and while it
     * is null getCount returns 0.
     */
    private List<DiscoverySong> songs;

    /**
     * Recommended playlists are grouped three per row by buildPlaylistLines. One element here is
     * one list row.
     */
    private List<PlaylistLineData> recommendPlaylistLines;
    /**
     * Rows of the first optional section. When only the entity's second header was added, bindData
     * moves that header's rows here, so with four headers this list always holds the extra
     * section.
     */
    private List<PlaylistLineData> hotPlaylistLines;

    /**
     * Holds rows only when both optional headers exist, giving five headers; it is empty
     * otherwise.
     */
    private List<PlaylistLineData> newPlaylistLines;

    private List<AlbumLineData> albumLines;

    private ImageLoader imageLoader;

    /**
     * A single quick-menu instance shared by every song row. getSongView adds or removes its
     * download entry to match the selected song before the grid is refreshed.
     */
    private Menu menu;

    // headers taken from the entity are added only once
    private boolean headerAdded = false;

    // which of the entity's two playlist headers the first bind added
    private boolean firstHeaderAdded = false, secondHeaderAdded = false;

    /**
     * The adapter position of the song row whose quick menu is open, or -1 when none is. It is a
     * list position, not a song index.
     */
    private int selectedPosition = -1;

    /**
     * Every song row's grid uses this one adapter, which is built over menu.
     */
    private QuickMenuAdapter quickMenuAdapter;

    /**
     * The constructor takes over the list view's item click and long-click listeners, so setting
     * other item listeners on the list later replaces them. Margins are converted to pixels here
     * because dip2px needs a Context.
     */
    public DiscoveryRecAdapter(Context context, ListView listView,
            DiscoveryRecListener listener, ImageLoader imageLoader) {
        this.context = context;
        this.listView = listView;
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        // Only the song and recommended playlist headers exist before bindData. getCount still
        // returns 0 until then because songs is null.
        headers = new ArrayList<HeaderItem>();
        String discoveryRecSong = context.getResources().getString(
                R.string.discovery_rec_song);
        headers.add(new HeaderItem(discoveryRecSong, null,
                HeaderItem.TYPE_RECOMMEND_SONG, R.drawable.discovery_rec_song_icon, false));
        String discoveryRecPlaylist = context.getResources().getString(
                R.string.discovery_rec_playlist);
        headers.add(new HeaderItem(discoveryRecPlaylist, null,
                HeaderItem.TYPE_PLAYLIST, R.drawable.discovery_rec_playlist_icon, false));

        menu = QuickMenuUtil.createMenu(this.context);
        quickMenuAdapter = new QuickMenuAdapter(this.context, menu);

        DisplayMetrics metrics = this.context.getResources()
                .getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        defaultSongImage = R.drawable.discovery_song_default_cover;
        defaultPlaylistImage = R.drawable.discovery_playlist_default_cover;
        // Albums use the same placeholder drawable as playlists.
        defaultAlbumImage = R.drawable.discovery_playlist_default_cover;

        itemMarginRight = FileUtil.dip2px(this.context, 15f);
        itemMarginBottom = FileUtil.dip2px(this.context, 15f);
        firstItemMarginLeft = FileUtil.dip2px(this.context, 11f);
        lastItemMarginRight = FileUtil.dip2px(this.context, 11f);
    }

    /**
     * Splits the input in order into rows of at most three: seven playlists give rows of 3, 3 and
     * 1, and an empty list gives no rows. The inner loop stops at the end of the input, so only
     * the last row can be short.
     */
    private List<PlaylistLineData> buildPlaylistLines(
            List<DiscoveryPlaylist> playlists) {
        List<PlaylistLineData> playlistLines = new ArrayList<PlaylistLineData>();
        for (int i = 0; i < playlists.size(); i += 3) {
            PlaylistLineData playlistLineData = new PlaylistLineData();
            playlistLineData.add(playlists.get(i));
            for (int j = 1; j < 3; j++) {
                if (playlists.size() > (i + j)) {
                    playlistLineData.add(playlists.get(i + j));
                } else {
                    break;
                }
            }
            playlistLines.add(playlistLineData);

        }
        return playlistLines;
    }

    /**
     * Replaces every row list from the entity, while a null entity leaves the current data
     * untouched. This method does not call notifyDataSetChanged itself.
     */
    public void bindData(DiscoveryEntity entity) {
        if (entity == null) {
            return;
        }
        songs = entity.songs;
        // An optional header is appended only when it has a non-null title and a non-empty icon
        // URL. On later binds the headers and their flags stay as the first bind left them, even
        // if the new entity carries other titles or icons.
        if (!headerAdded) {
            if (entity.firstHeaderTitle != null
                    && !TextUtils.isEmpty(entity.firstHeaderIconUrl)) {
                headers.add(new HeaderItem(entity.firstHeaderTitle,
                        entity.firstHeaderIconUrl, HeaderItem.TYPE_PLAYLIST,
                        R.drawable.discovery_rec_playlist_icon, true));
                firstHeaderAdded = true;
            }
            if (entity.secondHeaderTitle != null
                    && !TextUtils.isEmpty(entity.secondHeaderIconUrl)) {
                headers.add(new HeaderItem(entity.secondHeaderTitle,
                        entity.secondHeaderIconUrl, HeaderItem.TYPE_PLAYLIST,
                        R.drawable.discovery_rec_playlist_icon, true));
                secondHeaderAdded = true;
            }
            // The album section is always last, so its header is appended after any optional
            // playlist headers.
            String discoveryRecAlum = context.getResources().getString(
                    R.string.discovery_rec_album);
            headers.add(new HeaderItem(discoveryRecAlum, null,
                    HeaderItem.TYPE_ALBUM, R.drawable.discovery_rec_album_icon, false));
            headerAdded = true;
        }

        // recommendPlaylists and albums are read without a null check, so the entity must carry
        // both. Null hot or new lists, and those whose header was not added, become empty row
        // lists.
        recommendPlaylistLines = buildPlaylistLines(entity.recommendPlaylists);
        if (firstHeaderAdded && entity.hotPlaylists != null) {
            hotPlaylistLines = buildPlaylistLines(entity.hotPlaylists);
        } else {
            hotPlaylistLines = new ArrayList<PlaylistLineData>();
        }

        if (secondHeaderAdded && entity.newPlaylists != null) {
            newPlaylistLines = buildPlaylistLines(entity.newPlaylists);
        } else {
            newPlaylistLines = new ArrayList<PlaylistLineData>();
        }
        // With four headers the layout reads the one extra section from hotPlaylistLines, so
        // when only the second header was added its rows go there.
        if (!firstHeaderAdded) {
            hotPlaylistLines = newPlaylistLines;
            newPlaylistLines = new ArrayList<PlaylistLineData>();
        }

        // Albums are chunked three per row in the same way buildPlaylistLines chunks playlists:
        // five albums give rows of 3 and 2.
        albumLines = new ArrayList<AlbumLineData>();
        for (int i = 0; i < entity.albums.size(); i += 3) {
            AlbumLineData albumLineData = new AlbumLineData();
            albumLineData.add(entity.albums.get(i));
            for (int j = 1; j < 3; j++) {
                if (entity.albums.size() > (i + j)) {
                    albumLineData.add(entity.albums.get(i + j));
                } else {
                    break;
                }
            }
            albumLines.add(albumLineData);

        }
    }

    /**
     * View types: 0 header, 1 song, 2 recommended playlist row, 3 album row, 4 hot row, 5 new row.
     * Each range starts after the rows and headers before it. With five headers, 3 songs, 2
     * recommended rows, 1 hot row, 1 new row and 2 album rows, the positions are: 0 header, 1-3
     * songs, 4 header, 5-6 recommended, 7 header, 8 hot, 9 header, 10 new, 11 header, 12-13
     * albums.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // With three headers the sections are songs, recommended playlists and albums. Positions
        // 0, songs.size()+1 and songs.size()+recommendPlaylistLines.size()+2 fall outside every
        // range and so report a header.
        if (headers.size() == 3) {
            if (position >= 1 && position < songs.size() + 1) {
                type = 1;
            } else if (position >= songs.size() + 2
                    && position < songs.size() + 2 + recommendPlaylistLines.size()) {
                type = 2;
            } else if (position >= songs.size() + 3
                    + recommendPlaylistLines.size()
                    && position < songs.size() + 3
                            + recommendPlaylistLines.size() + albumLines.size()) {
                type = 3;
            } else {
                type = 0;
            }

        } else if (headers.size() == 4) {
            // With four headers, the third section is always read from hotPlaylistLines, which
            // bindData fills with the rows of whichever optional header was added.
            if (position >= 1 && position < songs.size() + 1) {
                type = 1;
            } else if (position >= songs.size() + 2
                    && position < songs.size() + 2 + recommendPlaylistLines.size()) {
                type = 2;
            } else if (position >= songs.size() + 3
                    + recommendPlaylistLines.size()
                    && position < songs.size() + 3
                            + recommendPlaylistLines.size() + hotPlaylistLines.size()) {
                type = 4;
            } else if (position >= songs.size() + 4
                    + recommendPlaylistLines.size() + hotPlaylistLines.size()
                    && position < songs.size() + 4
                            + recommendPlaylistLines.size()
                            + hotPlaylistLines.size() + albumLines.size()) {
                type = 3;
            } else {
                type = 0;
            }

        } else if (headers.size() == 5) {
            if (position >= 1 && position < songs.size() + 1) {
                type = 1;
            } else if (position >= songs.size() + 2
                    && position < songs.size() + 2 + recommendPlaylistLines.size()) {
                type = 2;
            } else if (position >= songs.size() + 3
                    + recommendPlaylistLines.size()
                    && position < songs.size() + 3
                            + recommendPlaylistLines.size() + hotPlaylistLines.size()) {
                type = 4;
            } else if (position >= songs.size() + 4
                    + recommendPlaylistLines.size() + hotPlaylistLines.size()
                    && position < songs.size() + 4
                            + recommendPlaylistLines.size()
                            + hotPlaylistLines.size() + newPlaylistLines.size()) {
                type = 5;
            } else if (position >= songs.size() + 5
                    + recommendPlaylistLines.size() + hotPlaylistLines.size()
                    + newPlaylistLines.size()
                    && position < songs.size() + 5
                            + recommendPlaylistLines.size()
                            + hotPlaylistLines.size() + newPlaylistLines.size()
                            + albumLines.size()) {
                type = 3;
            } else {
                type = 0;
            }
        }
        // For any other header count, such as the two present before bindData, every position
        // reports 0.
        return type;
    }

    /**
     * This returns one more than the highest type getItemViewType can give: types 0-3 with three
     * headers, 0-4 with four and 0-5 otherwise. The list expects every reported type to be below
     * this count.
     */
    @Override
    public int getViewTypeCount() {
        if (headers.size() == 3) {
            return 4;
        } else if (headers.size() == 4) {
            return 5;
        }
        return 6;
    }

    /**
     * This is the sum of all headers and rows; the five-header example above gives 5+3+2+1+1+2 =
     * 14. Hot and new lists are not null-checked here, but bindData always assigns them along with
     * the lists that are checked.
     */
    @Override
    public int getCount() {
        if (headers == null || songs == null || recommendPlaylistLines == null
                || albumLines == null) {
            return 0;
        }
        return headers.size() + songs.size() + recommendPlaylistLines.size()
                + albumLines.size() + hotPlaylistLines.size()
                + newPlaylistLines.size();
    }

    /**
     * Returns a HeaderItem, DiscoverySong, PlaylistLineData or AlbumLineData according to the view
     * type, or null for a position out of range. Each index is the position minus the headers and
     * rows before that section: in the five-header example, position 13 gives album row
     * 13-5-3-2-1-1 = 1.
     */
    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= getCount()) {
            Logger.log("BLUE", "in DiscoveryRecAdapter got error position "
                    + position);
            return null;
        }

        Object o = null;
        int dataPos = -1;

        int viewType = getItemViewType(position);
        switch (viewType) {
        case 0:
            // The header index comes from matching the position against each header's fixed slot,
            // checked in section order.
            if (headers.size() == 3) {
                if (position == 0) {
                    dataPos = 0;
                } else if (position == songs.size() + 1) {
                    dataPos = 1;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size() + 2) {
                    dataPos = 2;
                }
                o = (HeaderItem) headers.get(dataPos);

            } else if (headers.size() == 4) {
                if (position == 0) {
                    dataPos = 0;
                } else if (position == songs.size() + 1) {
                    dataPos = 1;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size() + 2) {
                    dataPos = 2;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size()
                        + hotPlaylistLines.size() + 3) {
                    dataPos = 3;
                }
                o = (HeaderItem) headers.get(dataPos);

            } else if (headers.size() == 5) {
                if (position == 0) {
                    dataPos = 0;
                } else if (position == songs.size() + 1) {
                    dataPos = 1;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size() + 2) {
                    dataPos = 2;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size()
                        + hotPlaylistLines.size() + 3) {
                    dataPos = 3;
                } else if (position == songs.size()
                        + recommendPlaylistLines.size()
                        + hotPlaylistLines.size() + newPlaylistLines.size() + 4) {
                    dataPos = 4;
                }
                o = (HeaderItem) headers.get(dataPos);
            }

            break;
        case 1:
            dataPos = position - 1;
            o = (DiscoverySong) songs.get(dataPos);
            break;
        case 2:
            dataPos = position - 2 - songs.size();
            o = (PlaylistLineData) recommendPlaylistLines.get(dataPos);
            break;

        case 3:
            // With three headers, albums start after three headers, the songs and the recommended
            // rows. With 3 songs and 2 recommended rows, position 9 gives 9-3-3-2 = 1. The general
            // formula below would give the same value because hot and new are empty then.
            if (headers.size() == 3) {
                dataPos = position - 3 - songs.size()
                        - recommendPlaylistLines.size();
            } else {
                dataPos = position - headers.size() - songs.size()
                        - recommendPlaylistLines.size()
                        - hotPlaylistLines.size() - newPlaylistLines.size();
            }
            o = (AlbumLineData) albumLines.get(dataPos);
            break;
        case 4:
            // Hot rows follow three headers, the songs and the recommended rows. In the
            // five-header example, position 8 gives 8-3-3-2 = 0.
            dataPos = position - 3 - songs.size() - recommendPlaylistLines.size();
            o = (PlaylistLineData) hotPlaylistLines.get(dataPos);
            break;
        case 5:
            // New rows follow four headers and the songs, recommended and hot rows. In the
            // five-header example, position 10 gives 10-4-3-2-1 = 0.
            dataPos = position - 4 - songs.size() - recommendPlaylistLines.size() - hotPlaylistLines.size();
            o = (PlaylistLineData) newPlaylistLines.get(dataPos);
            break;

        }

        return o;
    }

    /**
     * @param position
     *            item position in list view
     * @return data position
     */
    public int getDataPosition(int position) {
        if (position < 0 || position >= getCount()) {
            Logger.log("BLUE", "in DiscoveryRecAdapter got error position "
                    + position);
            return -1;
        }

        int dataPos = -1;

        int viewType = getItemViewType(position);
        switch (viewType) {
        // All five header slots are checked whatever the header count. With fewer headers the
        // later slots are never header positions, so the first matching slot decides the index.
        case 0:
            if (position == 0) {
                dataPos = 0;
            } else if (position == songs.size() + 1) {
                dataPos = 1;
            } else if (position == songs.size() + recommendPlaylistLines.size() + 2) {
                dataPos = 2;
            } else if (position == songs.size() + recommendPlaylistLines.size() + hotPlaylistLines.size() + 3) {
                dataPos = 3;
            } else if (position == songs.size() + recommendPlaylistLines.size() + hotPlaylistLines.size() + newPlaylistLines.size() + 4) {
                dataPos = 4;
            }
            break;

        case 1:
            dataPos = position - 1;
            break;
        case 2:
            dataPos = position - 2 - songs.size();
            break;

        case 3:
            // The album index uses the general formula here, which also holds with three headers
            // because hot and new rows are empty then.
            dataPos = position - headers.size() - songs.size() - recommendPlaylistLines.size() - hotPlaylistLines.size() - newPlaylistLines.size();
            break;
        case 4:
            dataPos = position - 3 - songs.size() - recommendPlaylistLines.size();
            break;
        case 5:
            dataPos = position - 4 - songs.size() - recommendPlaylistLines.size() - hotPlaylistLines.size();
            break;

        }

        return dataPos;
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Types 2, 4 and 5 are all playlist rows and share one builder; the type only decides which
     * list getItem reads the row from.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int viewType = getItemViewType(position);
        switch (viewType) {
        case 0:
            view = getHeaderView(position, convertView, parent);
            break;
        case 1:
            view = getSongView(position, convertView, parent);
            break;
        case 2:
        case 4:
        case 5:
            view = getPlaylistLineView(position, convertView, parent);
            break;
        case 3:
            view = getAlbumLineView(position, convertView, parent);
            break;
        }
        return view;
    }

    /**
     * convertView is reused only when its tag is a SongHolder, since the list can hand over a view
     * from another kind of row. Otherwise a song row is inflated, and its holder sets the tag.
     */
    @SuppressLint("NewApi")
    private View getSongView(final int position, View convertView,
            ViewGroup parent) {
        SongHolder songHolder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof SongHolder) {
                songHolder = (SongHolder) convertView.getTag();
            }
        }

        if (songHolder == null) {
            convertView = inflater.inflate(R.layout.discovery_rec_song_item,
                    null);
            songHolder = new SongHolder(convertView);
        }

        DiscoverySong song = (DiscoverySong) getItem(position);

        if (song != null) {
            // url stays null when the cover URL is empty, and that null is what reaches
            // setImageUrl.
            String url = null;
            if (!TextUtils.isEmpty(song.coverUrl)) {
                url = ImageUrlHelper.buildUrl(context, song.coverUrl, 1,
                        false);
            }

            // Songs occupy positions 1 to songs.size(), so this is the last song row. Its divider
            // view is hidden there, and shown again on a recycled row.
            if (position == songs.size()) {
                songHolder.contentView.setVisibility(View.GONE);
            } else {
                songHolder.contentView.setVisibility(View.VISIBLE);
            }
            songHolder.cover.setDefaultImageResId(defaultSongImage);
            songHolder.cover.setImageUrl(url, imageLoader);

            // The title line shows artist and album and the subtitle shows the song title. Java
            // concatenation turns a null field into the text null.
            songHolder.titleView.setText(song.artist + " - " + song.album);
            songHolder.subtitleView.setText(song.title);
            if (song.showPlayIcon) {
                songHolder.playIcon.setVisibility(View.VISIBLE);
            } else {
                songHolder.playIcon.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(song.downloadUrl)) {
                songHolder.downloadIcon.setVisibility(View.VISIBLE);
            } else {
                songHolder.downloadIcon.setVisibility(View.GONE);
            }

            // At most one tag icon is shown, and the exclusive tag takes priority over the extra
            // tag.
            if (!TextUtils.isEmpty(song.exclusiveTag)) {
                songHolder.menuIcon
                        .setImageResource(R.drawable.discovery_exclusive_tag);
                songHolder.menuIcon.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(song.extraTag)) {
                songHolder.menuIcon.setImageResource(R.drawable.discovery_extra_tag);
                songHolder.menuIcon.setVisibility(View.VISIBLE);
            } else {
                songHolder.menuIcon.setVisibility(View.GONE);
            }

            // The tag carries this row's adapter position for moreClickListener. It is reset on
            // every bind because the same row view can be recycled for another position.
            songHolder.moreView.setOnClickListener(moreClickListener);
            songHolder.moreView.setTag(position);

            // Only the selected row gets a grid item listener and the download-entry update. The
            // listener captures this row's position, so the callback reports this row's song index
            // through getDataPosition.
            if (selectedPosition == position) {
                songHolder.quickMenuGrid
                        .setBackgroundResource(SkinColors.getInstance().getQuickMenuBackgroundResId());
                songHolder.quickMenuGrid
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int menuPosition, long id) {
                                // The tapped menu item is read before the collapse starts, and
                                // onQuickMenuItemClick is only delivered from onAnimationEnd of
                                // the collapse animation.
                                if (listener != null
                                        && quickMenuAdapter != null) {
                                    final MenuItem item = (MenuItem) quickMenuAdapter
                                            .getItem(menuPosition);

                                    QuickMenuUtil.AnimationListener animationListener = new QuickMenuUtil.AnimationListener() {

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            listener.onQuickMenuItemClick(item,
                                                    getDataPosition(position),
                                                    view);
                                        }

                                        @Override
                                        public int getMenuItemId() {
                                            return item.getItemId();
                                        }
                                    };
                                    collapseWithAnimation(position, listView,
                                            animationListener);
                                }
                            }
                        });
                // Because menu is shared, the download entry is removed for a song without a
                // download URL and added back for one that has it. The grid's column count then
                // follows the menu size, so all entries sit in one row.
                if (TextUtils.isEmpty(song.downloadUrl)) {
                    if (menu.findItem(R.id.menu_list_download) != null) {
                        menu.removeItem(R.id.menu_list_download);
                    }
                } else {
                    if (menu.findItem(R.id.menu_list_download) == null) {
                        menu.add(0, R.id.menu_list_download, 0,
                                R.string.quick_menu_download).setIcon(
                                R.drawable.quick_menu_download);
                    }
                }
                songHolder.quickMenuGrid.setNumColumns(menu.size());
                quickMenuAdapter.notifyDataSetChanged();
                // Visibility and arrow rotation are set only when
                // QuickMenuUtil.isExpanded(position) is false; otherwise they are left unchanged.
                // The arrow is turned 180 degrees while the menu is open and 0 while it is closed.
                if (QuickMenuUtil.isExpanded(position) == false) {
                    songHolder.quickMenuGrid.setVisibility(View.VISIBLE);
                    AnimUtil.rotate(songHolder.moreView, 180f);
                }
            } else {
                if (QuickMenuUtil.isExpanded(position) == false) {
                    songHolder.quickMenuGrid.setVisibility(View.GONE);
                    AnimUtil.rotate(songHolder.moreView, 0f);
                }
            }
        } else {
            Logger.log("BLUE",
                    "in DiscoveryRecAdapter getSongView got null song item");
        }
        return convertView;
    }

    /**
     * Builds one playlist cell from the cell layout and AlbumHolder that album cells also use. On
     * every bind it shows the play count and badge and hides the subtitle, which album cells leave
     * untouched.
     */
    public View getPlaylistView(final DiscoveryPlaylist playlist, View convertView, ViewGroup parent) {
        AlbumHolder albumHolder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof AlbumHolder) {
                albumHolder = (AlbumHolder) tagObject;
            }
        }
        if (albumHolder == null) {
            convertView = inflater.inflate(R.layout.discovery_rec_cell,
                    null);
            albumHolder = new AlbumHolder(convertView);
        }

        if (playlist != null) {
            String url = null;
            if (!TextUtils.isEmpty(playlist.coverUrl)) {
                url = ImageUrlHelper.buildUrl(context, playlist.coverUrl, 1,
                        false);
            }

            albumHolder.cover.setDefaultImageResId(defaultPlaylistImage);
            albumHolder.cover.setImageUrl(url, imageLoader);

            // The icon needs explicit bounds because setCompoundDrawables draws a drawable at its
            // bounds, unlike setCompoundDrawablesWithIntrinsicBounds. A fresh drawable is loaded
            // on every bind.
            Drawable playCountDrawable = context.getResources().getDrawable(
                    R.drawable.discovery_play_count_icon);
            playCountDrawable.setBounds(0, 0,
                    playCountDrawable.getMinimumWidth(),
                    playCountDrawable.getMinimumHeight());
            albumHolder.playCountView.setCompoundDrawables(playCountDrawable,
                    null, null, null);
            albumHolder.playCountView.setCompoundDrawablePadding(FileUtil
                    .dip2px(context, 2f));
            albumHolder.playCountView.setText(playlist.playCount + "");
            albumHolder.playCountView.setVisibility(View.VISIBLE);
            albumHolder.badgeView.setVisibility(View.VISIBLE);
            albumHolder.titleView.setText(playlist.title);
            albumHolder.subtitleView.setVisibility(View.GONE);
            // The more button reports onPlaylistClick, while a tap elsewhere on the cell reports
            // onPlaylistLongClick.
            albumHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (playlist != null && listener != null) {
                        listener.onPlaylistClick(v, playlist);
                    }
                }
            });

        } else {
            Logger.log("BLUE",
                    "in DiscoveryRecAdapter getPlaylistView got null playlist item");
        }

        // This listener is set outside the null check, so it is wired even for a null playlist and
        // passes that null on.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onPlaylistLongClick(v, playlist);
            }
        });
        return convertView;
    }

    /**
     * A row is a plain horizontal LinearLayout built in code and tagged with an AlbumLineHolder,
     * so it can be recognised when the list recycles it.
     */
    public View getPlaylistLineView(int position, View convertView, ViewGroup parent) {
        AlbumLineHolder albumLineHolder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof AlbumLineHolder) {
                albumLineHolder = (AlbumLineHolder) tagObject;
            }
        }

        if (albumLineHolder == null) {
            LinearLayout lineLayout = new LinearLayout(context);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineLayout.setLayoutParams(lp);
            convertView = lineLayout;
            albumLineHolder = new AlbumLineHolder(lineLayout);
        }

        PlaylistLineData playlistLineData = (PlaylistLineData) getItem(position);
        if (playlistLineData != null) {
            // The cells already in the container are passed to getPlaylistView for reuse before
            // removeAllViews runs. getChildAt returns null past the last child, so a row that
            // gained cells gets freshly inflated ones.
            List<View> albumViews = new ArrayList<View>();

            for (int i = 0; i < playlistLineData.playlists.size(); i++) {
                DiscoveryPlaylist playlist = playlistLineData.playlists.get(i);
                View playlistView = getPlaylistView(playlist,
                        albumLineHolder.container.getChildAt(i),
                        albumLineHolder.container);
                albumViews.add(playlistView);
            }
            // Every cell is detached and re-added, so each one gets fresh layout params and a row
            // that shrank drops its surplus children.
            albumLineHolder.container.removeAllViews();
            for (int i = 0; i < playlistLineData.playlists.size(); i++) {
                LinearLayout.LayoutParams lp;
                // The three cells split the width left after two inner gaps and the two outer
                // margins. On a 1080-pixel screen where dip2px gives 45 and 33, the result is
                // (1080-90-33-33)/3 = 308, and 33+308+45+308+45+308+33 adds back to 1080.
                int childWidth = (screenWidth - itemMarginRight * 2
                        - firstItemMarginLeft - lastItemMarginRight) / 3;
                // The third cell takes the narrower outer margin on its right and the first cell
                // also takes it on its left, while the other gaps use itemMarginRight. A row of
                // one or two cells keeps the same cell width and leaves the remaining space empty.
                if (i == 2) {
                    lp = new LinearLayout.LayoutParams(childWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = lastItemMarginRight;
                } else {
                    lp = new LinearLayout.LayoutParams(childWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = itemMarginRight;
                }
                lp.bottomMargin = itemMarginBottom;
                if (i == 0) {
                    lp.leftMargin = firstItemMarginLeft;
                }
                // Each cell is made focusable and clickable and blocks focus for its children, so
                // the cell itself takes focus and taps reach the cell's own click listener.
                albumViews.get(i).setFocusable(true);
                albumViews.get(i).setClickable(true);
                if (albumViews.get(i) instanceof ViewGroup) {
                    ((ViewGroup) albumViews.get(i))
                            .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
                albumLineHolder.container.addView(albumViews.get(i), lp);
            }

        }

        return convertView;
    }

    /**
     * A new header view is inflated every time and convertView is ignored, so header rows are
     * never recycled and every visibility is set from the layout's starting state.
     */
    private View getHeaderView(final int position, View convertView,
            ViewGroup parent) {
        View view = inflater.inflate(R.layout.discovery_rec_header, null);
        HeaderHolder headerHolder = new HeaderHolder(view);
        HeaderItem headerData = (HeaderItem) getItem(position);
        if (headerData != null) {
            headerHolder.titleView.setText(headerData.title);

            headerHolder.titleView.setClickable(true);
            headerHolder.titleView.setFocusable(true);
            headerHolder.titleView.setFocusableInTouchMode(true);

            // Headers taken from the entity show their icon from the URL, tinted with the
            // highlight colour. Built-in headers hide that image and instead show their drawable
            // to the left of the title, tinted the same way.
            if (headerData.isNetIcon) {
                headerHolder.cover.setImageUrl(headerData.iconUrl, imageLoader);
                headerHolder.cover.setColorFilter(SkinColors
                        .getHighlightColor());
            } else {
                headerHolder.cover.setVisibility(View.GONE);
                headerHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                        headerData.drawableId, 0, 0, 0);
                Drawable[] drawables = headerHolder.titleView
                        .getCompoundDrawables();
                if (drawables != null) {
                    for (Drawable thisDrawable : drawables) {
                        if (thisDrawable != null) {
                            thisDrawable.setColorFilter(SkinColors
                                    .getHighlightColor());
                        }
                    }
                }
            }

            // The button reports the header index, 0 to 4, from getDataPosition. Headers with a
            // network icon hide the button with INVISIBLE, which keeps its space in the layout.
            headerHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int realPos = getDataPosition(position);
                    listener.onHeaderMoreClick(realPos);
                }
            });

            if (headerData.isNetIcon) {
                headerHolder.moreButton.setVisibility(View.INVISIBLE);
            }

            // only show divider for recommend song
            if (headerData.type == HeaderItem.TYPE_ALBUM
                    || headerData.type == HeaderItem.TYPE_PLAYLIST) {
                headerHolder.divider.setVisibility(View.GONE);
                headerHolder.contentView.setVisibility(View.VISIBLE);
            } else {
                headerHolder.divider.setVisibility(View.VISIBLE);
            }
        } else {
            Logger.log("BLUE",
                    "in DiscoveryRecAdapter getHeaderView got null header item");
        }

        return view;
    }

    /**
     * Uses the same row building and cell reuse as getPlaylistLineView, with album cells from
     * getAlbumView.
     */
    private View getAlbumLineView(int position, View convertView,
            ViewGroup parent) {
        AlbumLineHolder albumLineHolder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof AlbumLineHolder) {
                albumLineHolder = (AlbumLineHolder) tagObject;
            }
        }

        if (albumLineHolder == null) {
            LinearLayout lineLayout = new LinearLayout(context);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineLayout.setLayoutParams(lp);
            convertView = lineLayout;
            albumLineHolder = new AlbumLineHolder(lineLayout);
        }

        AlbumLineData albumLineData = (AlbumLineData) getItem(position);
        if (albumLineData != null) {
            List<View> albumViews = new ArrayList<View>();

            for (int i = 0; i < albumLineData.albums.size(); i++) {
                DiscoveryAlbum album = albumLineData.albums.get(i);
                View albumView = getAlbumView(album,
                        albumLineHolder.container.getChildAt(i),
                        albumLineHolder.container);
                albumViews.add(albumView);
            }

            albumLineHolder.container.removeAllViews();
            for (int i = 0; i < albumLineData.albums.size(); i++) {
                LinearLayout.LayoutParams lp;
                // Uses the same width rule as playlist rows, so album and playlist cells line up
                // in columns.
                int childWidth = (screenWidth - itemMarginRight * 2
                        - firstItemMarginLeft - lastItemMarginRight) / 3;
                if (i == 2) {
                    lp = new LinearLayout.LayoutParams(childWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = lastItemMarginRight;
                } else {
                    lp = new LinearLayout.LayoutParams(childWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = itemMarginRight;
                }
                lp.bottomMargin = itemMarginBottom;
                if (i == 0) {
                    lp.leftMargin = firstItemMarginLeft;
                }
                albumViews.get(i).setFocusable(true);
                albumViews.get(i).setClickable(true);
                if (albumViews.get(i) instanceof ViewGroup) {
                    ((ViewGroup) albumViews.get(i))
                            .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
                albumLineHolder.container.addView(albumViews.get(i), lp);
            }

        }
        return convertView;
    }

    /**
     * Builds one album cell. An empty title or subtitle clears its text. The more button
     * reports onAlbumClick, and a tap on the cell reports onAlbumItemClick.
     */
    private View getAlbumView(final DiscoveryAlbum album, View convertView,
            ViewGroup parent) {
        AlbumHolder albumHolder = null;
        if (convertView != null) {
            Object tagObject = convertView.getTag();
            if (tagObject instanceof AlbumHolder) {
                albumHolder = (AlbumHolder) tagObject;
            }
        }

        if (albumHolder == null) {
            convertView = inflater.inflate(R.layout.discovery_rec_cell,
                    null);
            albumHolder = new AlbumHolder(convertView);
        }

        // With a null album, a reused cell keeps its previous content and listeners.
        if (album != null) {
            String url = null;
            if (!TextUtils.isEmpty(album.coverUrl)) {
                url = ImageUrlHelper.buildUrl(context, album.coverUrl, 1,
                        false);
            }

            albumHolder.cover.setDefaultImageResId(defaultAlbumImage);
            albumHolder.cover.setImageUrl(url, imageLoader);

            if (!TextUtils.isEmpty(album.title)) {
                albumHolder.titleView.setText(album.title);
            } else {
                albumHolder.titleView.setText("");
            }

            if (!TextUtils.isEmpty(album.subtitle)) {
                albumHolder.subtitleView.setText(album.subtitle);
            } else {
                albumHolder.subtitleView.setText("");
            }

            albumHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onAlbumClick(v, album);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onAlbumItemClick(album);
                }
            });
        }

        return convertView;
    }

    /**
     * Set once in the constructor, this listener receives every user action raised by the rows and
     * cells.
     */
    private DiscoveryRecListener listener;

    /**
     * Position arguments are section indexes: a header index for onHeaderMoreClick and a song
     * index for the two song callbacks.
     */
    public interface DiscoveryRecListener {
        public void onHeaderMoreClick(int position);

        public void onAlbumClick(View v, DiscoveryAlbum album);

        public void onAlbumItemClick(DiscoveryAlbum album);

        /**
         * Called on a plain tap on a song row, with that song's index.
         */
        public void onSongMenuClick(View v, int dataPos);

        /**
         * Called after the collapse animation ends, with the tapped menu item, the song index and
         * the tapped grid cell.
         */
        public void onQuickMenuItemClick(MenuItem item, int dataPos, View v);

        public void onPlaylistClick(View v, DiscoveryPlaylist playlist);

        public void onPlaylistLongClick(View v, DiscoveryPlaylist playlist);
    }

    /**
     * Looks views up once per inflated song row and stores itself as the row's tag.
     */
    private class SongHolder {
        public NetworkImageView cover;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView playIcon;
        public ImageView downloadIcon;
        public ImageView menuIcon;
        public View moreView;
        public View contentView;
        public GridView quickMenuGrid;

        public SongHolder(View parentView) {
            cover = (NetworkImageView) parentView
                    .findViewById(R.id.item_cover_iv);
            titleView = (TextView) parentView.findViewById(R.id.item_title_tv);
            subtitleView = (TextView) parentView
                    .findViewById(R.id.item_subtitle_tv);
            playIcon = (ImageView) parentView.findViewById(R.id.item_play_iv);
            downloadIcon = (ImageView) parentView
                    .findViewById(R.id.item_download_iv);
            menuIcon = (ImageView) parentView.findViewById(R.id.item_tag_iv);
            moreView = parentView.findViewById(R.id.more_container_rl);
            // moreClickListener is set here and again on every bind in getSongView.
            moreView.setOnClickListener(moreClickListener);
            // contentView is the view with id divider, which getSongView hides on the last song
            // row.
            contentView = parentView.findViewById(R.id.divider);
            quickMenuGrid = (GridView) parentView
                    .findViewById(R.id.quick_menu_grid);
            // Every song row's grid shares this one adapter, so refreshing it affects all of them.
            quickMenuGrid.setAdapter(quickMenuAdapter);
            parentView.setTag(this);
        }
    }

    /**
     * Holds the views of one cell in the shared cell layout, used for both playlist and album
     * cells.
     */
    private class AlbumHolder {
        public NetworkImageView cover;
        public TextView titleView;
        public TextView subtitleView;
        public TextView playCountView;
        public ImageButton moreButton;
        public ImageView badgeView;

        public AlbumHolder(View parentView) {
            cover = (NetworkImageView) parentView.findViewById(R.id.cover_niv);
            moreButton = (ImageButton) parentView.findViewById(R.id.more_ib);
            titleView = (TextView) parentView.findViewById(R.id.title_tv);
            subtitleView = (TextView) parentView.findViewById(R.id.subtitle_tv);
            playCountView = (TextView) parentView
                    .findViewById(R.id.play_count_tv);
            badgeView = (ImageView) parentView.findViewById(R.id.badge_iv);
            parentView.setTag(this);
        }
    }

    /**
     * The container is the row itself, and its children are the cells.
     */
    private static class AlbumLineHolder {
        public LinearLayout container;

        public AlbumLineHolder(LinearLayout parentView) {
            container = parentView;
            parentView.setTag(this);
        }
    }

    /**
     * Looks up one freshly inflated header's views; getHeaderView builds a new holder on every
     * call.
     */
    private class HeaderHolder {
        public NetworkImageView cover;
        public TextView titleView;
        public Button moreButton;
        public View divider;
        public View contentView;

        public HeaderHolder(View parent) {
            cover = (NetworkImageView) parent
                    .findViewById(R.id.discovery_rec_icon_niv);
            titleView = (TextView) parent.findViewById(R.id.discovery_rec_tv);
            moreButton = (Button) parent
                    .findViewById(R.id.discovery_rec_more_btn);
            divider = parent.findViewById(R.id.divider);
            contentView = parent.findViewById(R.id.content_container_rl);
            parent.setTag(this);
        }
    }

    /**
     * One list row of one to three albums, filled in order by bindData.
     */
    private static class AlbumLineData {
        public List<DiscoveryAlbum> albums = new ArrayList<DiscoveryAlbum>();

        public AlbumLineData() {
        }

        public void add(DiscoveryAlbum album) {
            albums.add(album);
        }
    }

    /**
     * One list row of one to three playlists, filled in order by buildPlaylistLines.
     */
    private static class PlaylistLineData {
        public List<DiscoveryPlaylist> playlists = new ArrayList<DiscoveryPlaylist>();

        public PlaylistLineData() {
        }

        public void add(DiscoveryPlaylist playlist) {
            playlists.add(playlist);
        }
    }

    /**
     * iconUrl is shown only when isNetIcon is true and drawableId only when it is false. type
     * decides whether the header shows its divider.
     */
    public static class HeaderItem {
        /**
         * These constants are compared with == in getHeaderView, which only tests for the playlist
         * and album types.
         */
        public static int TYPE_RECOMMEND_SONG = 1;
        public static int TYPE_PLAYLIST = 2;
        public static int TYPE_ALBUM = 3;
        public String title;
        public String iconUrl;
        public boolean isNetIcon;
        public int type;
        public int drawableId;

        public HeaderItem(String title, String iconUrl, int type,
                int drawableId, boolean isNetIcon) {
            this.title = title;
            this.iconUrl = iconUrl;
            this.type = type;
            this.drawableId = drawableId;
            this.isNetIcon = isNetIcon;
        }
    }

    /**
     * List positions include the list view's own header views, so those are subtracted first to
     * get an adapter position. Only song rows react, reporting onSongMenuClick with the song
     * index.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            position = position - listView.getHeaderViewsCount();
            if (position < 0 || position >= getCount()) {
                return;
            }
            int itemType = getItemViewType(position);
            switch (itemType) {
            case 1:
                if (listener != null) {
                    listener.onSongMenuClick(view, getDataPosition(position));
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Long-pressing a song row toggles its quick menu and consumes the press by returning true.
     * Any other row returns false, so the press is not consumed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            position = position - listView.getHeaderViewsCount();
            if (position < 0 || position >= getCount()) {
                return false;
            }
            int itemType = getItemViewType(position);
            switch (itemType) {
            case 1:
                // long click item to show quick menu
                toggleExpand(position, listView);
                return true;
            }
            return false;
        }
    };

    /**
     * The tag is the adapter position set in getSongView and is used as it stands, with no
     * list-header offset. A tap on the more area toggles that row's quick menu and records a
     * statistics trace.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                int position = (Integer) tag;
                toggleExpand(position, listView);
                BackgroundServiceUtil
                        .trace(new TraceTask(context,
                                StatisticsKeys.playPath
                                        .build("/乐库/推荐/新歌首发")));
            }
        }
    };

    /**
     * If a different row is tapped, the open row, if any, collapses and the new one expands.
     * Tapping the open row again collapses it and clears the selection. With row 2 open, tapping 5
     * gives collapse 2, expand 5 and selectedPosition 5; tapping 5 again gives collapse 5, expand
     * -1 and selectedPosition -1. The rebind lets getSongView apply the new selection.
     */
    private void toggleExpand(int position, ListView listView) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        int expandPos = -1, collapsePos = -1;
        if (position != selectedPosition) {
            if (selectedPosition >= 0) {
                collapsePos = selectedPosition;
            }
            expandPos = selectedPosition = position;
        } else {
            collapsePos = position;
            selectedPosition = -1;
        }
        QuickMenuUtil.animateSwitch(expandPos, collapsePos, listView);
        notifyDataSetChanged();
    }

    /**
     * The listener is handed to the animation only when position is the open row; otherwise it is
     * dropped, but the list is still rebound. selectedPosition is cleared before the rebind so the
     * row is drawn closed.
     */
    private void collapseWithAnimation(int position, ListView listView,
            QuickMenuUtil.AnimationListener listener) {
        if (position == selectedPosition && position >= 0) {
            QuickMenuUtil.animateSwitchWithListener(-1, position, listView,
                    listener);
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }
}
