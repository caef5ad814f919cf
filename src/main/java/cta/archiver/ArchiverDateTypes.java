/*
 * Pairs each archive date keyword with an integer code from 1 to 4; Archiver matches its
 * configured keyword against these, ignoring case, to pick the code.
 */
package cta.archiver;

public interface ArchiverDateTypes {

  // CTA specific types

  public static final String       ARCHIVE_DATE_ALERT_GEN_KW = "alert_gen_time";
  public static final int          ARCHIVE_DATE_ALERT_GEN = 1;
  public static final String       ARCHIVE_DATE_ALERT_START_KW = "alert_start_time";
  public static final int          ARCHIVE_DATE_ALERT_START = 2;
  public static final String       ARCHIVE_DATE_PROCESS_KW = "process_time";
  public static final int          ARCHIVE_DATE_PROCESS = 3;
  public static final String       ARCHIVE_DATE_ALERT_END_KW = "alert_end_time";
  public static final int          ARCHIVE_DATE_ALERT_END = 4;

}
