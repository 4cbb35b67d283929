/*
 * Stores VPN configuration text as one .conf file per sanitized name in a configs directory, next
 * to an index.json that holds display metadata for each name and an _order array. save adds a
 * single user-supplied config, replaceAll rewrites the whole set from remote items, and list, meta
 * and read consult the files and the index. Each write goes to a .tmp file that is then renamed
 * into place.
 */
package eu.solridor.vpn.vpn;

import eu.solridor.vpn.auth.AuthApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists imported AWG configurations under the "configs" subdirectory of the given base directory. */
public final class ConfigStore {
    /**
     * Checked against content.length(), so the limit is 65536 characters of the string.
     */
    private static final long MAX_BYTES = 64L * 1024L;
    private final File dir;

    public ConfigStore(File base) {
        dir = new File(base, "configs");
    }

    /**
     * Outcome of save: on rejection name is null and problems lists the reasons; on success name
     * is the stored name and problems is empty.
     */
    public static final class Saved {
        public final String name;
        public final List<String> problems;

        Saved(String name, List<String> problems) {
            this.name = name;
            this.problems = problems;
        }
    }
    /**
     * Display fields for one config, taken from its index.json entry.
     */
    public static final class Meta {
        public final String country;
        public final String title;
        public final String subtitle;
        Meta(String country,String title,String subtitle){this.country=country;this.title=title;this.subtitle=subtitle;}
    }

    /** Validate and atomically store a config under a sanitized file name. */
    public Saved save(String requestedName, String content) throws IOException {
        // Oversized input is reported as a problem rather than thrown, and this happens before any
        // parsing.
        if (content.length() > MAX_BYTES) {
            return new Saved(null, Collections.singletonList("Файл слишком большой для конфига"));
        }
        String name = nameFor(requestedName);
        // If validation fails, the parser's problem list is returned and nothing is written.
        AwgConfig config = AwgConfig.parse(content, name);
        if (!config.isValid()) {
            return new Saved(null, config.problems());
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The temporary file is renamed so that a partly written .conf never appears under the
        // final name. save leaves index.json untouched, so a config stored here sorts after
        // indexed ones and meta shows its name as its title.
        File tmp = new File(dir, name + ".conf.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(dir, name + ".conf"))) {
            throw new IOException("cannot store " + name);
        }
        return new Saved(name, Collections.emptyList());
    }

    /** Names (without the .conf extension) of all stored configs, in index order, then alphabetically. */
    public List<String> list() {
        List<String> out = new ArrayList<>();
        // A missing directory makes listFiles return null, which gives an empty list; the
        // substring drops the five characters of ".conf".
        File[] files = dir.listFiles((d, name) -> name.endsWith(".conf"));
        if (files != null) {
            for (File file : files) {
                out.add(file.getName().substring(0, file.getName().length() - 5));
            }
        }
        List<String> order = indexOrder();
        // Indexed names come first by their _order position, and the rest follow alphabetically;
        // for example, _order [b, a] with files a, b and c sorts to b, a, c.
        out.sort((a, b) -> {
            int ai = order.indexOf(a), bi = order.indexOf(b);
            if (ai >= 0 && bi >= 0) return Integer.compare(ai, bi);
            if (ai < 0 && bi < 0) return a.compareTo(b);
            return ai >= 0 ? -1 : 1;
        });
        return out;
    }

    public Meta meta(String name) {
        JSONObject item = index().optJSONObject(name);
        // A name with no index entry gets empty country and subtitle and its own name as title.
        if (item == null) return new Meta("", name, "");
        return new Meta(item.optString("country"), item.optString("title", name), item.optString("subtitle"));
    }

    /** Replace the stored set with the remote configs; names are sanitized and ordered as the list gives them. */
    public void replaceAll(List<AuthApi.RemoteConfig> remote) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        JSONObject index = new JSONObject();
        JSONArray order = new JSONArray();
        Set<String> keep = new HashSet<>();
        try {
            for (AuthApi.RemoteConfig item : remote) {
                String name = nameFor(item.route);
                // Invalid remote configs are skipped without error, and because they never enter
                // keep, their old files are removed below. Two routes that sanitize to the same
                // name overwrite each other's file and index entry.
                if (!AwgConfig.parse(item.config, name).isValid()) continue;
                write(name + ".conf", item.config);
                index.put(name, new JSONObject()
                        .put("country", item.country)
                        .put("title", item.title)
                        .put("subtitle", item.subtitle));
                order.put(name);
                keep.add(name);
            }
            index.put("_order", order);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Stale files are removed only after all new files are written, and index.json is written
        // last, so list() here still sorts by the previous index.
        for (String stale : list()) {
            if (!keep.contains(stale)) delete(stale);
        }
        write("index.json", index.toString());
    }

    /**
     * Deletes every entry in the directory, including index.json and leftover .tmp files, but
     * keeps the directory itself.
     */
    public void clear() {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    private void write(String fileName, String content) throws IOException {
        File tmp = new File(dir, fileName + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(dir, fileName))) throw new IOException("cannot store " + fileName);
    }

    /**
     * A missing or unparseable index.json yields an empty object, so meta falls back to defaults
     * and list falls back to alphabetical order.
     */
    private JSONObject index() {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dir, "index.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    private List<String> indexOrder() {
        List<String> out = new ArrayList<>();
        JSONArray order = index().optJSONArray("_order");
        for (int i = 0; order != null && i < order.length(); i++) out.add(order.optString(i));
        return out;
    }

    /** Read a stored config back; the name must already be sanitized. */
    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    public boolean delete(String name) {
        return file(name).delete();
    }

    private File file(String name) {
        // Accepts only names that nameFor leaves unchanged; "a/b" would become "a_b", so it throws
        // IllegalArgumentException.
        if (!name.equals(nameFor(name))) {
            throw new IllegalArgumentException("bad config name: " + name);
        }
        return new File(dir, name + ".conf");
    }

    public static String nameFor(String requested) {
        String name = requested == null ? "" : requested.trim();
        while (name.toLowerCase(Locale.ROOT).endsWith(".conf")) name = name.substring(0, name.length() - 5);
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, then leading dots are dropped; for example, "  My VPN.CONF" becomes
        // "My_VPN", and "..conf" becomes "." and then empty, which falls back to "config".
        name = name.replaceAll("[^\\p{L}\\p{N}._-]", "_").replaceAll("^\\.+", "");
        if (name.length() > 64) name = name.substring(0, 64);
        return name.isEmpty() ? "config" : name;
    }
}
