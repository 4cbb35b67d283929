/*
 * Builds the country picker from the platform's ISO country list. The four codes in TOP come
 * first, and the rest are sorted by their Russian display names using a Russian Collator. Search
 * filters that same ordered list. regionFor maps a country to a server region, and guess picks the
 * first recognised code from several hints, falling back to "RU".
 */
package eu.solridor.vpn.auth;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Полный список стран мира (ISO 3166-1) с русскими названиями, отсортированный по алфавиту.
 * Сверху — Россия, Украина, Беларусь, Казахстан.
 * Страна → регион сервера: Россия — ru, остальные — world.
 */
public final class Countries {

    /** Страны, которые идут первыми в списке. */
    public static final List<String> TOP = Collections.unmodifiableList(
            Arrays.asList("RU", "UA", "BY", "KZ"));

    private static final Locale RU = new Locale("ru");

    private Countries() {
    }

    /** Русское название страны по ISO-коду; если локаль не отдала — сам код. */
    public static String name(String iso) {
        // A code the locale data cannot name yields an empty string, so the code itself is shown
        // instead of a blank entry.
        String n = new Locale("", iso).getDisplayCountry(RU);
        return n.isEmpty() ? iso : n;
    }

    /** Все страны мира: сначала {@link #TOP}, дальше — по алфавиту. */
    public static List<String> all() {
        Collator col = Collator.getInstance(RU);
        List<String> rest = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            if (!TOP.contains(iso)) rest.add(iso);
        }
        // Names are looked up again on every comparison, and the list is rebuilt on each call to
        // all or search.
        rest.sort((a, b) -> col.compare(name(a), name(b)));
        List<String> out = new ArrayList<>(TOP);
        out.addAll(rest);
        return out;
    }

    /** Поиск по вхождению в название либо по коду (без регистра). */
    public static List<String> search(String query) {
        // A blank query returns the full list. Otherwise a name must contain the text, while a
        // code must match in full, so "K" finds names containing "к" but not the code "KZ".
        String q = query.trim().toLowerCase(RU);
        if (q.isEmpty()) return all();
        List<String> out = new ArrayList<>();
        for (String iso : all()) {
            if (name(iso).toLowerCase(RU).contains(q) || iso.equalsIgnoreCase(q)) {
                out.add(iso);
            }
        }
        return out;
    }

    /** Какому региону сервера принадлежит страна: Россия — ru, иначе world. */
    public static String regionFor(String iso) {
        // Only "RU" in any letter case maps to "ru". Null and every other code give "world".
        return "RU".equalsIgnoreCase(iso) ? "ru" : "world";
    }

    /** Первая известная страна из переданных, иначе Россия. */
    public static String guess(String... candidates) {
        Set<String> known = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
        for (String c : candidates) {
            // The match is case-insensitive and the code is returned upper-cased. For example,
            // (null, "de") gives "DE", and when nothing matches the result is "RU".
            if (c != null && known.contains(c.toUpperCase(Locale.ROOT))) {
                return c.toUpperCase(Locale.ROOT);
            }
        }
        return "RU";
    }
}
