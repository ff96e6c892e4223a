package stubs.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data: the music service stand-in's catalogue, read from stubs/data/music/catalogue.tsv
 * (one song a line; singers, albums, MVs and lyrics come from the songs' columns).
 */
public class Catalogue {

	public static final File FILE = new File("stubs/data/music/catalogue.tsv");

	public static class Song {
		public String hash, singer, title, album, mvHash;
		public int duration, bitrate;
		public String[] lyric;

		public String fileName() {
			return singer + " - " + title;
		}
	}

	public final List<Song> songs = new ArrayList<Song>();

	public Catalogue() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FILE), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty()) continue;
				String[] f = line.split("\t", -1);
				Song s = new Song();
				s.hash = f[0];
				s.singer = f[1];
				s.title = f[2];
				s.album = f[3];
				s.duration = Integer.parseInt(f[4]);
				s.bitrate = Integer.parseInt(f[5]);
				s.mvHash = f[6];
				s.lyric = f[7].split("\\|");
				songs.add(s);
			}
		} finally {
			in.close();
		}
	}

	public Song find(String hash) {
		for (Song s : songs) {
			if (s.hash.equalsIgnoreCase(hash)) return s;
		}
		return null;
	}

	public Song findByMv(String mvHash) {
		for (Song s : songs) {
			if (!s.mvHash.isEmpty() && s.mvHash.equalsIgnoreCase(mvHash)) return s;
		}
		return null;
	}

	/** The 1-based page of list, pageSize long (shorter or empty past the end). */
	public static <T> List<T> page(List<T> list, int page, int pageSize) {
		int from = Math.max(0, (page - 1) * pageSize);
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + pageSize));
	}
}
