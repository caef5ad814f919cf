package cta.archiver;

import com.sri.util.Logger;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Definition of an abstract base class for customized TableManager classes.
 * This base class implements methods that help a TableManager configure and
 * handle Table objects representing database tables composed of archived
 * Emerald messages.  A TableManager must implement methods that specifically
 * define the said tables for a subclass of the TableManager.
 */
public abstract class TableManager implements TableManagerInterface {

  /**
   * 27 random bits plus 36 counter bits leave bit 63 clear, so initial row IDs are never negative.
   */
  private static final int TM_ID_BITS = 27;
  private static final int COUNTER_BITS = 64 - TM_ID_BITS - 1;

  /**
   * An array of bit masks, used to retain various numbers of low-order bits
   * from a byte.
   */
  private static final long[] BIT_MASKS = {
    0xff, 0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f
  };

  /**
   * <p>The beginning of every "CREATE TABLE" statement.  It is followed by
   * the table name and the text returned by {@link #tableDefn(int)}.</p>
   */
  private static final String CREATE_TABLE_PREAMBLE
	  = "CREATE TABLE IF NOT EXISTS";

  /**
   * <p>The beginning of every "INSERT INTO" statement.  It is followed by
   * the table name and the text returned by {@link #tableInsert(int)}.</p>
   */
  private static final String INSERT_PREAMBLE = "INSERT INTO";

  /**
   * <p>The beginning of every "UPDATE" statement.  It is followed by
   * the table name and the text returned by {@link #tableUpdate(int)}.</p>
   */
  private static final String UPDATE_PREAMBLE = "UPDATE";

  /**
   * The connection to the database.
   */
  private Connection dbConn;

  /**
   * Hashtable containing the Table objects used with database tables, keyed
   * by table name.
   * 
   * @see TableManager#prepareTables(String)
   */
  private Hashtable dbTables;

  /** The cryptographically-strong pseudorandom number generator. */
  private SecureRandom PRNG;

  /**
   * Constructor for subclasses of TableManager.
   * 
   * @param dbConn The Connection object that should be used to operate on the
   * database.
   * 
   * @param tablesHtBase A multiplier applied to <code>numTables()</code> to
   * size the dbTables hashtable.
   */
  public TableManager(Connection dbConn, int tablesHtBase) {
    this.dbConn   = dbConn;
    // numTables() is an abstract method called during construction, so implementations must not
    // depend on the subclass's own fields.
    this.dbTables
      = new Hashtable(tablesHtBase * numTables());
    this.PRNG = new SecureRandom();
  }

  /**
   * Construct a table name from a base table name and a suffix, joined by
   * an underscore.
   */
  public String getTableName(String prefix, String suffix) {
    return prefix + "_" + suffix;
  }

  /**
   * Generate an initial row ID value for use with a newly-created table.
   *
   * @return A random TM_ID_BITS-bit value shifted left by COUNTER_BITS, so
   * that the low-order counter bits are zero.
   */
  private long genInitialRowID() {
    /* Make a TM_ID_BITS-bit random number: */
    long result = 0;
    // 27 bits need 4 bytes. The mask BIT_MASKS[27 % 8], which is 0x07, keeps 3 bits of the first
    // byte, and the 24 bits from the other 3 bytes bring the total to 27.
    int nBytes = (TM_ID_BITS + 7) / 8;

    byte[] bytes = new byte[nBytes];
    PRNG.nextBytes(bytes);
    result |= (bytes[0] & BIT_MASKS[TM_ID_BITS % 8]);
    for (int i=1; i<nBytes; ++i) {
      result <<= 8;
      result |= bytes[i] & 0xff;
    }
    // The random value lands in bits 36 to 62, so each table's IDs start in a different random
    // range with the low 36 counter bits at zero.
    result <<= COUNTER_BITS;
    return result;
  }

  /**
   * Create a table (private method.)
   *
   * @param tableName The name of the table.  The name should be composed by
   * using the TableManager.getTableName() method with an appropriate specific
   * table type.
   *
   * @param iTable The "table number" of the desired table.
   *
   * @return True if the table was created successfully.  Database errors are
   * thrown as SQLException.
   */
  private boolean createTable(String tableName, int iTable)
    throws SQLException {
    boolean result = false;

    // Because of IF NOT EXISTS, an existing table is accepted silently, and this method then
    // reports success just as if it had created it.
    String cmd = (CREATE_TABLE_PREAMBLE
		  + " " + tableName
		  + " " + tableDefn(iTable));
    Statement stmt = null;

    stmt = dbConn.createStatement();
    try {
      stmt.executeUpdate(cmd);
      result = true;
      Logger.LogSignificant("Table " + tableName + " has been created.");
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          Logger.LogError(e.toString());
          Logger.LogError("Statement close() failed (ignored).");
        }
      }
    }
    return result;
  }

  /**
   * Prepare a table that may be written to.
   *
   * @param iTable The "table number" of the desired table.
   *
   * @param suffix An arbitrary suffix for distinguishing between tables of a
   * given type subject to a daily-table policy.
   *
   * @return A Table object for the table.  The table will be created in the
   * database, if necessary.  If the table cannot be accessed, the table's
   * errCount is incremented.
   */
  private Table prepareTable(int iTable, String suffix)
    throws SQLException {
    String tableName = getTableName(tableName(iTable), suffix);
    // Tables are cached by their full name including the suffix, so each new day adds entries to
    // the cache and old entries are never removed.
    Table table = (Table)dbTables.get(tableName);
    if (table == null) {
      Logger.LogInformative("Table " + tableName + " not found.  "
			    + "Will create.");
      // The random initial row ID is chosen only once per cached name; after reconnect() a new
      // manager picks a new range for the same table.
      table = new Table(tableName, iTable, genInitialRowID());
      dbTables.put(tableName, table);
    }
    else {
      Logger.LogTrivial("Table " + tableName + " found.");
    }

    /* Create the table and prepare its statements if not done yet; failures
     * are recorded in the table's errCount.
     */

    if (table.exists == false) {
      // A SQLException from creation propagates out of prepareTables, while a false result is
      // counted in errCount below.
      table.exists = createTable(tableName, iTable);
    }
    if (table.exists) {
      try {
	String tableInsert = tableInsert(iTable);
	String tableUpdate = tableUpdate(iTable);

	// Statements are prepared only once and then reused; a null definition string means that table
	// has no such statement.
	if (table.psInsert == null && tableInsert != null) {
	  /* Generate the INSERT statement: */
	  String cmd = (INSERT_PREAMBLE
			+ " " + tableName
			+ " " + tableInsert);
	  table.psInsert = dbConn.prepareStatement(cmd);
	  // A successful prepare resets the error count, so a table recovers after an earlier failure.
	  table.errCount = 0;
	  Logger.LogSignificant("Prepared INSERT statement for table "
				+ tableName);
	}

	if (table.psUpdate == null && tableUpdate != null) {
	  /* Generate the UPDATE statement: */
	  String cmd = (UPDATE_PREAMBLE
			+ " " + tableName
			+ " " + tableUpdate);
	  table.psUpdate = dbConn.prepareStatement(cmd);
	  table.errCount = 0;
	  Logger.LogSignificant("Prepared UPDATE statement for table "
				+ tableName);
	}
      }
      catch (SQLException e) {
	Logger.LogError(e.toString());
	++table.errCount;
      }
    }
    else {
      ++table.errCount;
    }
    return table;
  }

  /**
   * Prepare an array of tables that may be written to.
   *
   * @param suffix An arbitrary suffix for distinguishing between tables of a
   * given type subject to a daily-table policy.
   *
   * @return An array of Table objects, or null if any of the requested tables
   * could not be accessed (e.g. due to some kind of database error.)
   */
  public Table[] prepareTables(String suffix)
    throws SQLException {
    int numTables = numTables();
    Table[] tables = new Table[numTables];

    boolean success = true;
    for (int i=0; i<numTables; ++i) {
      /* prepareTable() records failures in the table's errCount; return
       * null if any table has errors
       */
      tables[i] = prepareTable(i, suffix);
      // Every table is still prepared even after a failure, so the error counts of later tables
      // also get updated.
      if (tables[i] == null) {
	success = false;
      }
      else if (tables[i].errCount > 0) {
	success = false;
      }
    }
    // The caller gets either all tables or none.
    if (success == false) {
      return null;
    }
    return tables;
  }
}
