package stubs.music;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: the music service's search paths (songs, MVs, lyrics, hot keywords) and the files their
 * answers point to (audio, lyric, cover image, MV), all from the catalogue.
 */
public class SearchModules {

	public static void register(final MusicService service) {
		final Catalogue c = service.catalogue;
		service.json("search/song", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Catalogue.Song> found = match(c, q.get("keyword"), false);
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : Catalogue.page(found, MusicService.intParam(q, "page", 1),
						MusicService.intParam(q, "pagesize", 20))) {
					info.put(song(s).put("isnew", 0).put("m4ahash", "").put("feetype", 0).put("srctype", 1));
				}
				JSONObject answer = result(found.size(), info);
				if (found.isEmpty() && "1".equals(q.get("iscorrect"))) {
					String correction = correct(c, q.get("keyword"));
					if (correction != null) answer.put("correction", correction);
				}
				return answer.toString();
			}
		});
		service.json("search/lyric", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Catalogue.Song> found = match(c, q.get("keyword"), true);
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : Catalogue.page(found, MusicService.intParam(q, "page", 1),
						MusicService.intParam(q, "pagesize", 20))) {
					info.put(song(s).put("singername", s.singer).put("ownercount", 0)
							.put("lyric", service.getBaseUrl() + "/lyric/file?hash=" + s.hash));
				}
				JSONObject answer = result(found.size(), info);
				answer.getJSONObject("data").put("timestamp", System.currentTimeMillis() / 1000);
				return answer.put("errcode", 0).put("error", "").toString();
			}
		});
		service.json("search/mv", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				List<Catalogue.Song> found = new ArrayList<Catalogue.Song>();
				for (Catalogue.Song s : match(c, q.get("keyword"), false)) {
					if (!s.mvHash.isEmpty()) found.add(s);
				}
				JSONArray info = new JSONArray();
				for (Catalogue.Song s : Catalogue.page(found, MusicService.intParam(q, "page", 1),
						MusicService.intParam(q, "pagesize", 20))) {
					info.put(new JSONObject().put("filename", s.fileName()).put("singername", s.singer)
							.put("hash", s.mvHash).put("imgurl", service.getBaseUrl() + "/image?hash=" + s.mvHash));
				}
				return result(found.size(), info).toString();
			}
		});
		// cmd 301: the hot keywords, here the catalogue's singers
		service.json("search/cmd", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				if (!"301".equals(q.get("cmd"))) {
					return new JSONObject().put("status", 0).put("error", "unknown cmd").toString();
				}
				Set<String> singers = new LinkedHashSet<String>();
				for (Catalogue.Song s : c.songs) singers.add(s.singer);
				JSONArray info = new JSONArray();
				for (String singer : singers) info.put(new JSONObject().put("keyword", singer));
				return result(info.length(), info).toString();
			}
		});
		service.json("mv/url", new MusicService.Module() {
			public String answer(Map<String, String> q) throws Exception {
				Catalogue.Song s = c.findByMv(q.get("hash"));
				if (s == null) {
					return new JSONObject().put("status", 0).put("error", "no such mv").toString();
				}
				return new JSONObject().put("status", 1).put("data", new JSONObject().put("hash", s.mvHash)
						.put("url", service.getBaseUrl() + "/mv/file?hash=" + s.mvHash)).toString();
			}
		});
		service.file("song/file", "audio/wav", new MusicService.FileModule() {
			public byte[] answer(Map<String, String> q) {
				Catalogue.Song s = c.find(q.get("hash"));
				return s == null ? null : wav(s);
			}
		});
		service.file("lyric/file", "text/plain; charset=utf-8", new MusicService.FileModule() {
			public byte[] answer(Map<String, String> q) throws Exception {
				Catalogue.Song s = c.find(q.get("hash"));
				if (s == null) return null;
				StringBuilder lrc = new StringBuilder();
				for (int i = 0; i < s.lyric.length; i++) {
					int sec = s.duration * i / s.lyric.length;
					lrc.append(String.format(Locale.US, "[%02d:%02d.00]%s\n", sec / 60, sec % 60, s.lyric[i]));
				}
				return lrc.toString().getBytes("UTF-8");
			}
		});
		service.file("image", "image/bmp", new MusicService.FileModule() {
			public byte[] answer(Map<String, String> q) {
				String hash = q.get("hash");
				return hash == null || hash.length() < 6 ? null : bmp(Integer.parseInt(hash.substring(0, 6), 16));
			}
		});
		service.file("mv/file", "application/octet-stream", new MusicService.FileModule() {
			public byte[] answer(Map<String, String> q) {
				Catalogue.Song s = c.findByMv(q.get("hash"));
				return s == null ? null : wav(s);
			}
		});
	}

	/** Songs whose file name or album (or, for lyrics, a lyric line) holds the keyword. */
	static List<Catalogue.Song> match(Catalogue c, String keyword, boolean lyric) {
		List<Catalogue.Song> found = new ArrayList<Catalogue.Song>();
		String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty()) return found;
		for (Catalogue.Song s : c.songs) {
			String text = lyric ? String.join("\n", s.lyric) : s.fileName() + "\n" + s.album;
			if (text.toLowerCase(Locale.ROOT).contains(key)) found.add(s);
		}
		return found;
	}

	/** The catalogue's word (of titles and singers) nearest to keyword, at most 2 edits away. */
	static String correct(Catalogue c, String keyword) {
		String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		String best = null;
		int bestDistance = 3;
		for (Catalogue.Song s : c.songs) {
			for (String word : (s.title + " " + s.singer).toLowerCase(Locale.ROOT).split(" ")) {
				int d = distance(key, word);
				if (d > 0 && d < bestDistance) {
					best = word;
					bestDistance = d;
				}
			}
		}
		return best;
	}

	private static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				cur[j] = Math.min(sub, Math.min(prev[j] + 1, cur[j - 1] + 1));
			}
			int[] t = prev; prev = cur; cur = t;
		}
		return prev[b.length()];
	}

	static JSONObject song(Catalogue.Song s) throws Exception {
		return new JSONObject().put("filename", s.fileName()).put("filesize", wav(s).length).put("hash", s.hash)
				.put("bitrate", s.bitrate).put("extname", "wav").put("duration", s.duration).put("m4afilesize", 0)
				.put("320hash", "").put("320filesize", 0).put("mvhash", s.mvHash).put("sqhash", "")
				.put("sqfilesize", 0);
	}

	static JSONObject result(int total, JSONArray info) throws Exception {
		return new JSONObject().put("status", 1)
				.put("data", new JSONObject().put("total", total).put("info", info));
	}

	/** One second of a tone, 8 kHz 8-bit mono, its pitch from the hash. */
	static byte[] wav(Catalogue.Song s) {
		int n = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + n, 4);
		for (char ch : "WAVEfmt ".toCharArray()) out.write(ch);
		le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 8000, 4); le(out, 1, 2); le(out, 8, 2);
		for (char ch : "data".toCharArray()) out.write(ch);
		le(out, n, 4);
		double freq = 220 + (s.hash.charAt(0) % 16) * 20;
		for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * freq * i / 8000)));
		return out.toByteArray();
	}

	/** A 16 x 16 bitmap of one colour. */
	static byte[] bmp(int rgb) {
		int size = 16, data = size * size * 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream(54 + data);
		out.write('B'); out.write('M');
		le(out, 54 + data, 4); le(out, 0, 4); le(out, 54, 4);
		le(out, 40, 4); le(out, size, 4); le(out, size, 4); le(out, 1, 2); le(out, 24, 2);
		le(out, 0, 4); le(out, data, 4); le(out, 2835, 4); le(out, 2835, 4); le(out, 0, 4); le(out, 0, 4);
		for (int i = 0; i < size * size; i++) {
			out.write(rgb & 0xff); out.write((rgb >> 8) & 0xff); out.write((rgb >> 16) & 0xff);
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
	}
}
