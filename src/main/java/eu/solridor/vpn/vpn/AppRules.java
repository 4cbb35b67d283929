package eu.solridor.vpn.vpn;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Правила на приложение: для каждого ключа правила — набор исключённых пакетов.
 * Хранится JSON-файлом app_rules.json.
 */
public final class AppRules {
    /** Вносит приложение в исключения. */
    public interface Excluder {
        void exclude(String packageName) throws PackageManager.NameNotFoundException;
    }

    private final File file;

    public AppRules(File dir) {
        file = new File(dir, "app_rules.json");
    }

    /** Пакеты, исключённые по этому правилу. */
    public Set<String> excluded(String rule) {
        Set<String> packages = new TreeSet<>();
        JSONArray array = load().optJSONArray(rule);
        for (int i = 0; array != null && i < array.length(); i++) {
            packages.add(array.optString(i));
        }
        return packages;
    }

    /**
     * Записывает набор пакетов для каждого правила; пустой набор удаляет правило.
     *
     * Сначала пишем во временный файл, затем переименовываем его поверх основного.
     */
    public void apply(Set<String> packages, Collection<String> rules) throws IOException {
        JSONObject root = load();
        try {
            for (String rule : rules) {
                if (packages.isEmpty()) {
                    root.remove(rule);
                } else {
                    root.put(rule, new JSONArray(new TreeSet<>(packages)));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot store " + file);
        }
    }

    /**
     * Вносит пакеты в исключения через excluder, пропуская собственный пакет и
     * неустановленные. Возвращает успешно исключённые.
     */
    public static List<String> applyTo(Iterable<String> packages, String self, Excluder excluder) {
        List<String> excluded = new ArrayList<>();
        for (String app : packages) {
            if (app.equals(self)) continue;
            try {
                excluder.exclude(app);
                excluded.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                // пакет не установлен — пропускаем
            }
        }
        return excluded;
    }

    private JSONObject load() {
        try {
            return new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }
}
