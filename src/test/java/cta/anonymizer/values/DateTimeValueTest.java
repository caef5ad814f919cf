/*
 * Checks that DateTimeValue parses Snort month/day-time text into the current year until
 * SetDateFormats replaces the formats for the whole JVM. Fractions are cut to milliseconds, text
 * that cannot be parsed gives 0, and a bad pattern makes SetDateFormats return -1 while the good
 * patterns still apply.
 */
package cta.anonymizer.values;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Snort dates; in a class of its own, since SetDateFormats changes them for the whole JVM. */
class DateTimeValueTest {
   @Test
   void snortDatesTakeTheCurrentYearUntilFormatsAreSet() {
      int year = Calendar.getInstance().get(Calendar.YEAR);
      Calendar expected = Calendar.getInstance();
      expected.clear();
      expected.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
      expected.set(Calendar.MILLISECOND, 123);
      // ".123456" keeps only its first three digits, so the value ends in 123 ms.
      assertEquals(expected.getTimeInMillis(), new DateTimeValue("12/31-23:59:59.123456").value);
      expected.set(year, Calendar.JANUARY, 1, 0, 0, 1);
      expected.set(Calendar.MILLISECOND, 0);
      assertEquals(expected.getTimeInMillis(), new DateTimeValue("01/01", "00:00:01.0").value);
      // Text that no format fits yields 0 instead of an exception.
      assertEquals(0, new DateTimeValue("not a date").value);
      // 1500 ms prints as seconds with three decimals: "1.500".
      assertEquals("1.500", new DateTimeValue(1500).unixTimeString());
      // "bad'" has an unclosed quote, so -1 is returned. The next lines show that the first
      // pattern is still in use.
      assertEquals(-1, DateTimeValue.SetDateFormats(new String[] { "yyyy-MM-dd HH:mm", "bad'" }));
      expected.set(2001, Calendar.MARCH, 4, 5, 6, 0);
      assertEquals(expected.getTimeInMillis(), new DateTimeValue("2001-03-04 05:06").value);
      // Setting formats again replaces the earlier list; the fraction is again cut to 123 ms.
      DateTimeValue.SetDateFormats(new String[] { "dd.MM.yyyy HH:mm:ss.SSS" });
      expected.set(Calendar.MILLISECOND, 123);
      assertEquals(expected.getTimeInMillis(), new DateTimeValue("04.03.2001 05:06:00.123456").value);
   }
}
