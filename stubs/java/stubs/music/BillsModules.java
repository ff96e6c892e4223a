/*
 * Registers JSON handlers on the music service for a singer's info, songs, albums and MVs, and for
 * an album's songs. Each request recomputes its answer from the catalogue's song list. A singer or
 * album id is its 1-based position in order of first appearance, and an id outside the range gives
 * status 0 with an error. Lists are paged through Catalogue.page, with page 1 and size 20 as
 * defaults. album/song returns every song when pagesize is absent or negative.
 */
package stubs.music;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: the music service's singer and album paths, from the catalogue. Singers and albums are
 * numbered from 1 in the order they first appear in it; their pictures are the service's images.
 */
public class BillsModules {

	/** The radio's channel type of a singer's channel, whose id is the singer's. */
	public static final int SINGER_CHANNEL = 101;

	public static void register(final MusicService service) {
		final Catalogue c = service.catalogue;
		service.json("singer/info", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<String> singers = singers(c);
				int id = MusicService.intParam(q, "singerid", 0);
				if (q.containsKey("singername")) {
					id = 0;
					for (int i = 0; i < singers.size(); i++) {
						if (singers.get(i).equalsIgnoreCase(q.get("singername").trim())) id = i + 1;
					}
				}
				if (id < 1 || id > singers.size()) {
					return new JSONObject().put("status", 0).put("error", "no such singer").toString();
				}
				String name = singers.get(id - 1);
				List<Catalogue.Song> songs = songsOf(c, name);
				int mvs = mvsOf(songs).size();
				List<String> albums = albumsOf(songs);
				return new JSONObject().put("status", 1).put("data", new JSONObject().put("singerid", id)
						.put("singername", name).put("imgurl", image(service, name))
						.put("intro", name + ": " + songs.size() + " songs, " + albums.size() + " albums, " + mvs + " MVs.")
						.put("songcount", songs.size()).put("albumcount", albums.size()).put("mvcount", mvs))
						.toString();
			}
		});
		service.json("singer/song", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Catalogue.Song> songs = songsOf(c, singer(c, q));
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : page(songs, q)) info.put(SearchModules.song(s));
				return SearchModules.result(songs.size(), info).toString();
			}
		});
		service.json("singer/album", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<String> albums = albumsOf(songsOf(c, singer(c, q)));
				JSONArray info = new JSONArray();
				for (String album : page(albums, q)) info.put(album(service, c, album));
				return SearchModules.result(albums.size(), info).toString();
			}
		});
		service.json("singer/mv", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Catalogue.Song> mvs = mvsOf(songsOf(c, singer(c, q)));
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : page(mvs, q)) {
					info.put(new JSONObject().put("mvname", s.title).put("singername", s.singer).put("mvhash", s.mvHash)
							.put("imgurl", service.getBaseUrl() + "/image?hash=" + s.mvHash));
				}
				return SearchModules.result(mvs.size(), info).toString();
			}
		});
		service.json("album/song", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<String> albums = albumsOf(c.songs);
				int id = MusicService.intParam(q, "albumid", 0);
				if (id < 1 || id > albums.size()) {
					return new JSONObject().put("status", 0).put("error", "no such album").toString();
				}
				List<Catalogue.Song> songs = new ArrayList<Catalogue.Song>();
				for (Catalogue.Song s : c.songs) {
					if (s.album.equals(albums.get(id - 1))) songs.add(s);
				}
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : MusicService.intParam(q, "pagesize", -1) < 0 ? songs : page(songs, q)) {
					info.put(SearchModules.song(s));
				}
				JSONObject answer = SearchModules.result(songs.size(), info);
				answer.getJSONObject("data").put("albumname", albums.get(id - 1));
				return answer.toString();
			}
		});
	}

	static List<String> singers(Catalogue c) {
		List<String> singers = new ArrayList<String>();
		for (Catalogue.Song s : c.songs) {
			if (!singers.contains(s.singer)) singers.add(s.singer);
		}
		return singers;
	}

	/** The singer named by the query's singerid, or "" for none. */
	static String singer(Catalogue c, Map<String, String> q) {
		return singer(c, MusicService.intParam(q, "singerid", 0));
	}

	/** Singer id, or "" for none. */
	static String singer(Catalogue c, int id) {
		List<String> singers = singers(c);
		return id < 1 || id > singers.size() ? "" : singers.get(id - 1);
	}

	static List<Catalogue.Song> songsOf(Catalogue c, String singer) {
		List<Catalogue.Song> songs = new ArrayList<Catalogue.Song>();
		for (Catalogue.Song s : c.songs) {
			if (s.singer.equals(singer)) songs.add(s);
		}
		return songs;
	}

	static List<String> albumsOf(List<Catalogue.Song> songs) {
		List<String> albums = new ArrayList<String>();
		for (Catalogue.Song s : songs) {
			if (!albums.contains(s.album)) albums.add(s.album);
		}
		return albums;
	}

	static List<Catalogue.Song> mvsOf(List<Catalogue.Song> songs) {
		List<Catalogue.Song> mvs = new ArrayList<Catalogue.Song>();
		for (Catalogue.Song s : songs) {
			if (!s.mvHash.isEmpty()) mvs.add(s);
		}
		return mvs;
	}

	static JSONObject album(MusicService service, Catalogue c, String album) throws Exception {
		Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (Catalogue.Song s : c.songs) {
			if (s.album.equals(album)) count.put(s.singer, count.containsKey(s.singer) ? count.get(s.singer) + 1 : 1);
		}
		int id = albumsOf(c.songs).indexOf(album) + 1;
		int songs = 0;
		for (int n : count.values()) songs += n;
		return new JSONObject().put("albumid", id).put("albumname", album).put("imgurl", image(service, album))
				.put("publishtime", String.format("%d-01-01", 2010 + id)).put("songcount", songs)
				.put("intro", album + " by " + String.join(", ", count.keySet()) + ", " + songs + " songs.");
	}

	static String image(MusicService service, String name) {
		return service.getBaseUrl() + "/image?hash=" + String.format("%08x", name.hashCode());
	}

	static <T> List<T> page(List<T> list, Map<String, String> q) {
		return Catalogue.page(list, MusicService.intParam(q, "page", 1), MusicService.intParam(q, "pagesize", 20));
	}
}
