/*
 * Builds a table manager from a class name at run time. The class is loaded through this class's
 * own class loader, its public (Connection, int) constructor is looked up and called, and the
 * result is cast to TableManagerInterface.
 */
package cta.archiver;

import com.sri.util.Logger;

import java.lang.reflect.Constructor;
import java.sql.Connection;

/*
 * This is the generic database table manager factory class.
 *
 * See TableManagerInterface.java for comments on this generic facility.
 */


public class TableManagerFactory
{
    private static final int TABLES_HT_BASE_DEFAULT = 30;

    public static TableManagerInterface generate(String tmClassName,
                                                 Connection dbConn,
                                                 int tablesHtBase)
    {
        TableManagerInterface tableManager = null;

        try {
            Class tmClass = TableManagerFactory.class.getClassLoader().loadClass(tmClassName);
            Logger.LogInformative("Loaded table manager class " + tmClass.getName());

            Class[] paramTypes = {Connection.class, Integer.TYPE};
            Constructor tmCon = tmClass.getConstructor(paramTypes);
            Object[] params = {dbConn, new Integer(tablesHtBase)};
            tableManager = (TableManagerInterface) tmCon.newInstance(params);
        }
        catch (Exception e) {
            // Failures in loading, constructor lookup, instantiation or the cast all end here.
            // They are logged and return null, so callers must check the result before use.
            Logger.LogError(e.toString());
        }
        return tableManager;
    } // generate()

    public static TableManagerInterface generate(String tmClassName, Connection dbConn)
    {
        // The two-argument form supplies TABLES_HT_BASE_DEFAULT (30) as the int constructor
        // argument.
        return generate(tmClassName, dbConn, TABLES_HT_BASE_DEFAULT);
    }

} // TableManagerFactory
