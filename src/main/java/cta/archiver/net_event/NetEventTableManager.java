package cta.archiver.net_event;

import cta.archiver.TableManager;

import java.sql.Connection;

/**
 * Describes the four NetEvent tables (reports, reports_aux, sources, destinations) to
 * TableManager, which looks each table up by the integer id constants below.
 */
public class NetEventTableManager extends TableManager {

    // table NetEvent_reports
    static final int REPORTS_TABLE = 0;
    private static final String REPORTS_PREFIX = "reports";
    /**
     * Parent table of the other three, which reference reportid with cascading delete and update,
     * so it must exist before they are created.
     */
    private static final String REPORTS_DEFN =
	"(reportid BIGINT UNSIGNED NOT NULL, " +
	"author_id VARCHAR(255), " +
	"policy_id VARCHAR(255), " +
	"observer_id BIGINT UNSIGNED, " +
	"observer_name VARCHAR(255), " +
	"alert_report_id BIGINT UNSIGNED, " +
	"alert_count BIGINT UNSIGNED, " +
	"time_sanitization_flag BIGINT UNSIGNED, " +
	"alert_gen_time DATETIME, " +
	"alert_start DATETIME, " +
	"alert_end DATETIME, " +
	"event_id VARCHAR(255), " +
	"source_ipaddress VARCHAR(255), " +
	"ippolicy ENUM('SHA1','HMAC','PPRE','masked','replaced','oct_repl','removed','none') DEFAULT 'none', " +
	"hit_count INT, " +
	"ip_proto VARCHAR(255), " +
	"outcome VARCHAR(255), " +
	"complete ENUM('T','F') DEFAULT 'F', " +
	"PRIMARY KEY (reportid), " +
	"INDEX author_id (author_id), " +
	"INDEX alert_start (alert_start), " +
	"INDEX alert_report_id (alert_report_id), " +
	"INDEX source_ipaddress (source_ipaddress) )";
    /**
     * Binds 17 parameters, reportid through outcome in this column order; complete is fixed at 'F'
     * so a new report starts out incomplete until REPORTS_UPDATE marks it.
     */
    private static final String REPORTS_INSERT = 
	"(reportid, " +
	"author_id, " +
	"policy_id, " +
	"observer_id, " +
	"observer_name, " +
	"alert_report_id, " +
	"alert_count, " +
	"time_sanitization_flag, " +
	"alert_gen_time, " +
	"alert_start, " +
	"alert_end, " +
	"event_id, " +
	"source_ipaddress, " +
	"ippolicy, " +
	"hit_count, " +
	"ip_proto, " +
	"outcome, " +
	"complete) " +
	"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'F')";

    /**
     * Flips a report's complete flag to 'T'; the single parameter is the reportid.
     */
    private static final String REPORTS_UPDATE =
	"SET complete = 'T' " +
	"WHERE reportid = ?";

    // table NetEvent_reports_aux
    static final int REPORTS_AUX_TABLE = 1;
    private static final String REPORTS_AUX_PREFIX = "reports_aux";
    /**
     * One row per report at most, since reportid alone is the primary key.
     */
    private static final String REPORTS_AUX_DEFN =
	"(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
	"correlated_merge_policy LONGTEXT, " +
	"alert_raw LONGBLOB, " +
	"compression ENUM('none','zlib','gzip','bzip2') DEFAULT 'none', " +
	"PRIMARY KEY (reportid), " +
	"FOREIGN KEY (reportid) REFERENCES reports (reportid) " +
	"ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String REPORTS_AUX_INSERT =
	"(reportid, " +
	"correlated_merge_policy, " +
	"alert_raw, " +
	"compression) " + 
	"VALUES (?, ?, ?, ?)";

    // table NetEvent_sources
    static final int SOURCES_TABLE = 2;
    private static final String SOURCES_PREFIX = "sources";
    /**
     * Key (reportid, port) allows each source port only once per report; a duplicate insert fails
     * on the primary key.
     */
    private static final String SOURCES_DEFN =
	"(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
	"port INT NOT NULL DEFAULT '0', " +
	"portpolicy ENUM('replaced','removed','none') DEFAULT 'none', " +
	"hit_count INT, " +
	"PRIMARY KEY  (reportid, port), " +
	"INDEX port (port, portpolicy), " + 
	"FOREIGN KEY (reportid) REFERENCES reports (reportid) " +
	"ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String SOURCES_INSERT =
	"(reportid, " +
	"port, " +
	"portpolicy, " +
	"hit_count) " + 
	"VALUES (?, ?, ?, ?)";

    // table NetEvent_destinations
    static final int DESTINATIONS_TABLE = 3;
    private static final String DESTINATIONS_PREFIX = "destinations";
    /**
     * Key (reportid, ipaddress, port) allows each address and port pair once per report; ipaddress
     * and port default to '' and 0 when omitted.
     */
    private static final String DESTINATIONS_DEFN =
	"(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
	"ipaddress VARCHAR(255) NOT NULL DEFAULT '', " +
	"ippolicy ENUM('SHA1','HMAC','PPRE','masked','replaced','oct_repl','removed','none') DEFAULT 'none', " +
	"port INT NOT NULL DEFAULT '0', " +
	"portpolicy ENUM('replaced','removed','none') DEFAULT 'none', " +
	"hit_count INT, " +
	"PRIMARY KEY  (reportid, ipaddress, port), " + 
	"INDEX ipaddress (ipaddress, ippolicy), " +
	"INDEX port (port, portpolicy), " +
	"FOREIGN KEY (reportid) REFERENCES reports (reportid) " +
	"ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String DESTINATIONS_INSERT =
	"(reportid, " +
	"ipaddress, " + 
	"ippolicy, " +
	"port, " +
	"portpolicy, " +
	"hit_count) " +
	"VALUES (?, ?, ?, ?, ?, ?)";

    // put these in order of Ids, above
    private static final String[] TABLE_PREFIX = {
	REPORTS_PREFIX, REPORTS_AUX_PREFIX, SOURCES_PREFIX, DESTINATIONS_PREFIX
    };
    /**
     * This array and the prefix, insert and update arrays are all indexed by the table id
     * constants, so an entry's position must equal its id and all four arrays must stay the same
     * length.
     */
    private static final String[] TABLE_DEFN = {
	REPORTS_DEFN, REPORTS_AUX_DEFN, SOURCES_DEFN, DESTINATIONS_DEFN
    };
    private static final String[] TABLE_INSERT = { 
	REPORTS_INSERT, REPORTS_AUX_INSERT, SOURCES_INSERT, 
	DESTINATIONS_INSERT
    };
    /**
     * Only the reports table has an update statement; the other entries are null.
     */
    private static final String[] TABLE_UPDATE = { 
	REPORTS_UPDATE, null, null, null
    };

    /** 
     * Create a new NetEventTableManager object
     * @param dbConn Database connection
     * This calls upon TableManager for any work
     */
    public NetEventTableManager(Connection dbConn, int tablesHtBase) {
	super(dbConn,tablesHtBase);
    }

    /**
     * @return number of tables controled by this manager
     * Overrides the superclass' generic question with data specific
     * to this manager
     */
    public int numTables() {
	// Taken from the prefix array, so the count is right only while all four arrays stay the same
	// length.
	return TABLE_PREFIX.length;
    }

    /**
     * @param tableId Id of a table
     * @return the "CREATE TABLE" definition string corresponding to the given table Id
     * Overrides the superclass' generic answer with data specific
     * to this manager
     */
    public String tableDefn(int tableId) {
	// An id outside 0..3 throws ArrayIndexOutOfBoundsException.
	return TABLE_DEFN[tableId];
    }

    /** 
     * @param tableId Id of a table
     * @return the name of the table with the given table Id
     * Overrides the superclass' generic answer with data specific
     * to this manager
     */
    public String tableName(int tableId) {
	return TABLE_PREFIX[tableId];
    }

    /** 
     * @param tableId Id of a table
     * @return the "insert" string to pass to the prepared statement for
     * the given table Id
     * Overrides the superclass' generic answer with data specific
     * to this manager
     */
    public String tableInsert(int tableId) {
	return TABLE_INSERT[tableId];
    }

    /** 
     * @param tableId Id of a table
     * @return the "update" string to pass to the prepared statement for
     * the given table Id, or null if the table has none
     * Overrides the superclass' generic answer with data specific
     * to this manager
     */
    public String tableUpdate(int tableId) {
	// Returns null for any table other than REPORTS_TABLE.
	return TABLE_UPDATE[tableId];
    }
}
