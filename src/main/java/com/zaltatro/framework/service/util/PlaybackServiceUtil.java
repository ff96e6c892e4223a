package com.zaltatro.framework.service.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.setting.operator.PlaySetting;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelGetSongsProtocol;
import com.zaltatro.framework.player.PlayMode;
import com.zaltatro.android.common.entity.LocalMusic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The player of local song files (one MediaPlayer over a queue) and the library's scanner. Each
 * change is announced with the music.* broadcasts (metachanged with the extra "display", the song's
 * name). A radio channel plays as a queue of its songs in channel mode, with the channel kept;
 * action.radio_quick_play_change (extras "fm_id", "fm_type") tells that a channel started. When the
 * channel's last queued song starts, its next songs are fetched from the channel's offset and queued
 * behind it, told by action_get_channel_audio_done.
 */
public class PlaybackServiceUtil {

	public static final String META_CHANGED = "com.zaltatro.android.music.metachanged";
	public static final String PLAYSTATE_CHANGED = "com.zaltatro.android.music.playstatechanged";
	public static final String QUEUE_CHANGED = "com.zaltatro.android.music.queuechanged";
	public static final String PLAYBACK_END = "com.zaltatro.android.music.playbackend";
	public static final String LIST_CHANGED = "com.zaltatro.android.music.listchanged";
	public static final String STOP_STATE = "com.zaltatro.android.music.changeto_stopstate";
	public static final String RADIO_QUICK_PLAY_CHANGE = "com.zaltatro.android.action.radio_quick_play_change";
	public static final String CHANNEL_AUDIO_DONE = "com.zaltatro.android.action_get_channel_audio_done";

	private static final int CHANNEL_SONG_COUNT = 20;

	private static MediaPlayer player;

	private static final ArrayList<KGFile> queue = new ArrayList<KGFile>();

	/** The song of each queue entry (for a file played as it is, a song of that file). */
	private static final ArrayList<KGSong> queueSongs = new ArrayList<KGSong>();

	private static Channel currentChannel;

	private static boolean channelMode = false;

	private static boolean loading = false;

	private static int playPos = -1;

	private static PlayMode playMode = PlayMode.SEQUENCE;

	/**
	 * Adds the file at path to the library, unless it is there already, and returns the song's id
	 * (-1 when the file does not exist).
	 */
	public static synchronized long scanSingleFile(String path, boolean notify) {
		File file = new File(path);
		if (!file.isFile()) {
			return -1;
		}
		KGFile kgFile = KGFileDao.getFileByPath(path);
		if (kgFile != null) {
			LocalMusic music = LocalMusicDao.getLocalMusicByFileId(kgFile.getFileId());
			if (music != null) {
				return music.getLocalId();
			}
		} else {
			kgFile = new KGFile();
			kgFile.setFilePath(path);
			kgFile.setFileName(file.getName());
			kgFile.setExtension(DeviceInfo.getExtension(path));
			kgFile.setTitle(DeviceInfo.getFileTitle(path));
			kgFile.setArtistName("");
			KGFileDao.insert(kgFile);
		}
		return LocalMusicDao.insert(kgFile.getFileId(), kgFile.getTitle());
	}

	/** Makes files the queue and plays the one at startIndex. */
	public static synchronized void playAll(Context context, KGFile[] files, int startIndex, long sourceId) {
		setQueue(files, new KGSong[files.length]);
		PlaySetting.getInstance().setPlaylistSourceId(sourceId);
		playAt(startIndex);
	}

	/** Makes files the queue; songs[i] is the song of files[i], or null for a file played as it is. */
	private static void setQueue(KGFile[] files, KGSong[] songs) {
		channelMode = false;
		queue.clear();
		queueSongs.clear();
		queue.addAll(Arrays.asList(files));
		for (int i = 0; i < files.length; i++) {
			KGSong song = songs[i];
			if (song == null) {
				song = new KGSong(null);
				song.setFilePath(files[i].getFilePath());
				song.setDisplayName(files[i].getTitle());
				song.setExtName(files[i].getExtension());
			}
			queueSongs.add(song);
		}
		send(QUEUE_CHANGED);
	}

	/**
	 * Makes songs the queue and plays the one at startIndex: a song the library holds plays from its
	 * file, another streams from the music service by its hash.
	 */
	public static synchronized void playAll(Context context, KGSong[] songs, int startIndex, long sourceId) {
		setQueue(toFiles(songs), songs);
		PlaySetting.getInstance().setPlaylistSourceId(sourceId);
		playAt(startIndex);
		send(LIST_CHANGED);
	}

	private static KGFile[] toFiles(KGSong[] songs) {
		KGFile[] files = new KGFile[songs.length];
		for (int i = 0; i < songs.length; i++) {
			files[i] = toFile(songs[i]);
		}
		return files;
	}

	public static synchronized void setCurrentPlayChannel(Channel channel) {
		currentChannel = channel;
	}

	public static synchronized Channel getCurrentPlayChannel() {
		return currentChannel;
	}

	public static synchronized boolean isPlayChannelMusic() {
		return channelMode && currentChannel != null;
	}

	/** Plays songs from playPos as the queue of the channel fmId + fmType. */
	public static synchronized void playChannelMusic(Context context, KGSong[] songs, int playPos, int fmId, int fmType) {
		setQueue(toFiles(songs), songs);
		channelMode = true;
		send(new Intent(RADIO_QUICK_PLAY_CHANGE).putExtra("fm_id", fmId).putExtra("fm_type", fmType));
		playAt(playPos);
	}

	/** Plays songs from the first as the queue of the current channel (setCurrentPlayChannel). */
	public static synchronized void playChannelMusic(Context context, KGSong[] songs, long sourceId) {
		Channel channel = currentChannel;
		playChannelMusic(context, songs, 0, channel != null ? channel.getFmId() : 0,
				channel != null ? channel.getFmType() : 0);
		PlaySetting.getInstance().setPlaylistSourceId(sourceId);
	}

	/** Puts the songs at the end of the queue. */
	public static synchronized void enqueue(KGSong[] songs) {
		queue.addAll(Arrays.asList(toFiles(songs)));
		queueSongs.addAll(Arrays.asList(songs));
		send(QUEUE_CHANGED);
	}

	/** Takes the songs with these hashes out of the queue, except the current one. */
	public static synchronized void removeTrackByHashValue(String[] hashes) {
		KGFile current = playPos >= 0 ? queue.get(playPos) : null;
		for (int i = queue.size() - 1; i >= 0; i--) {
			KGSong song = queueSongs.get(i);
			if (i != playPos && Arrays.asList(hashes).contains(song.getHashValue())) {
				queue.remove(i);
				queueSongs.remove(i);
			}
		}
		playPos = queue.indexOf(current);
		send(QUEUE_CHANGED);
	}

	/** The song of the current queue entry, null with none. */
	public static synchronized KGSong getCurKGSong() {
		return playPos >= 0 ? queueSongs.get(playPos) : null;
	}

	/** The name of the current song, null with none. */
	public static synchronized String getDisplayName() {
		return playPos >= 0 ? queue.get(playPos).getTitle() : null;
	}

	/** Whether a song is set in the player. */
	public static synchronized boolean isInitialized() {
		return player != null;
	}

	/** Whether the player is still preparing its song. */
	public static synchronized boolean isInLoadingMode() {
		return loading;
	}

	/** Puts the song at the end of the queue. */
	public static synchronized void addToQueue(Context context, KGSong song) {
		queue.add(toFile(song));
		queueSongs.add(song);
		send(QUEUE_CHANGED);
		send(LIST_CHANGED);
	}

	/** Makes songs the queue, playing it round and round from startIndex. */
	public static synchronized void playAllWithCycle(Context context, KGSong[] songs, int startIndex, long sourceId) {
		if (playMode != PlayMode.SHUFFLE) {
			playMode = PlayMode.REPEAT_ALL;
		}
		playAll(context, songs, startIndex, sourceId);
	}

	/** Plays the song now, after the current one (playNow), or puts it at the end of the queue. */
	public static synchronized void insertPlay(Context context, KGSong song, boolean playNow) {
		if (!playNow) {
			addToQueue(context, song);
			return;
		}
		queue.add(playPos + 1, toFile(song));
		queueSongs.add(playPos + 1, song);
		send(QUEUE_CHANGED);
		playAt(playPos + 1);
	}

	public static synchronized PlayMode getPlayMode() {
		return playMode;
	}

	public static synchronized void setPlayMode(PlayMode mode) {
		playMode = mode;
	}

	/** The queue index after the current song in the play mode, or the queue's size at its end. */
	private static int nextPos() {
		if (playMode == PlayMode.SHUFFLE && queue.size() > 1) {
			return (playPos + 1 + new Random().nextInt(queue.size() - 1)) % queue.size();
		}
		if (playMode == PlayMode.REPEAT_ALL && playPos + 1 >= queue.size()) {
			return 0;
		}
		return playPos + 1;
	}

	/** True when the song is the current one of the queue (playing or paused). */
	public static synchronized boolean comparePlaySongAndInputSong(KGSong song) {
		return song != null && playPos >= 0 && playPos < queue.size()
				&& queue.get(playPos).getFilePath().equals(toFile(song).getFilePath());
	}

	/** The music service's address of the song's file. */
	public static String getPlayUrl(KGSong song) {
		return CachePolicies.getUrl(CachePolicies.SONG_FILE) + "?hash=" + song.getHashValue();
	}

	private static KGFile toFile(KGSong song) {
		long fileId = LocalMusicDao.getLocalFileId(song, null);
		if (fileId != -1) {
			return KGFileDao.getFileById(fileId);
		}
		KGFile file = new KGFile();
		file.setFileId(-1);
		file.setFilePath(getPlayUrl(song));
		file.setTitle(song.getDisplayName());
		file.setExtension(song.getExtName());
		return file;
	}

	private static void playAt(int pos) {
		releasePlayer();
		if (pos < 0 || pos >= queue.size()) {
			playPos = -1;
			send(PLAYBACK_END);
			send(STOP_STATE);
			return;
		}
		playPos = pos;
		if (isPlayChannelMusic() && pos == queue.size() - 1) {
			loadNextChannelSongs(currentChannel);
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				synchronized (PlaybackServiceUtil.class) {
					if (mp == player) {
						playAt(nextPos());
					}
				}
			}
		});
		try {
			player.setDataSource(queue.get(pos).getFilePath());
			loading = true;
			player.prepare();
			player.start();
		} catch (Exception e) {
			Logger.d("PlaybackServiceUtil", "cannot play " + queue.get(pos).getFilePath() + ": " + e);
			releasePlayer();
		}
		loading = false;
		send(new Intent(META_CHANGED).putExtra("display", queue.get(pos).getTitle()));
		send(PLAYSTATE_CHANGED);
	}

	/** Queues the channel's songs after its offset, on a thread of their own, while it is still the one playing. */
	private static void loadNextChannelSongs(final Channel channel) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<Channel> channels = new ArrayList<Channel>();
				channels.add(channel);
				ArrayList<ChannelSongsEntity> result = new ChannelGetSongsProtocol(KugouApplication.getContext())
						.requestSongs(channels, CHANNEL_SONG_COUNT, false);
				synchronized (PlaybackServiceUtil.class) {
					if (result == null || result.isEmpty() || !isPlayChannelMusic() || channel != currentChannel) {
						return;
					}
					channel.setOffset(result.get(0).getOffset());
					ArrayList<KGSong> songs = result.get(0).getSongs();
					enqueue(songs.toArray(new KGSong[songs.size()]));
					send(CHANNEL_AUDIO_DONE);
				}
			}
		}).start();
	}

	private static void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public static synchronized void removeAllTrack() {
		releasePlayer();
		queue.clear();
		queueSongs.clear();
		playPos = -1;
		send(QUEUE_CHANGED);
		send(PLAYSTATE_CHANGED);
	}

	/** Takes the files with these ids out of the queue; the playing one stops. */
	public static synchronized void removeTrackById(long[] fileIds) {
		for (long id : fileIds) {
			for (int i = queue.size() - 1; i >= 0; i--) {
				if (queue.get(i).getFileId() == id) {
					queue.remove(i);
					queueSongs.remove(i);
					if (i == playPos) {
						releasePlayer();
						playPos = -1;
						send(PLAYSTATE_CHANGED);
					} else if (i < playPos) {
						playPos--;
					}
				}
			}
		}
		send(QUEUE_CHANGED);
	}

	/** The songs of the queue. */
	public static synchronized KGSong[] getQueue() {
		return queueSongs.toArray(new KGSong[queueSongs.size()]);
	}

	/** The queue index of the current song, -1 with none. */
	public static synchronized int getPlayPos() {
		return playPos;
	}

	public static synchronized boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public static synchronized void pause() {
		if (isPlaying()) {
			player.pause();
			send(PLAYSTATE_CHANGED);
			send(STOP_STATE);
		}
	}

	public static synchronized void play() {
		if (player != null && !player.isPlaying()) {
			player.start();
			send(PLAYSTATE_CHANGED);
		}
	}

	private static void send(String action) {
		send(new Intent(action));
	}

	private static void send(Intent intent) {
		KugouApplication.getContext().sendBroadcast(intent);
	}

	/** Whether the current song is the file at path. */
	private static synchronized boolean isCurrent(String path) {
		return playPos >= 0 && queue.get(playPos).getFilePath().equals(path);
	}

	public static boolean comparePlaySongAndInputSong(KGFile file) {
		return isCurrent(file.getFilePath());
	}

	public static boolean comparePlaySongAndInputSong(LocalMusic music) {
		return isCurrent(music.getFilePath());
	}

	/** Takes a deleted song out of the queue: the tracks whose files are gone. */
	public static synchronized void removeTrack(long songId, String hash) {
		ArrayList<Long> gone = new ArrayList<Long>();
		for (KGFile file : queue) {
			if (!new File(file.getFilePath()).exists()) {
				gone.add(file.getFileId());
			}
		}
		long[] ids = new long[gone.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = gone.get(i);
		}
		removeTrackById(ids);
	}

	/** This player plays local files only. */
	public static boolean isNetPlay() {
		return false;
	}
}
