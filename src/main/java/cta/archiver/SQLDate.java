package cta.archiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convenience date class that provides (1) an SQL-standard string
 * format for dates, and (2) a means of converting to/from MySQL's
 * "number of days from year zero" time unit.
 */
public class SQLDate extends Date {

  /** Serial version UID for this class. */
  private static final long serialVersionUID = 6903427359956903979L;

  /** The usual "SQL-standard" date format. */
  protected static SimpleDateFormat sqlDateFormat
    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /** The usual "SQL-standard" date format, in GMT. */
  protected static SimpleDateFormat sqlDateFormatGMT
    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  static {
    // Only the GMT formatter gets a fixed zone; sqlDateFormat keeps the JVM default zone, which
    // toString() and toDays() depend on.
    sqlDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
  }

  /** A regular expression pattern that matches dates in SQL-standard format. */
  protected static Pattern sqlDatePattern
    = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2}).*");

  /** A regular expression pattern that matches times in SQL-standard format. */
  protected static Pattern sqlTimePattern
    = Pattern.compile(".*(\\d{1,2}):(\\d{1,2}):(\\d{1,2})");

  /**
   * Count of days in each month of the year (normal year) -- used for
   * conversion of dates.
   */
  private static final int[] MONTH_DAYS = { 0, 31, 28, 31, 30, 31, 30,
					    31, 31, 30, 31, 30, 31 };

  /**
   * For each month, the total number of days from January first to the
   * beginning of that month (normal year) -- used for conversions of
   * dates.
   */
  private static final int[] MONTH_TOTAL_DAYS = { 0, 0, 31, 59, 90, 120,
						  151, 181, 212, 243,
						  273, 304, 334, 365 };

  /**
   * Count of days in each month of the year (leap year) --
   * used for conversion of dates.
   */
  private static final int[] MONTH_DAYS_LEAP = { 0, 31, 29, 31, 30, 31, 30,
						 31, 31, 30, 31, 30, 31 };

  /**
   * For each month, the total number of days from January first to the
   * beginning of that month (leap year) -- used for conversions of
   * dates.
   */
  private static final int[] MONTH_TOTAL_DAYS_LEAP = { 0, 0, 31, 60, 91, 121,
						       152, 182, 213, 244,
						       274, 305, 335, 366 };

  /**
   * Convenience function: test to see if a year is a leap year.  The
   * rule is that a year is a leap year if and only if it is divisible
   * by 4, unless it's a century mark, in which case it has to be
   * divisible by 400.
   *
   * @param year A year #.
   *
   * @return True if the specified year is a leap year; false if it is
   * not, or if the year is less than or equal to zero.
   */
  protected static boolean isLeapYear(int year) {
    // Years 0 and below are never leap years here, so dates in year 0 always use the normal-year
    // tables.
    return (year > 0
	    && year % 4 == 0
	    && (year % 100 != 0
		|| year % 400 == 0));
  }

  /**
   * Convenience function: pad an integer to a specified length
   * with leading zeros.
   *
   * @param n The integer to be padded.
   *
   * @param length The desired minimum length.
   *
   * @return The 0-padded string image of n.
   */
  private static String zeroPad(int n, int length) {
    String nstr = String.valueOf(n);
    // A number longer than the requested width is never truncated. For example, zeroPad(7, 4)
    // gives "0007" and zeroPad(12345, 4) gives "12345".
    if (nstr.length() > length) {
      length = nstr.length();
    }
    StringBuffer buf = new StringBuffer(length);
    int padLen = length - nstr.length();
    for (int i=0; i<padLen; i++) {
      buf.append('0');
    }
    buf.append(nstr);
    return buf.toString();
  }

  /**
   * Convert a date string to the number of days from "year zero."  This is
   * used by MySQL functions TO_DAYS() and FROM_DAYS().
   *
   * @param datetime A date string in SQL standard format, with optional
   * time information.
   *
   * @return The MySQL day number corresponding to the date, or 0 if the
   * string is not a valid date.
   */
  public static int toDays(String datetime) {
    int days = 0;
    Matcher sqlDateMatcher = sqlDatePattern.matcher(datetime);
    // matches() needs the whole string to fit, and the date part must come first, so "2000-01-01
    // 12:00:00" is accepted.
    if (sqlDateMatcher.matches()) {
      int year  = Integer.parseInt(sqlDateMatcher.group(1));
      int month = Integer.parseInt(sqlDateMatcher.group(2));
      int day   = Integer.parseInt(sqlDateMatcher.group(3));

      if (month < 1 || month > 12) {
	System.err.println("toDays: month out of range");
	return 0;
      }
      int daysInMonth, daysBeforeMonth;

      // The month tables have a dummy element 0, so they are indexed directly by month numbers 1
      // to 12.
      if (isLeapYear(year)) {
	daysInMonth = MONTH_DAYS_LEAP[month];
	daysBeforeMonth = MONTH_TOTAL_DAYS_LEAP[month];
      }
      else {
	daysInMonth = MONTH_DAYS[month];
	daysBeforeMonth = MONTH_TOTAL_DAYS[month];
      }

      if (day < 1 || day > daysInMonth) {
	System.err.println("toDays: date out of range");
	return 0;
      }

      // Year 0 counts 365 days and each leap year before this year adds one day. For example,
      // 2000-01-01 gives 730000 + 499 - 19 + 4 + 1 = 730485.
      days = (365 * year)
	+ ((year-1) / 4)
	- ((year-1) / 100)
	+ ((year-1) / 400)
	+ (daysBeforeMonth + day);
    }
    else {
      System.err.println("toDays: invalid date/time string");
    }
    return days;
  }

  /**
   * Convert a MySQL day # to a date string.
   *
   * @param days Number of days since "year zero."
   *
   * @return Date string, in "yyyy-mm-dd" format, or null if the number
   * of days is out of range.
   */
  public static String toDate(int days) {
    int year = 0;

    // Simultaneously error check the # of days parameter, and test to see
    // if we're processing the year portion of a legal days value:
    if (days >= 1 && days <= 3652424) {
      // Days in a year
      if (days > 365) {
	// Subtract out the initial 365-day "leading year" portion:
	days -= 365;
	// 400-year chunks:
	int chunks = days / 146097;
	// A 400-year cycle has 146097 days, which is 400 * 365 + 97 leap days.
	year += chunks * 400;
	days %= 146097;

	// Centuries: (if more than three, truncate; e.g. 1700 is
	// not a leap year)
	chunks = days / 36524;
	// Only the last day of a 400-year cycle can give 4 centuries. It is clamped to 300 years plus
	// 36524 days so that it lands on December 31 of the fourth century.
	if (chunks > 3) {
	  year += 300;
	  days = 36524;
	}
	else {
	  year += chunks * 100;
	  days %= 36524;
	}

	// 4-year chunks:
	chunks = days / 1461;
	year += chunks * 4;
	days %= 1461;

	// Years: (if more than three 1-year chunks remain, truncate;
	// the leap day has already been counted.)
	chunks = days / 365;
	// A quotient of 4 only happens on the leap day that ends a 4-year block, which is mapped to
	// day 365 of the last year.
	if (chunks > 3) {
	  year += 3;
	  days = 365;
	}
	else {
	  year += chunks;
	  days %= 365;
	}

	// Remainder of days
	// Special case (if days = 0, then the date is the last day
	// of the year, December 31).
	if (days > 0) {
	  ++year;
	}
      }

      // Now we have year, and what's left of days should be the day
      // within the year.
      int month;
      int day;
      if (days == 0) {
	// As noted above, if we get to this point we have to treat the
	// parameter as though it represented a date in December.
	month = 12;
	day = 31;
      }
      else {
	int[] totalDays = (isLeapYear(year)
			   ? MONTH_TOTAL_DAYS_LEAP
			   : MONTH_TOTAL_DAYS);
	// The loop stops at the first month whose following month starts on or after the day; the
	// cumulative tables end at 365 or 366, which keeps the scan in bounds.
	for (month=1; days > totalDays[month+1]; ++month)
	  ;

	day = days - totalDays[month];
      }
      return (zeroPad(year, 4) + "-"
	      + zeroPad(month, 2) + "-"
	      + zeroPad(day, 2));
    }
    else {
      System.err.println("toDate: number of days out of range");
    }
    return null;
  }

  /**
   * Constructor: create a date object with the current time
   */
  public SQLDate() {
    // No additional actions taken besides default superclass constructor
    super();
  }

  /**
   * Constructor: create a date object initialized with a supplied
   * number of milliseconds since 00:00:00 GMT, January 1, 1970.
   * The time zone is <em>not</em> adjusted, so, for example, a
   * value of zero creates a date set to 00:00 GMT (not adjusted
   * to local time).
   *
   * @param ms A long value representing the milliseconds in the
   * absolute time the desired SQLDate.
   *
   * @see Date
   */
  public SQLDate(long ms) {
    super(ms);
  }

  /**
   * Convert date/time to an SQL-standard string in local time.
   *
   * @return String
   */
  public String toString() {
    return sqlDateFormat.format(this);
  }

  /**
   * Convert date/time to an SQL-standard string in GMT.
   *
   * @return String (GMT)
   */
  public String toStringGMT() {
    return sqlDateFormatGMT.format(this);
  }

  /**
   * Convert date/time to the number of days from "year zero."  This is
   * used by MySQL functions TO_DAYS() and FROM_DAYS().
   *
   * @return The MySQL day number corresponding to the time of this
   * object.
   */
  public int toDays() {
    // The day number follows the JVM's local zone, so the same instant can give different days on
    // different hosts.
    return toDays(toString());
  }

  /**
   * Convert date/time to the number of Gregorian days from "year zero."
   * This is used by MySQL functions TO_DAYS() and FROM_DAYS().
   *
   * @return The number of MySQL days since midnight, 1 January,
   * year zero, Greenwich Mean Time.
   */
  public int toDaysGMT() {
    return toDays(toStringGMT());
  }

  /**
   * Simple method to test the consistency of toDays() and toDate()
   * methods.
   *
   * @param silent If false, print status messages while running.
   * If true, don't print anything.
   *
   * @return Whether the method detected no problems.
   */
  public static boolean selfTest(boolean silent) {
    boolean consistent = true;
    SQLDate date = new SQLDate();
    if (!silent) {
      String dateStr = date.toString();
      String dateStrGMT = date.toStringGMT();
      System.err.println("Local: " + dateStr + " (MySQL day "
			 + date.toDays() + ")");
      System.err.println("GMT:   " + dateStrGMT + " (MySQL day "
			 + date.toDaysGMT() + ")");
      System.err.println("Checking consistency of toDays() and toDate()...");
    }
    // This covers every valid day number, so the check runs over more than 3.6 million
    // conversions.
    for (int i=1; i<=3652424; ++i) {
      String s = toDate(i);
      if (toDays(s) != i) {
	consistent = false;
	if (!silent) {
	  System.err.println("Mismatch: toDays(" + s + ") != " + i);
	}
      }
    }
    if (consistent && !silent) {
      System.err.println("toDays() and toDate() are consistent");
    }
    return(consistent);
  }
}
