package melvotra.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The most recently used files of one type, newest first, kept in properties as prefix + index. */
public class MRUFileList
{
	private static final int MAX_ENTRIES = 10;

	private final List<String> d_files = new ArrayList<>();
	private String d_prefix = "MRU Entry #";

	public void setEntryPrefix(String prefix) {
		d_prefix = prefix;
	}

	/** Moves filename to the front of the list. */
	public void usedFile(String filename) {
		if (filename == null || filename.isEmpty()) return;
		d_files.remove(filename);
		d_files.add(0, filename);
		while (d_files.size() > MAX_ENTRIES)
			d_files.remove(d_files.size() - 1);
	}

	/** Replaces the list with the entries stored in props (if any). */
	public void load(Properties props) {
		List<String> files = new ArrayList<>();
		for (int m = 0; m < MAX_ENTRIES; m++) {
			String file = props.getProperty(d_prefix + m);
			if (file != null && !file.isEmpty() && !files.contains(file)) files.add(file);
		}
		if (files.isEmpty()) return;
		d_files.clear();
		d_files.addAll(files);
	}

	public void store(Properties props) {
		for (int m = 0; m < MAX_ENTRIES; m++) {
			if (m < d_files.size()) props.setProperty(d_prefix + m, d_files.get(m));
			else props.remove(d_prefix + m);
		}
	}
}
