/*
 * Registers the discovery, playlist, new-song, new-album and MV-category handlers. The playlists
 * file is read again on each request, and a playlist's song numbers are 1-based indexes into the
 * catalogue's song lines. The recommend page lists up to six newest songs. It puts playlists with
 * an empty section in special and groups the rest by section in first-appearance order. Its
 * timestamp is the later file change time, in seconds. discovery/special sorts by play count,
 * highest first, or by publish time as descending text when sort is new. An MV category id of 100
 * plus a singer's position or 200 plus an album's position picks that singer's or album's MVs, and
 * 0 picks all.
 */
package stubs.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: the music service's discovery paths, from the catalogue and its playlists
 * (stubs/data/music/playlists.tsv): the recommend page (its timestamp is the data files' last
 * change), playlists and their songs, the new songs (the catalogue's last lines first) and albums
 * (in the order of their newest song) by page, the MV categories (by singer and by album) and their MVs.
 */
public class DiscoveryModules {

	public static final File PLAYLISTS = new File("stubs/data/music/playlists.tsv");

	static final int NEW_SONGS = 6;

	static class Playlist {
		int id, playCount;
		String section, name, publishTime, intro;
		List<Catalogue.Song> songs = new ArrayList<Catalogue.Song>();
	}

	public static void register(final MusicService service) {
		final Catalogue c = service.catalogue;
		service.json("discovery/recommend", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Playlist> playlists = playlists(c);
				JSONArray songs = new JSONArray();
				for (int i = c.songs.size() - 1; i >= Math.max(0, c.songs.size() - NEW_SONGS); i--) {
					Catalogue.Song s = c.songs.get(i);
					songs.put(SearchModules.song(s).put("songname", s.title).put("singername", s.singer)
							.put("singerimgurl", BillsModules.image(service, s.singer)).put("intro", s.album)
							.put("feetype", 0).put("addtime", "").put("isfirst", i == c.songs.size() - 1 ? 1 : 0));
				}
				JSONArray special = new JSONArray();
				List<String> sections = new ArrayList<String>();
				for (Playlist p : playlists) {
					if (p.section.isEmpty()) special.put(playlist(service, p));
					else if (!sections.contains(p.section)) sections.add(p.section);
				}
				JSONArray custom = new JSONArray();
				for (String section : sections) {
					JSONArray group = new JSONArray();
					for (Playlist p : playlists) {
						if (p.section.equals(section)) group.put(playlist(service, p));
					}
					custom.put(new JSONObject().put("icon", BillsModules.image(service, section)).put("title", section)
							.put("special", group));
				}
				JSONArray albums = new JSONArray();
				for (String album : BillsModules.albumsOf(c.songs)) albums.put(album(service, c, album));
				long changed = Math.max(Catalogue.FILE.lastModified(), PLAYLISTS.lastModified());
				JSONObject info = new JSONObject().put("entry", new JSONArray()).put("song", songs)
						.put("special", special).put("album", albums).put("custom_special", custom);
				return new JSONObject().put("status", 1).put("errcode", 0).put("error", "")
						.put("data", new JSONObject().put("timestamp", changed / 1000).put("info", info)).toString();
			}
		});
		service.json("discovery/special", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Playlist> playlists = playlists(c);
				final boolean byTime = "new".equals(q.get("sort"));
				Collections.sort(playlists, new Comparator<Playlist>() {
					public int compare(Playlist a, Playlist b) {
						return byTime ? b.publishTime.compareTo(a.publishTime) : b.playCount - a.playCount;
					}
				});
				JSONArray info = new JSONArray();
				for (Playlist p : BillsModules.page(playlists, q)) info.put(playlist(service, p));
				return SearchModules.result(playlists.size(), info).toString();
			}
		});
		service.json("discovery/special/song", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				Playlist found = null;
				for (Playlist p : playlists(c)) {
					if (p.id == MusicService.intParam(q, "specialid", 0)) found = p;
				}
				if (found == null) {
					return new JSONObject().put("status", 0).put("error", "no such playlist").toString();
				}
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : found.songs) info.put(SearchModules.song(s));
				return SearchModules.result(found.songs.size(), info).toString();
			}
		});
		service.json("discovery/new/song", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : BillsModules.page(newest(c), q)) info.put(SearchModules.song(s));
				return SearchModules.result(c.songs.size(), info).toString();
			}
		});
		service.json("discovery/new/album", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<String> albums = BillsModules.albumsOf(newest(c));
				JSONArray info = new JSONArray();
				for (String album : BillsModules.page(albums, q)) info.put(album(service, c, album));
				return SearchModules.result(albums.size(), info).toString();
			}
		});
		service.json("mv/category", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				JSONArray info = new JSONArray();
				info.put(category(1, "歌手", BillsModules.singers(c)));
				info.put(category(2, "专辑", BillsModules.albumsOf(c.songs)));
				return new JSONObject().put("status", 1).put("data", new JSONObject().put("info", info)).toString();
			}
		});
		service.json("mv/category/mv", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				int id = MusicService.intParam(q, "categoryid", 0);
				List<String> singers = BillsModules.singers(c);
				List<String> albums = BillsModules.albumsOf(c.songs);
				List<Catalogue.Song> mvs = new ArrayList<Catalogue.Song>();
				for (Catalogue.Song s : BillsModules.mvsOf(c.songs)) {
					if (id == 0 || id == 100 + singers.indexOf(s.singer) + 1 || id == 200 + albums.indexOf(s.album) + 1) {
						mvs.add(s);
					}
				}
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : BillsModules.page(mvs, q)) {
					info.put(new JSONObject().put("filename", s.fileName()).put("singername", s.singer)
							.put("hash", s.mvHash).put("imgurl", service.getBaseUrl() + "/image?hash=" + s.mvHash));
				}
				return SearchModules.result(mvs.size(), info).toString();
			}
		});
	}

	/** A parent category (id 1 or 2) whose sub-categories are numbered 100 * id + 1, + 2, ... */
	static JSONObject category(int id, String name, List<String> subs) throws Exception {
		JSONArray sub = new JSONArray();
		for (int i = 0; i < subs.size(); i++) {
			sub.put(new JSONObject().put("id", 100 * id + i + 1).put("name", subs.get(i)));
		}
		return new JSONObject().put("id", id).put("name", name).put("sub", sub);
	}

	/** The catalogue's songs, newest (its last line) first. */
	static List<Catalogue.Song> newest(Catalogue c) {
		List<Catalogue.Song> songs = new ArrayList<Catalogue.Song>(c.songs);
		Collections.reverse(songs);
		return songs;
	}

	/** An album with its singer's name and id. */
	static JSONObject album(MusicService service, Catalogue c, String album) throws Exception {
		String singer = singerOf(c, album);
		return BillsModules.album(service, c, album).put("singername", singer)
				.put("singerid", BillsModules.singers(c).indexOf(singer) + 1);
	}

	static String singerOf(Catalogue c, String album) {
		for (Catalogue.Song s : c.songs) {
			if (s.album.equals(album)) return s.singer;
		}
		return "";
	}

	static JSONObject playlist(MusicService service, Playlist p) throws Exception {
		JSONArray songs = new JSONArray();
		for (Catalogue.Song s : p.songs) songs.put(new JSONObject().put("songname", s.fileName()));
		return new JSONObject().put("specialid", p.id).put("specialname", p.name).put("publishtime", p.publishTime)
				.put("singername", "").put("intro", p.intro).put("songs", songs).put("songcount", p.songs.size())
				.put("imgurl", BillsModules.image(service, p.name)).put("suid", 0).put("slid", 0)
				.put("play_count", p.playCount);
	}

	static List<Playlist> playlists(Catalogue c) throws Exception {
		List<Playlist> list = new ArrayList<Playlist>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(PLAYLISTS), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty()) continue;
				String[] f = line.split("\t", -1);
				Playlist p = new Playlist();
				p.id = Integer.parseInt(f[0]);
				p.section = f[1];
				p.name = f[2];
				p.publishTime = f[3];
				p.playCount = Integer.parseInt(f[4]);
				p.intro = f[5];
				for (String n : f[6].split(",")) {
					p.songs.add(c.songs.get(Integer.parseInt(n.trim()) - 1));
				}
				list.add(p);
			}
		} finally {
			in.close();
		}
		return list;
	}
}
