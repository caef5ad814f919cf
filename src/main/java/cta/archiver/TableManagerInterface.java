package cta.archiver;

import java.sql.SQLException;

/*
 * This is the standard interface class for scheme-specific database
 * table managers, whose purpose is to construct the appropriate data
 * structures for an instance of the generic Archiver class.
 *
 * The required preparation is highly scheme-specific (i.e., including
 * table names, table structures and conventions, and Table subclass).
 *
 * Each table manager class must
 *
 *    0. Provide a public constructor taking (Connection, int), which
 *       the TableManagerFactory invokes
 *
 *    1. Support use with the TableManagerFactory [implements
 *       TableManagerInterface; makes its constructor available via
 *       the above rule]
 *
 *     2. Provide information for each Table in the appropriate
 *        Table subclass instance:
 *
 *           name
 *           schema (must match schema definition)
 *           table name string (appropriate INSERT SQL command)
 *           table buffer name + type (Java String construction)
 *           column names (for prepared statement construction)
 *
 * Instances of the TableManagerInterface subclass will pass this
 * information to the Table subclass constructors, which in turn
 * generate the appropriate PreparedStatements.
 */

public interface TableManagerInterface
{
    //
    // These methods work together to return information on the Tables
    // in the appropriate order (usually, table ID order).
    // 
    public abstract int numTables();
    /**
     * Index i runs from 0 to numTables() - 1, in the same order as the array returned by
     * prepareTables().
     */
    public abstract String tableName(int i);
    public abstract String tableDefn(int i);
    public abstract String tableInsert(int i);
    public abstract String tableUpdate(int i);

    //
    // This is the call that does the work.
    // 
    // It should return an array of Table instances, one for each table.
    // 
    public abstract Table[] prepareTables(String suffix) throws SQLException;

} // TableManagerInterface
