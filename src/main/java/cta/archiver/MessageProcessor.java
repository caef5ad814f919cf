package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.util.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Definition of an abstract base class for customized MessageProcessor
 * classes.  Methods in this class dealing with generic SQL database
 * operations would be used by any MessageProcessor implementation,
 * independent of the message type or version being accommodated.
 */
public abstract class MessageProcessor
  implements MessageProcessorInterface, ArchiverDateTypes, EmeraldMessageFieldTypes {

  /** Version string for use in Emerald versioning tools */
  public static final String version_string = "$Id: MessageProcessor.java,v 1.1 2007/04/10 01:05:49 devuser Exp $";

  /** Archiver */
  protected Archiver archiver;

  /** Message ID */
  private long messageID;

  /** # of message fields */
  private int numFields;

  /** Factory for generating the archive date */
  private EmeraldMessageDateFactory messageDateFactory;

  /** Database connection */
  private Connection dbConn;

  /** Table manager */
  private TableManagerInterface tableManager;

  /** Name of General Time message field */
  private String genTimeFieldName;

  /** Name of Start Time message field */
  private String startTimeFieldName;

  /** Name of End Time message field */
  private String endTimeFieldName;

  /**
   * Return the name of the General Time message field.
   */
  protected abstract String genTimeFieldName();

  /**
   * Return the name of the Start Time message field.
   */
  protected abstract String startTimeFieldName();

  /**
   * Return the name of the End Time message field.
   */
  protected abstract String endTimeFieldName();

  /**
   * Return an array of SQL type parameters for a table.  Element i of the
   * array is the SQL type of INSERT statement parameter i+1.
   *
   * @param table A Table object for which a SQL type parameter array should
   * be returned.
   *
   * @return An int array containing SQL type parameters for the various
   * fields in a row of the specified table.
   */
  protected abstract int[] tableFieldTypes(Table table);

  /**
   * EmeraldMessageDateFactory interface.  Implementations of this interface
   * generate SQLDate objects from an EmeraldMessage.
   *
   * <p>Note: this nested interface is private -- applications that use
   * MessageProcessor need not be concerned about details of archive date
   * generation.  In particular, code outside of the MessageProcesssor class
   * does not need to be aware of the "archive date" discipline selected by
   * the user.
   */
  private interface EmeraldMessageDateFactory {
    /**
     * Generate a SQLDate object based on the contents of an EmeraldMessage.
     *
     * @param message An EmeraldMessage object.
     *
     * @return A SQLDate object.  The date will have been derived from the
     * EmeraldMessage parameter using the data-mappping discipline of this
     * object.
     */
    public SQLDate getMessageDate(EmeraldMessage message);
  }

  /**
   * EmeraldMessage implementation of EmeraldMessageDateFactory interface.
   * Generated SQLDate objects are initialized to the current system time.
   * All other parameters are ignored.  (See Javadoc comments on
   * EmeraldMessageDateFactory interface.)
   */
  private class EmeraldMessageDateProcessTime implements EmeraldMessageDateFactory {
    /**
     * The process-time discipline ignores the message entirely, so it never returns null and
     * process() never skips a message for lack of a date.
     */
    public SQLDate getMessageDate(EmeraldMessage message) {
      return new SQLDate();
    }
  }

  /**
   * EmeraldMessage implementation of EmeraldMessageDateFactory interface.
   * Generated SQLDate objects are initialized to the value of the General
   * Time field of the EmeraldMessage object.  The generated SQLDate object
   * will be null if:
   *
   * <ol>
   * <li>The value of the General Time field is null, or</li>
   * <li>The EmeraldMessage object does not have a General Time field, or</li>
   * <li>The EmeraldMessage object's General Time field is the wrong type</li>
   * </ol>
   */
  private class EmeraldMessageDateAlertGenTime implements EmeraldMessageDateFactory {
    public SQLDate getMessageDate(EmeraldMessage message) {
      // A missing or wrongly typed field yields null here, and getTimeField has already logged the
      // reason.
      EmeraldTimeStamp timeStamp
	= getTimeField(message, genTimeFieldName);
      // A null date makes process() skip the message, so the caller sees only a false return.
      if (timeStamp == null) {
	return null;
      }
      // getTime() is taken as milliseconds since the epoch, which matches the SQLDate(long)
      // constructor.
      return new SQLDate(timeStamp.getTime());
    }
  }

  /**
   * EmeraldMessage implementation of EmeraldMessageDateFactory interface.
   * Generated SQLDate objects are initialized to the value of the Start
   * Time field of the EmeraldMessage object.  The generated SQLDate object
   * will be null if:
   *
   * <ol>
   * <li>The value of the Start Time field is null, or</li>
   * <li>The EmeraldMessage object does not have a Start Time field, or</li>
   * <li>The EmeraldMessage object's Start Time field is the wrong type</li>
   * </ol>
   */
  private class EmeraldMessageDateAlertStartTime implements EmeraldMessageDateFactory {
    public SQLDate getMessageDate(EmeraldMessage message) {
      // A missing or wrongly typed Start Time field yields null, and getTimeField has already
      // logged it.
      EmeraldTimeStamp timeStamp
	= getTimeField(message, startTimeFieldName);
      if (timeStamp == null) {
	return null;
      }
      return new SQLDate(timeStamp.getTime());
    }

  }

  /**
   * EmeraldMessage implementation of EmeraldMessageDateFactory interface.
   * Generated SQLDate objects are initialized to the value of the End
   * Time field of the EmeraldMessage object.  The generated SQLDate object
   * will be null if:
   *
   * <ol>
   * <li>The value of the EndTime field is null, or</li>
   * <li>The EmeraldMessage object does not have an End Time field, or</li>
   * <li>The EmeraldMessage object's End Time field is the wrong ytpe</li>
   * </ol>
   */
  private class EmeraldMessageDateAlertEndTime implements EmeraldMessageDateFactory {
    public SQLDate getMessageDate(EmeraldMessage message) {
      // A missing or wrongly typed End Time field yields null, and getTimeField has already logged
      // it.
      EmeraldTimeStamp timeStamp
	= getTimeField(message, endTimeFieldName);
      if (timeStamp == null) {
	return null;
      }
      return new SQLDate(timeStamp.getTime());
    }
  }

  /**
   * Private method to extract a standard EmeraldMessage date field.
   *
   * @param message An EmeraldMessage object.
   *
   * @param fieldName The name of a message field from which a time should be
   * extracted.  For example, the name "Start Time", or "General Time", which
   * would contain an EmeraldTimeStamp object.
   *
   * @return An EmeraldTimeStamp object, or null if the field did not exist,
   * or was not of the correct type.
   *
   * <p>Note: this method is a convenience, and is private.  Applications that
   * use MessageProcessor need not be concerned about various message field
   * name details.
   */
  private static EmeraldTimeStamp getTimeField(EmeraldMessage message,
					       String fieldName) {
    // This is static, so the field name comes in as a parameter; the inner factories pass the
    // names cached by the constructor.
    EmeraldMessageField field
      = message.findField(fieldName);
    if (field == null) {
      Logger.LogError("No field '" + fieldName + "' found in message.  ");
      return null;
    }
    // The cast below relies on this check, so only a field of type 9 is treated as holding an
    // EmeraldTimeStamp.
    if (field.fType != eTypeTimeStamp) {
      Logger.LogError("Field type mismatch: expected "
		      + eTypeTimeStamp
		      + ", found " + field.fType + ".");
      return null;
    }
    return (EmeraldTimeStamp)field.value;
  }

  /**
   * Create a MessageProcessor instance.
   *
   * @param archiver An Archiver object to be associated with this
   * MessageProcessor.
   *
   * @param messageID The ID of a message class this MessageProcessor will be
   * able to handle.
   *
   * @param numFields The "standard" number of fields in a message of the
   * associated message class.  Messages with different numbers of fields
   * will be rejected/skipped.
   */
  protected MessageProcessor(Archiver archiver,
			     long messageID,
			     int numFields)
    throws ClassNotFoundException, SQLException {

    // These fields are set before anything else so that a later failure in this constructor still
    // leaves them consistent.
    this.archiver = archiver;
    this.messageID = messageID;
    this.numFields = numFields;

    // These abstract methods run while the base constructor is still executing. Subclass
    // implementations must therefore return values that do not depend on the subclass's own
    // instance fields, which are not yet initialized at this point.
    this.genTimeFieldName   = genTimeFieldName();
    this.startTimeFieldName = startTimeFieldName();
    this.endTimeFieldName   = endTimeFieldName();

    // The archive date discipline is fixed once per processor. Any other value aborts construction
    // before a database connection is opened.
    switch (archiver.archiveDateRef) {
    case ARCHIVE_DATE_ALERT_GEN:
      messageDateFactory = new EmeraldMessageDateAlertGenTime();
      break;
    case ARCHIVE_DATE_ALERT_START:
      messageDateFactory = new EmeraldMessageDateAlertStartTime();
      break;
    case ARCHIVE_DATE_PROCESS:
      messageDateFactory = new EmeraldMessageDateProcessTime();
      break;
    case ARCHIVE_DATE_ALERT_END:
      messageDateFactory = new EmeraldMessageDateAlertEndTime();
      break;
    default:
      throw new IllegalArgumentException("Illegal value for archiver.archiveDateRef: "
					 + archiver.archiveDateRef);
    }

    /* Initialize database connection: */
    Class.forName(archiver.dbDriver);
    Logger.LogInformative(archiver.dbDriver + " loaded");

    // A connection failure throws SQLException, so no processor is ever built without a
    // connection.
    dbConn = DriverManager.getConnection(archiver.dbURL,
					 archiver.dbUser,
					 archiver.dbPassword);
    Logger.LogInformative("Connected to " + archiver.dbURL
			  + " as user " + archiver.dbUser);

    // The table manager shares this connection, so reconnect() must build a new manager whenever
    // it replaces dbConn.
    tableManager = TableManagerFactory.generate(archiver.tmClassName, dbConn);
    if (tableManager == null) {
      dbConn.close();
      throw new IllegalArgumentException("tableManager is null");
    }
  }

  /**
   * Get message type handled by this object.
   * 
   * @return String- type name of the message.
   */
  public String  messageType() { return archiver.messageType;  }

  /**
   * Get message ID handled by this object.
   * 
   * @return Long Message ID,
   * 
   */
  public long    messageID()   { return messageID;   }

  /**
   * Get number of fields expected in the message.
   * 
   * @return int Number of fields.
   */
  public int     numFields()   { return numFields;   }

  /**
   * Convenience method: conversion of a byte array to a hex digit
   * string.  Only the low 8 bits of each element are used.
   * 
   * @param binary Array of bytes.
   * 
   * @return String A hexadecimal representaion of the byte array.
   */
  protected static String getHexString(short[] binary) {
    final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
			 '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    if (binary == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(2 * binary.length);
    for (int i=0; i<binary.length; i++) {
      // Each element contributes exactly two hex digits, so the output length is always twice the
      // array length. For example, 0xAB gives "ab", and 0x1AB also gives "ab" because bits above
      // the low 8 are dropped.
      int lower = binary[i] & 0x0f;
      int upper = (binary[i]>>4) & 0x0f;
      buf.append(hex[upper]);
      buf.append(hex[lower]);
    }
    return buf.toString();
  }

  /**
   * Convenience method: conversion of a short array to a comma-separated
   * string representation of its contents.
   * 
   * @param nums Array of shorts.
   * 
   * @return String List of integers matching the numbers in the array.
   */
  protected static String getShortListString(short[] nums) {
    if (nums == null) {
      return null;
    }
    // An empty array gives an empty string and a null array gives null, so callers can tell the
    // two cases apart. For example, {1,-2,3} gives "1,-2,3".
    String string = new String();
    for (int i=0; i<nums.length; i++) {
      if (i > 0)
	string += ",";
      string += nums[i];
    }
    return string;
  }

  /**
   * Convenience method: Convert a timestamp to a SQL string.  If the
   * archiver object has parameter useLocalTime set to false, the string
   * will be converted to GMT time.
   * 
   * @param eTS EmeraldTimeStamp object.
   * 
   * @return String SQLString equivalent of the timestamp object.
   */
  protected String eTStoSQLstring(EmeraldTimeStamp eTS) {
    // The string uses the same time-zone choice as the day suffix in process(), so stored times
    // and table days agree.
    SQLDate sqlDate = new SQLDate(eTS.getTime());
    return (archiver.useLocalTime
	    ? sqlDate.toString()
	    : sqlDate.toStringGMT());
  }

  /**
   * Check if a message field has the desired name.
   * 
   * @param field A message field.
   * 
   * @param name The desired name.
   * 
   * @return boolean True of the field name matches the name argument.
   */
  protected boolean matchFieldName(EmeraldMessageField field,
				   String name) {
    // The reference comparison is only a fast path; the equals() call below decides every other
    // case.
    if (field.name == name) {
      return true;
    }
    if (!field.name.equals(name)) {
      return false;
    }
    return true;
  }

  /**
   * Check and report if a message field has the desired name.
   * 
   * @param field A message field.
   * 
   * @param name The desired name.
   * 
   * @return boolean True of the field name matches the name argument.
   */
  protected boolean checkFieldName(EmeraldMessageField field,
				   String name) {
    if (!matchFieldName(field, name)) {
      Logger.LogError("Expected field '" + name
		      + "'; found '" + field.name + "'");
      return false;
    }
    return true;
  }

  /**
   * Check if a message field has the desired type.
   * 
   * @param field A message field.
   * 
   * @param type The desired type.
   * 
   * @return boolean True of the field type matches the type argument.
   */
  protected boolean matchFieldType(EmeraldMessageField field,
				   int type) {
    // This check is silent; checkFieldType is the variant that also logs a mismatch.
    if (field.fType != type) {
      return false;
    }
    return true;
  }

  /**
   * Check and report if a message field has the desired type.
   * 
   * @param field A message field.
   * 
   * @param type The desired type.
   * 
   * @return boolean True of the field type matches the type argument.
   */
  protected boolean checkFieldType(EmeraldMessageField field,
				   int type) {
    if (!matchFieldType(field, type)) {
      Logger.LogError("Expected field type " + type
		      + "; found " + field.fType);
      return false;
    }
    return true;
  }

  /**
   * Initialize all SQL parameters of a table's INSERT statement to the SQL
   * null value of the appropriate type.  (They can subsequently be filled
   * with actual data via information in an EmeraldMessage object.)
   */
  protected boolean initPSAllFields(Table table) {
    PreparedStatement ps = table.psInsert;
    // Element i of the type array is applied to parameter i+1, so its length must match the INSERT
    // statement's parameter count.
    int[] sqlFieldTypes = tableFieldTypes(table);

    try {
      // Every parameter starts as SQL NULL, so a storeMessage implementation only has to set the
      // fields a message actually carries.
      for (int i=0; i<sqlFieldTypes.length; i++) {
	ps.setNull(i+1, sqlFieldTypes[i]);
      }
    }
    catch (SQLException e) {
      Logger.LogError(e.toString());
      return false;
    }
    return true;
  }

  /**
   * Initialize specified SQL parameters for a table to the SQL null value.
   * (They can subsequently be filled with actual data from an EmeraldMessage
   * object.)
   *
   * @param table A Table object for which the SQL parameters should be
   * initialized.
   *
   * @param psParams An int array of SQL parameter indices.  Each element of
   * the array identifies a PreparedStatement parameter for use in the INSERT
   * statement.<p>
   *
   * For any elements of the <code>psParams</code> array that have a value of 0,
   * the corresponding SQL parameter will <b>not</b> be initialized.<p>
   *
   * For example, a value of 1 in the <code>psParams</code> array at index 0
   * means that SQL parameter #1 in the INSERT statement for the desired table
   * should be set to the "null" SQL value.<p>
   *
   * The appropriate SQL type for the null parameters is determined by calling
   * tableFieldTypes(Table).<p>
   */
  protected boolean initPSFields(Table table, int[] psParams) {
    PreparedStatement ps = table.psInsert;
    int[] sqlFieldTypes = tableFieldTypes(table);

    try {
      // A value of 0 or less in psParams is skipped. A positive value p uses type element p-1, so
      // p must not exceed the length of tableFieldTypes(table).
      for (int i=0; i<psParams.length; i++) {
	if (psParams[i] > 0) {
	// SetNull to sql NULL (so messages with less than numFields may still
	// use this processor)
	  ps.setNull(psParams[i], sqlFieldTypes[psParams[i] - 1]);
	}
      }
    }
    catch (SQLException e) {
      Logger.LogError(e.toString());
      return false;
    }
    return true;
  }

  /**
   * Set the value of a long integer parameter in a PreparedStatement.
   *
   * @param table A Table object whose PreparedStatement should be modified.
   *
   * @param index The parameter index.
   *
   * @param rowID A long integer row ID value.
   *
   * @return True if successful, false otherwise.
   */
  protected boolean setPSRowID(Table table, int index, long rowID) {
    PreparedStatement ps = table.psInsert;

    try {
      // This only binds the parameter; the statement is not executed here.
      ps.setLong(index, rowID);
    }
    catch (SQLException e) {
      Logger.LogError(e.toString());
      return false;
    }
    return true;
  }

  /**
   * Set the value of a 32-bit integer parameter in a PreparedStatement.  This
   * is most often useful for synthetic sub-message ID values.
   *
   * @param table A Table object whose PreparedStatement should be modified.
   *
   * @param index The parameter index.
   *
   * @param subID A 32-bit integer value.
   *
   * @return True if successful, false otherwise.
   */
  protected boolean setPSSubID(Table table, int index, int subID) {
    PreparedStatement ps = table.psInsert;

    try {
      ps.setInt(index, subID);
    }
    catch (SQLException e) {
      Logger.LogError(e.toString());
      return false;
    }
    return true;
  }

  /**
   * Validate a referenced EmeraldMessage object to ensure that its message ID
   * and number of fields conform to this MessageProcessor's expectations.
   * 
   * @param message An EmeraldMessage object.
   * 
   * @return True if the message is accepted, or false if it is not.  If
   * <i>message</i> is null, false will be returned.
   */
  private boolean validate(EmeraldMessage message) {
    if (message == null) {
      Logger.LogError("validate: null message");
      return false;
    }
    // A messageID mismatch is logged as informative rather than as an error, because a processor
    // only handles one message class.
    if (message.messageID != messageID()) {
      Logger.LogInformative("validate: expected messageID 0x"
			    + Long.toHexString(messageID())
			    + "; found 0x"
			    + Long.toHexString(message.messageID));
      return false;
    }
    // The field count must match exactly, so messages with more or fewer fields than numFields are
    // skipped.
    if (message.numFields() != numFields()) {
      Logger.LogInformative("validate: expected " + numFields()
			    + " fields; found " + message.numFields());
      return false;
    }
    return true;
  }

  /**
   * <p>Prepare for generic processing of a message.  The
   * <code>process(EmeraldMessage, byte[])</code> method calls the
   * <code>validate(EmeraldMessage)</code> method to check message validity,
   * then does a few additional subclass-independent things such as create the
   * necessary tables (if they don't already exist), then calls the
   * <code>storeMessage()</code> method to do the application and
   * message-specific work of filling in field values and storing the processed
   * message.</p>
   * 
   * @param message Emerald message to be processed
   * @param blob Binary information from message
   * 
   * @return boolean Success of process
   * 
   * @exception SQLException Thrown if unable to create table used for storing
   * the message.
   * 
   * @see #validate(EmeraldMessage)
   */
  public boolean process(EmeraldMessage message, byte[] blob)
    throws SQLException {
    if (!validate(message)) {
      Logger.LogInformative("Message skipped");
      return false;
    }

    // The date choice was fixed in the constructor; a null date here means the selected time field
    // was absent or wrongly typed.
    SQLDate messageDate = messageDateFactory.getMessageDate(message);
    if (messageDate == null) {
      Logger.LogError("No archive date reference.  Message skipped.");
      return false;
    }
    // The day number becomes the table suffix, so each calendar day gets its own set of tables.
    // For example, a message dated 2000-01-01 gives the suffix "730485". Local time and GMT can
    // put a message near midnight into different days.
    int days
      = (archiver.useLocalTime
	 ? messageDate.toDays()
	 : messageDate.toDaysGMT());
    String suffix = String.valueOf(days);

    // A null result means at least one table could not be created or prepared, and the message is
    // not stored.
    Table[] tables = tableManager.prepareTables(suffix);
    if (tables == null) {
      // no valid tables
      return false;
    }

    return storeMessage(message, blob, tables);
  }

  /**
   * Attempt to reestablish a database connection.  The existing connection, if
   * any, will be closed.  If a connection cannot be established with the
   * database, an error message will be displayed, and the retry strategy
   * defined by the parameters will be followed.
   *
   * @param retryLimit The maximum number of retries.  A value of 0 means, "do
   * not try to reconnect."
   *
   * @param retryInterval The interval between successive retries, in seconds.
   *
   * @return True if reconnection was successful, false otherwise.
   */
  public boolean reconnect(int retryLimit, int retryInterval) {
    // The old manager is discarded at once, because its tables and prepared statements belong to
    // the connection being replaced.
    tableManager = null;
    String dbURL      = archiver.dbURL;
    String dbUser     = archiver.dbUser;
    String dbPassword = archiver.dbPassword;

    // Each pass decrements the limit first, so retryLimit 3 allows three attempts and 0 or less
    // allows none.
    while (retryLimit-- > 0) {
      try {
	Logger.LogSignificant("Attempting to reconnect to DB.");
	if (dbConn != null) {
	  if (!dbConn.isClosed()) {
	    dbConn.close();
	  }
	  dbConn = null;
	}

	dbConn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
	Logger.LogSignificant("Reconnected to " + dbURL
			      + " as user " + dbUser);
	// Break out of retry loop:
	break;
      }
      catch (Exception e) {
	Logger.LogError(e.toString());
	Logger.LogError("Reconnection attempt failed.");
	// Clearing dbConn on failure means a null dbConn after the loop always marks an unsuccessful
	// reconnect.
	dbConn = null;
      }
      // There is no sleep after the final attempt, so a failed run waits (retryLimit - 1) *
      // retryInterval seconds in total.
      if (retryLimit > 0) {
	Logger.LogSignificant("Will retry in " + retryInterval + " seconds.");
	// sleep
	try {
	  Thread.sleep(retryInterval * 1000);
	}
	catch (InterruptedException e) {
	  Logger.LogSignificant("Sleep interrupted: " + e.toString());
	}
      }
    }
    // The loop leaves retryLimit below 0 when no attempt succeeded, and so also for a limit of 0
    // or less, which makes no attempt and leaves the old connection as it was.
    if (dbConn == null || retryLimit < 0) {
      Logger.LogError("Retry limit exceeded; cannot reconnect to DB.");
      return false;
    }

    // A fresh manager starts with an empty table cache, so the day tables and their statements are
    // prepared again on this connection.
    tableManager = TableManagerFactory.generate(archiver.tmClassName, dbConn);
    if (tableManager == null) {
      Logger.LogError("could not generate a new TableManager");
      return false;
    }

    return true;
  }

  /**
   * Shut down the MessageProcessor.  The database connection will be closed.
   */
  public void close() {
    // The compressor's statistics are reported before the connection is closed, and this happens
    // even when there is no connection.
    if (archiver.blobCompressor != null) {
      archiver.blobCompressor.reportStats(4);
    }

    if (dbConn != null) {
      try {
	dbConn.close();
	Logger.LogInformative("Database session closed.");
      }
      catch (Exception e) {
	Logger.LogError(e.toString());
      }
    }
  }
}
