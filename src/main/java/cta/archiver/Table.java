package cta.archiver;

import java.sql.PreparedStatement;

/**
 * Auxilliary data type used by TableManager and MessageProcessor
 * classes.  A Table object identifies an SQL table by its name (a String) and
 * the "table number" of its type (an int), and holds the prepared INSERT and
 * UPDATE statements, an error counter and a row ID generator for the table.
 */
public class Table {

  /**
   * The initial row ID used when no initial value is passed to the
   * constructor.
   */
  private static final long DEFAULT_INITIAL_ROW_ID = 1;

  /**
   * SQL table name for this object.
   */
  public String name;

  /** "Table number" (used to identify the table type of this object.) */
  public int iTable;

  /** True if the table already exists in the database. */
  public boolean exists;

  /** An initialized insert statement for this table. */
  public PreparedStatement psInsert;

  /** An initialized update statement for this table. */
  public PreparedStatement psUpdate;

  /** Error counter for this table. */
  public int errCount;

  /** A long integer used for generating row ID values. */
  private long rowID;

  /**
   * Construct a Table object for storing an archive of an Emerald message.  The
   * <b>errCount</b> field is initialized to 0, and the <b>psInsert</b> and
   * <b>psUpdate</b> fields to null.  The <b>name</b> and <b>iTable</b> fields
   * are initialized from the constructor parameters.
   *
   * @param name A String containing an SQL name for the table.
   *
   * @param iTable An int containing the "table number" of this Table object.
   *
   * @param initialRowID The first row ID value to be issued.
   */
  public Table(String name, int iTable, long initialRowID) {
    // The row counter starts at the given value and is only ever advanced by nextRowID().
    this.name   = name;
    this.iTable = iTable;
    errCount    = 0;
    exists      = false;
    psInsert    = null;
    psUpdate    = null;
    rowID       = initialRowID;
  }

  /**
   * Construct a Table object (convenience method -- "initial row ID" defaults
   * to 1L).
   * 
   * @param name String name of the table.
   * @param iTable int table index, this value tells which table index this
   * message is associated with.
   */
  public Table(String name, int iTable) {
    this(name, iTable, DEFAULT_INITIAL_ROW_ID);
  }

  /**
   * Issue monotonically increasing row ID values, starting from the initial
   * row ID given to the constructor.
   *
   * @return The next row ID value for this table.
   */
  public long nextRowID() {
    // The current value is returned before the increment, so the first ID issued is initialRowID
    // itself.
    return rowID++;
  }
}
