package cta.anonymizer.values;

import com.horstmann.format.Format;
import com.sri.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DateTimeValue extends LongValue
{
  public static final String version_string =
    "$Id: DateTimeValue.java,v 1.15 2007/03/02 01:06:28 jdoe Exp $";
  
  /** The calendar data used to convert the day-of-month values into to datetimes.
   */
  private static Calendar _Calendar = Calendar.getInstance();
  /**
   * Milliseconds of the last accepted timestamp; a smaller parse result is taken to mean the year
   * rolled over.
   */
  private static long _lastDate = 0;
  
  /** Constant string for dash character
   */
  private static final String _STR_DASH_ = "-";
  /** Constant string for period
   */
  private static final String _STR_PERIOD_ = ".";
  
  /** Format most recently used in parsing datetme strings
   */
  private static DateFormat _dateFormatLast = null;
  
  /**
   * The formats to use in parsing datetime strings,
   * the first one that succeeds is used
   */
  private static DateFormat _DateFormats[] =
    {
      new SimpleDateFormat("yyyyMM/dd-HH:mm:ss.SSS"),
      new SimpleDateFormat("yyyyMMM dd-HH:mm:ss")
    };
  
  /** Flag indicating whether SnortDates (e.g., "Aug 20") are being used
   */
  private static boolean _fAreSnortDates = true;
  
  /** Set the formats used to parse strings into datetimes
   * <p>
   * Default is to process as Snort dates (e.g., "Aug 20")
   */
  public static int SetDateFormats(String dateOptions[])
  {
    // Formats that fail to compile are skipped and counted; the return value is minus the number
    // rejected.
    Vector dateList = new Vector();
    int retVal = 0;
    
    for (int i = 0; i < dateOptions.length; i++)
    {
      try
      {
        SimpleDateFormat sDateFmt = new SimpleDateFormat(dateOptions[i]);
        dateList.add(sDateFmt);
      }
      catch (Exception e)
      {
        retVal--;
      }
    }
    // If no pattern is valid, the old formats and the year prefix stay in effect.
    if (dateList.size() > 0)
    {
      _DateFormats= (DateFormat[]) dateList.toArray(new DateFormat[0]);
      _dateFormatLast = null;
      // Custom patterns are expected to carry their own year, so no current year is prepended.
      _fAreSnortDates = false;
    }
    return retVal;
  }
  
  
  protected DateTimeValue()
  {
    // No need to initialize
  }

  //
  // Constructor
  //
  public DateTimeValue(long value)
  {
    super(value);
  }
  
  public DateTimeValue(Date aDate)
  {
    super(aDate.getTime());
  }
  
  public DateTimeValue(String dateStr, String timeStr)
  {
    this(dateStr + _STR_DASH_ + timeStr);
  }
  
  public DateTimeValue(String dateStr)
  {
    // Remove digits beyond thousandths of second
    dateStr = _trimMilliseconds(dateStr);
    
    // Parse the date values
    Exception lastExcept = null;
    
    // A second pass runs only when the date went backwards; it refreshes the calendar so the
    // prefixed year can advance.
    for (int i = 0; i < 2; i++)
    {
      String dateTimeStr;
      
      if (_fAreSnortDates)
      {
        // Synthesize a year value to go with Snort dates
        dateTimeStr = _Calendar.get(Calendar.YEAR) + dateStr;
      }
      else
        dateTimeStr = dateStr;
      
      // Attempt to decode the timestamp using the current calendar value
      lastExcept = _decodeTimestamp(dateTimeStr);
      
      // Handle success and failure cases
      
      if (lastExcept == null)
      {
        // A zero result is a failed parse, and is not recorded as the last date.
        if (this.value <= 0)
          break;
        
        if (this.value >= _lastDate)
        {
          // Date has increased or remained the same,
          // and so the same calendar can be re-used
          _lastDate = value;
          break;
        }
        // Otherwise, if the date has decreased
        // the year value has advanced and so
        // must construct a new calendar
        _Calendar = Calendar.getInstance();
      }
    }
    
    // Parse failures are logged, not thrown; the value is then 0, the epoch.
    if (lastExcept != null)
      Logger.LogError(lastExcept);
  }
  
  private String _trimMilliseconds(String aString)
  {
    // The fraction of a second follows the last colon, so periods in the date part are kept.
    int colonIndex = aString.lastIndexOf(':');
    int dotIndex = (colonIndex == -1) ? -1 : aString.indexOf(_STR_PERIOD_, colonIndex);
    
    if (dotIndex != -1)
    {
      // Keeps the dot and three digits: "12:00:01.123456" becomes "12:00:01.123".
      int mSecEnd = dotIndex + 4;
      int timeLen = aString.length();
      
      if (mSecEnd > timeLen)
        mSecEnd = timeLen;
      
      aString = aString.substring(0, mSecEnd);
    }
    return aString;
  }
  
  
  
  private Exception _decodeTimestamp(String dateTimeStr)
  {
    // Construct a date object using the timestamp string
    Date date = null;
    
    // These are the errors encountered parsing using the dates
    Exception lastExcept = null;
    
    // SimpleDateFormat is not thread-safe, so parsing and the cached last format are guarded by
    // the format array.
    synchronized (_DateFormats)
    {
      // Try the date format that worked the last time
      if (_dateFormatLast != null)
      {
        try
        {
          date = _dateFormatLast.parse(dateTimeStr);
        }
        catch (ParseException pEx)
        {
          lastExcept = pEx;
        }
      }
    
      if (date == null)
      {
        // Try all the formats
        for (int i = 0; i < _DateFormats.length; i++)
        {
          DateFormat dateFormat = _DateFormats[i];
          
          // The cached format already failed above, so it is not tried twice.
          if (dateFormat == _dateFormatLast)
            continue;
          
          // Parse the timestamp, saving the result for use next time
          dateFormat.setLenient(false);
          
          try
          {
            date = dateFormat.parse(dateTimeStr);
            _dateFormatLast = dateFormat;
            break;
          }
          catch (ParseException pEx)
          {
            lastExcept = pEx;
          }
        }
      }
      if (date != null)
      {
        value = date.getTime();
        lastExcept = null;
      }
      else
        value = 0;
    }
    return lastExcept;
  }
  
  //
  // Methods
  //
  public  Object asObject()
  {
    return new Date(this.value);
  }
  
  public String toString()
  {
    return this.asObject().toString();
  }
  
  public String unixTimeString()
  {
    // Seconds and a zero-padded millisecond part: 1500 prints "1.500". Negative values give a
    // wrong fraction.
    return 
      (this.value / 1000) + _STR_PERIOD_ + 
      new Format("%03d").format((this.value % 1000));
  }
}
