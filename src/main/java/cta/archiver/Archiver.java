/*
 * Configures an MPS module that hands each EMERALD message and its BLOB to a message processor
 * class chosen by name, with settings for a database, archive dates and BLOB compression. The
 * constructor runs the init node processing, logs the settings, maps the archive date keyword to
 * an integer code, builds the BlobCompressor and finally loads the processor, skipping each step
 * once status has gone bad. process(Hashtable) pulls the message and BLOB out by their configured
 * keys and calls the processor, counting consecutive failures and reconnecting after a lost DB
 * link. A finish signal closes the processor.
 */
package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.mps.MPSModule;
import com.sri.mps.MPSModuleTerminationException;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Each setting comes as an XML tag name, a help text and, for optional settings, a default;
 * optional fields below start at those defaults and required ones start null.
 */
public class Archiver extends MPSModule implements ArchiverDateTypes {

  // CTA specific XML tags

  public static final String       messageType_XMLTag = "Message_Type";
  public static final String      messageType_text =
                                 "Short name of message type to be processed.  Required.";
  public static final String      mpClassName_XMLTag = "Message_Class";
  public static final String     mpClassName_text =
                                     "Name of message processor class corresponding to Message_Type.  Required.";
  public static final String      tmClassName_XMLTag = "Table_Class";
  public static final String     tmClassName_text =
                            "Name of table manager class corresponding to Message_Type.  Required.";
  private static final int        DB_RETRY_LIMIT_DEFAULT = 5;
  private static final int        DB_RETRY_INTERVAL_DEFAULT = 10;

  // Generic XML tags

  public static final String       dbDriver_XMLTag = "DB_driver";
  public static final String       dbDriver_text =
                              "Class name of JDBC 3.0 compatible driver for alert database.  Required";
  public static final String       dbURL_XMLTag = "DB_URL";
  public static final String       dbURL_text =
                                 "URL of database instance where alerts will be archived.  Required";
  public static final String       dbUser_XMLTag = "DB_user";
  public static final String       dbUser_text = 
                                                  "Username for database access.  Required";
  public static final String       dbPassword_XMLTag = "DB_password";
  public static final String       dbPassword_text = 
                                                  "Password for database access.  Required";
  public static final String       dbRetryLimit_XMLTag = "DB_retry_limit";
  public static final int          dbRetryLimit_default = DB_RETRY_LIMIT_DEFAULT;
  /**
   * The help text appends the default, so it ends with "Optional, default: 5".
   */
  public static final String       dbRetryLimit_text =
                                                          "Limit on number of consecutive attempts to reestablish lost DB connection.  Optional, default: " +
                                     DB_RETRY_LIMIT_DEFAULT;
  public static final String       dbRetryInterval_XMLTag = "DB_retry_interval";
  public static final int          dbRetryInterval_default = DB_RETRY_INTERVAL_DEFAULT;
  public static final String       dbRetryInterval_text =
                                                          "Number of seconds between attempts to reestablish lost DB connection.  Optional, default: " +
                                     DB_RETRY_INTERVAL_DEFAULT;
  public static final String       archiveDateKW_XMLTag = "Archive_Date";
  public static final String       archiveDateKW_default = ARCHIVE_DATE_PROCESS_KW;
  /**
   * Lists the four keywords from ArchiverDateTypes and ends with the default, "process_time".
   */
  public static final String       archiveDateKW_text =
                                 "Date reference for alert archiving.  One of: " +
                                     ARCHIVE_DATE_ALERT_GEN_KW + " " +
                                     ARCHIVE_DATE_ALERT_START_KW + " " +
                                     ARCHIVE_DATE_PROCESS_KW + " " +
                                     ARCHIVE_DATE_ALERT_END_KW + ".  Optional, default: " +
                                     archiveDateKW_default;
  public static final String       useLocalTime_XMLTag = "Use_Local_Time";
  public static final boolean      useLocalTime_default = false;
  public static final String       useLocalTime_text =
                                 "Use local time zone for date/time references.  Optional, default: " + 
                                     useLocalTime_default;
  public static final String       message_key_XMLTag = "MessageKey";
  public static final String       message_key_default = "message";
  public static final String       message_key_text =  
                                    "The key name for the EMERALD message.  Optional, default: " +
                                        message_key_default;
  public static final String       blob_key_XMLTag = "BlobKey";
  public static final String       blob_key_default = "blob";
  public static final String       blob_key_text =
                                     "The key name for the EMERALD blob.  Optional, default: " +
                                         blob_key_default;
  public static final String       blobCompress_XMLTag =
                                     "blob_compress";
  public static final String       blobCompress_default =
                                     BlobCompressor.BLOB_COMPRESS_NONE_KW;
  /**
   * Built from BlobCompressor's method list, so it names none, zlib and gzip.
   */
  public static final String       blobCompress_text =
                                     "The compression type to apply to BLOBs (" +
                                         BlobCompressor.BLOB_COMPRESS_METHODS + ").  Optional, default: " +
                                         blobCompress_default;
  public static final String       blobCompressThreshold_XMLTag =
                                     "blob_compress_threshold";
  public static final int          blobCompressThreshold_default =
                                     512;
  public static final String       blobCompressThreshold_text =
                                     "Minimum BLOB size (in bytes) to which compression in applied.  Optional, default: " +
                                         blobCompressThreshold_default;

  /**
   * Local half of isGood(); once cleared it is never set back, so a failed constructor step skips
   * all later steps and abort leaves the module reporting bad.
   */
  private boolean statusGood = true;

  public String     messageType = null;
  public String     mpClassName = null;
  public String     tmClassName = null;

  public String        dbDriver = null;
  public String           dbURL = null;
  public String          dbUser = null;
  public String      dbPassword = null;
  public int          dbRetryLimit = DB_RETRY_LIMIT_DEFAULT;
  public int          dbRetryInterval = DB_RETRY_INTERVAL_DEFAULT;
  
  public String       archiveDateKW = ARCHIVE_DATE_PROCESS_KW;
  /**
   * Integer code from ArchiverDateTypes picked by the constructor from archiveDateKW; it stays 0
   * if the keyword is unrecognized or an earlier step failed.
   */
  protected int       archiveDateRef;

  public boolean      useLocalTime = useLocalTime_default;

  public String       message_key =  message_key_default;
  public String       blob_key = blob_key_default;

  public String       blobCompress =
                        blobCompress_default;
  public int          blobCompressThreshold =
                        blobCompressThreshold_default;
  /**
   * Created in the constructor from blobCompress and blobCompressThreshold; stays null if that
   * step is skipped or throws.
   */
  public BlobCompressor blobCompressor = null;

  /**
   * Built reflectively in the constructor; null here means construction failed, which
   * process(Hashtable) treats as fatal.
   */
  private MessageProcessorInterface    messageProcessor = null;

  protected Archiver() {
   super();
  }

  public Archiver(Node initNode) {
    this();

    processInitNode(initNode);
    
    // Settings are logged only while status is still good, and the password is left out of the
    // log.
    if (isGood()) {
      Logger.LogInformative(messageType_XMLTag + ": " + messageType);
      Logger.LogInformative(mpClassName_XMLTag + ": " + mpClassName);
      Logger.LogInformative(tmClassName_XMLTag + ": " + tmClassName);
      Logger.LogInformative(dbDriver_XMLTag + ": " + dbDriver);
      Logger.LogInformative(dbURL_XMLTag + ": " + dbURL);
      Logger.LogInformative(dbUser_XMLTag + ": " + dbUser);
      Logger.LogInformative(dbRetryLimit_XMLTag + ": " + dbRetryLimit);
      Logger.LogInformative(dbRetryInterval_XMLTag + ": " + dbRetryInterval);
      Logger.LogInformative(archiveDateKW_XMLTag + ": " + archiveDateKW);
      Logger.LogInformative(useLocalTime_XMLTag + ": " + useLocalTime);
      Logger.LogInformative(message_key_XMLTag + ": " + message_key);
      Logger.LogInformative(blob_key_XMLTag + ": " + blob_key);
      Logger.LogInformative(blobCompress_XMLTag + ": " + blobCompress);
      Logger.LogInformative(blobCompressThreshold_XMLTag + ": " +
                     blobCompressThreshold);

      // Matching ignores case, so "Alert_Start_Time" selects ARCHIVE_DATE_ALERT_START (2);
      // anything outside the four keywords logs an error and marks the module bad.
      if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_GEN_KW)) {
        archiveDateRef = ARCHIVE_DATE_ALERT_GEN;
      } else {
        if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_START_KW)) {
          archiveDateRef = ARCHIVE_DATE_ALERT_START;
        } else {
          if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_PROCESS_KW)) {
            archiveDateRef = ARCHIVE_DATE_PROCESS;
          } else {
            if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_END_KW)) {
              archiveDateRef = ARCHIVE_DATE_ALERT_END;
            } else {
              Logger.LogError("Unrecognized value for XML tag " +
                       archiveDateKW_XMLTag +
                       ": " + archiveDateKW);
              setStatusBad();
            }
          }
        }
      }
    }

    // An unknown compression keyword makes the BlobCompressor constructor throw, which lands in
    // this catch and marks the module bad.
    if (isGood()) {
      try {
        blobCompressor = 
          new BlobCompressor(blobCompress,
                             blobCompressThreshold);
      } catch (Exception e) {
        Logger.LogError(e.toString());
        Logger.LogError("BLOB compressor initialization failed.");
        setStatusBad();
      }
    }

    if (isGood()) {
      try {
        // The processor class is loaded by name through this class's loader and must have a public
        // constructor taking an Archiver. This step runs last, so archiveDateRef and
        // blobCompressor are already set when this archiver is passed in. Any failure, such as
        // class not found, no such constructor or a failed cast to MessageProcessorInterface, is
        // caught and marks the module bad.
        Class mpClass = Archiver.class.getClassLoader().loadClass(mpClassName);
        Logger.LogInformative("Loaded message processor class " +
                       mpClass.getName() +
                       " for message type " + messageType);
        Class[]              paramTypes = new Class[] { Archiver.class };
        Constructor            mpCon = mpClass.getConstructor(paramTypes);
        Object[]              params = new Object[] {this};
        messageProcessor = 
          (MessageProcessorInterface) mpCon.newInstance(params);
      } catch (Exception e) {
        Logger.LogError(e.toString());
        Logger.LogError("Message processor initialization failed.");
        setStatusBad();
      }
    }
  }

  private void setStatusBad() {
    statusGood = false;
  }

  private boolean isStatusGood() {
    return(statusGood);
  }

  /**
   * Synchronized like both process methods; healthy only when the MPSModule base and the local
   * flag both report good.
   */
  public synchronized boolean isGood() {
    return super.isGood() && isStatusGood();
  }

  //
  // SQLState "08S01": communications link failure ("08000" from the MariaDB driver)
  //
  public boolean isLostConnection(String sqlState) {
    if ("08S01".equals(sqlState) || "08000".equals(sqlState)) {
      return true;
    }
    // Otherwise
    return false;
  }
  
  /**
   * Common end for unrecoverable errors: marks status bad, closes the processor, then throws so
   * the caller of process(Hashtable) sees termination. It is only reached from process(Hashtable)
   * after that method's null check on messageProcessor.
   */
  private void abort(Exception e) {
    setStatusBad();
    messageProcessor.close();
    throw new MPSModuleTerminationException("Unrecoverable error in " +
                                            my_class_name + " module " +
                                            MPSModule_name + ".  Giving up.", e);
  }

  public static final int DEFAULT_DB_ERR_LIMIT = 10;
  private int dbErrLimit = DEFAULT_DB_ERR_LIMIT;

  /**
   * Counts failures since the last success, not failures overall.
   */
  private int dbErrCount = 0;

  /**
   * Because the test is strictly greater than, counts 1 through 10 pass with the default limit and
   * the eleventh consecutive failure calls abort, which throws out of process(Hashtable).
   */
  private void incrErrCount() {
    dbErrCount += 1;
    if (dbErrCount > dbErrLimit ) {
      abort(new RuntimeException("DB error limit exceeded"));
    }
  }
  
  /**
   * Called after every successful processor call, so only an unbroken run of failures reaches the
   * limit.
   */
  private void resetErrCount() {
    dbErrCount = 0;
  }
  
  //
  // Passes the message and its BLOB to the message processor, retrying
  // after a lost DB connection has been reestablished.
  //
  public synchronized Object process(Hashtable hashTable) throws MPSModuleTerminationException {
    EmeraldMessage message;
    byte[] blob;

    // Bad input is logged and skipped without counting as an error: a null table returns null,
    // while a missing message or BLOB returns the table unchanged.
    if (hashTable == null) {
      Logger.LogError("Received null Hashtable.  Cannot process.");
      return null;
    }

    message = (EmeraldMessage) hashTable.get(message_key);
    if (message == null) {
      Logger.LogError("Key '" + message_key +
                  "' not found in Hashtable.  Cannot process.");
      return hashTable;
    }

    blob = (byte []) hashTable.get(blob_key);
    if (blob == null) {
      Logger.LogError("Key '" + blob_key +
                  "' not found in Hashtable.  Cannot process.");
      return hashTable;
    }

    // A missing processor ends the module at once, before any retry or error counting.
    if (messageProcessor == null) {
      Logger.LogError("Fatal error: no message processor.  Module terminating.");
      throw new MPSModuleTerminationException("messageProcessor null");
    }
    boolean retry;
    // Loops only when a lost connection was reestablished; every other outcome runs the call once.
    // Each lost-connection pass also counts as an error, so a link that keeps reconnecting and
    // failing aborts on the eleventh consecutive pass.
    do {
      retry = false;
      try {
        // A false return counts as a failure but is not retried.
        if ( messageProcessor.process(message, blob) ) {
          resetErrCount();
        } else {
          Logger.LogError("messageProcessor.process() failed.");
          incrErrCount();
        }
      } catch (SQLException sqlE) {
        Logger.LogError("SQL exception in messageProcessor.process(): " +
                 sqlE.toString());
        incrErrCount();
        String sqlState = sqlE.getSQLState();
        if (isLostConnection(sqlState)) {
          Logger.LogError("DB connection lost.");
          // Attempt to reconnect
          if (messageProcessor.reconnect(dbRetryLimit, dbRetryInterval)) {
            retry = true;
          } else {
            // A failed reconnect ends the module through abort, which closes the processor and
            // throws.
            abort(new RuntimeException("Fatal DB error"));
          }
        }
      } catch (MPSModuleTerminationException mte) {
        throw mte;
      } catch (Exception e) {
        Logger.LogError("Exception in messageProcessor.process(): " +
                 e.toString());
        incrErrCount();
      }
    } while (retry);
    // The table is returned after both success and counted failure, so the caller gets it back
    // either way.
    return hashTable;
  }

  /**
   * Closes the processor when input finishes and returns the signal unchanged; being synchronized,
   * it cannot run in the middle of a process(Hashtable) call.
   */
  public synchronized Object process(MPSSignal_Finished signal) {
    Logger.LogInformative("Received MPSSignal_Finished.  Cleaning up.");
    if (messageProcessor != null) {
      messageProcessor.close();
    }
    return signal;
  }
}
