package stubs.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: the music service's radio paths, from stubs/data/music/channels.tsv and the catalogue.
 * radio/channels lists the channels, radio/recommend the recommended ones; radio/songs?fm=id:type:offset,...
 * &size=n gives each channel n songs from its offset (a channel's songs are the catalogue from line
 * (fmid - 1) * 5 on, round to its start; a singer's channel, fmtype 101, is the songs of singer fmid of
 * BillsModules) with the next offset; a channel never runs dry: past its last song it goes on from its
 * first, and the offset wraps; radio/audience?fmids=... counts the song
 * requests each channel had since the service started.
 */
public class RadioModules {

	public static final File FILE = new File("stubs/data/music/channels.tsv");

	public static void register(MusicService service) throws IOException {
		final Catalogue c = service.catalogue;
		final List<String[]> channels = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FILE), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) channels.add(line.split("\t"));
		}
		in.close();
		final Map<Integer, Integer> listeners = new HashMap<Integer, Integer>();
		service.json("radio/channels", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				return list(channels, false).toString();
			}
		});
		service.json("radio/recommend", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				return list(channels, true).toString();
			}
		});
		service.json("radio/songs", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				int size = MusicService.intParam(q, "size", 20);
				JSONArray data = new JSONArray();
				for (String fm : q.get("fm").split(",")) {
					String[] f = fm.split(":", -1);
					int fmid = Integer.parseInt(f[0]);
					int offset = f.length > 2 && !f[2].isEmpty() ? Integer.parseInt(f[2]) : 0;
					JSONArray songs = new JSONArray();
					List<Catalogue.Song> singer = Integer.parseInt(f[1]) == BillsModules.SINGER_CHANNEL
							? BillsModules.songsOf(c, BillsModules.singer(c, fmid)) : null;
					boolean known = singer != null || find(channels, fmid) != null;
					int count = known ? (singer != null ? singer.size() : c.songs.size()) : 0;
					for (int i = offset; i < offset + Math.min(count, size); i++) {
						Catalogue.Song s = singer != null ? singer.get(i % count) : c.songs.get(((fmid - 1) * 5 + i) % count);
						songs.put(new JSONObject().put("name", s.fileName()).put("hash", s.hash).put("ext", "wav")
								.put("time", s.duration).put("bitrate", s.bitrate)
								.put("size", SearchModules.wav(s).length));
					}
					synchronized (listeners) {
						listeners.put(fmid, (listeners.containsKey(fmid) ? listeners.get(fmid) : 0) + 1);
					}
					data.put(new JSONObject().put("fmid", fmid).put("fmtype", Integer.parseInt(f[1]))
							.put("offset", String.valueOf(count == 0 ? offset : (offset + songs.length()) % count)).put("songs", songs));
				}
				return new JSONObject().put("status", 1).put("data", data).toString();
			}
		});
		service.json("radio/audience", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				JSONArray info = new JSONArray();
				for (String id : q.get("fmids").split(",")) {
					String[] ch = find(channels, Integer.parseInt(id));
					if (ch == null) continue;
					Integer n;
					synchronized (listeners) {
						n = listeners.get(Integer.parseInt(id));
					}
					info.put(new JSONObject().put("fmid", Integer.parseInt(id)).put("fmtype", ch[1])
							.put("online_user", n == null ? 0 : n));
				}
				return new JSONObject().put("status", 1).put("data", new JSONObject().put("info", info)).toString();
			}
		});
	}

	static String[] find(List<String[]> channels, int fmid) {
		for (String[] ch : channels) {
			if (Integer.parseInt(ch[0]) == fmid) return ch;
		}
		return null;
	}

	/** The channel list answer: every channel, or only the recommended ones with their position. */
	static JSONObject list(List<String[]> channels, boolean recommended) throws Exception {
		JSONArray data = new JSONArray();
		for (String[] ch : channels) {
			if (recommended && !"1".equals(ch[5])) continue;
			String color = String.format("%06x", (Integer.parseInt(ch[0]) * 0x3b5f1d) & 0xffffff);
			JSONObject o = new JSONObject().put("fmid", Integer.parseInt(ch[0])).put("fmtype", Integer.parseInt(ch[1]))
					.put("fmname", ch[2]).put("classid", Integer.parseInt(ch[3])).put("classname", ch[4])
					.put("imgurl", "image?hash=" + color).put("banner", "image?hash=" + color).put("heat", 0)
					.put("isnew", "0").put("addtime", "2026-12-01").put("description", 0);
			if (recommended) o.put("position", data.length());
			data.put(o);
		}
		return new JSONObject().put("status", 1).put("data", data);
	}
}
