/*
 * Checks that AcceptLanguage turns Accept-Language header values into locales ordered by quality,
 * best first. A "*" range is reported apart from the list, and ranges with quality zero,
 * unreadable qualities and repeats are not listed.
 */
package jrun.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class AcceptLanguageTest {

  private static List<?> locales(AcceptLanguage al) {
    return Collections.list(al.getLocales());
  }

  @Test
  void ordersLocalesBestFirst() {
    // da has no q and so counts as 1, ahead of en-gb at 0.8 and en at 0.7. That gives da, en_GB,
    // en.
    AcceptLanguage al = new AcceptLanguage("en;q=0.7, da, en-gb;q=0.8");
    assertEquals(java.util.Arrays.asList(new Locale("da", ""), new Locale("en", "GB"), new Locale("en", "")),
        locales(al));
  }

  @Test
  void asteriskZeroAndRepeatsAreNotListed() {
    // fr has quality zero and is left out, "*" is reported as a special range of 0.5, de is listed
    // once though given twice, and it, whose quality "x" cannot be read, is not listed.
    AcceptLanguage al = new AcceptLanguage(new String[] {"fr;q=0, *;q=0.5", "de;q=0.2, de;q=0.9, it;q=x"});
    assertTrue(al.isSpecialRangePresent());
    assertEquals(0.5, al.getSpecialRangeValue());
    assertEquals(Collections.singletonList(new Locale("de", "")), locales(al));
    // After reset with an empty header, exists reports false.
    al.reset("");
    assertFalse(al.exists());
  }
}
