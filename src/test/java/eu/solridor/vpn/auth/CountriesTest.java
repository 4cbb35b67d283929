/*
 * Pins Countries' ordering, search and guessing. A fixed top four comes first, then the rest by
 * Russian name; search matches a name fragment or a whole code. guess returns the first recognised
 * code among its arguments, or RU, and regionFor maps ru to ru and null to world.
 */
package eu.solridor.vpn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CountriesTest {
    @Test
    public void topFirstThenRussianAlphabet() {
        List<String> all = Countries.all();
        assertEquals(List.of("RU", "UA", "BY", "KZ"), all.subList(0, 4));
        // After the fixed four, Australia comes first in Russian alphabetical order.
        assertEquals("AU", all.get(4)); // Австралия
        assertTrue(all.indexOf("DE") < all.indexOf("FR")); // Германия < Франция
    }

    @Test
    public void searchByNamePartOrWholeCode() {
        // Name search ignores case.
        assertEquals(List.of("DE"), Countries.search("ГЕРМ"));
        assertTrue(Countries.search("kz").contains("KZ"));
        // A single letter does not match as a code; only a whole code does.
        assertFalse(Countries.search("K").contains("KZ"));
        // Blank input returns every country.
        assertEquals(Countries.all().size(), Countries.search("  ").size());
    }

    @Test
    public void guessTakesFirstKnownCodeElseRussia() {
        // null and "" are skipped, and "de" is accepted and returned upper-cased.
        assertEquals("DE", Countries.guess(null, "", "de", "FR"));
        assertEquals("RU", Countries.guess("xx", null));
        assertEquals("ru", Countries.regionFor("ru"));
        assertEquals("world", Countries.regionFor(null));
    }
}
