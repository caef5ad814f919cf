/*
 * Writes one net_event message into four tables through the prepared statements of the Table array
 * passed to storeMessage. A reports row is inserted first, holding the fixed fields and the source
 * address_group that findField returns. Its row ID then keys a batch of source-port rows, a batch
 * of destination address/port rows, and an optional reports_aux row with the merge-policy text and
 * the possibly compressed raw blob. Last comes an UPDATE of the reports row bound to that ID. The
 * helpers bind into each table's shared psInsert, so values set before a batch call carry into
 * every row added after it. Each helper reports failure by logging and returning false.
 */
package cta.archiver.net_event;

import com.sri.emerald.message.EmeraldCharArray;
import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldNetEventFields;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.util.Logger;
import com.sri.util.Utilities;

import cta.archiver.Archiver;
import cta.archiver.BlobCompressor;
import cta.archiver.MessageProcessor;
import cta.archiver.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/*
 * net_event message processor
 *
 * Database scheme: net_event
 *
 * Message type:
 *
 *     Refer to the message class comments in EmeraldNetEventFields.java
 *
 * Database tables: reports, reports_aux, sources, destinations
 */
public class NetEventMessageProcessor extends MessageProcessor
                                      implements EmeraldNetEventFields
{
    //========================================================================
    //
    // ACCESS TO TABLE ENTRIES
    //

    private static final int REPORTS_TABLE = 0;
    /**
     * Positions in the Table array that storeMessage receives, with REPORTS_TABLE at 0. The table
     * manager must supply the tables in this order for these lookups to reach the right
     * statements.
     */
    private static final int REPORTS_AUX_TABLE = 1;
    private static final int SOURCES_TABLE = 2;
    private static final int DESTINATIONS_TABLE = 3;

    /**
     * Policy labels written to the IP and port policy columns. POLICY_NONE also labels an
     * uncompressed blob in the reports_aux compression column.
     */
    private static final String POLICY_NONE = "none";
    private static final String POLICY_SHA1 = "SHA1";
    private static final String POLICY_HMAC = "HMAC";
    private static final String POLICY_PPRE = "PPRE";
    private static final String POLICY_MASKED = "masked";
    private static final String POLICY_REPLACED = "replaced";
    private static final String POLICY_OCT_REPL = "oct_repl";
    private static final String POLICY_REMOVED = "removed";




    //========================================================================
    //
    // CONSTRUCTOR
    //
    public NetEventMessageProcessor(Archiver archiver)
                throws ClassNotFoundException, SQLException
    {
        // The base class receives the expected message ID and field count. storeMessage rejects
        // any message with fewer fields than numFields() reports.
        super(archiver,     // pointer to the enclosing Archiver instance
              NetEventMessageID,  // expected message ID
              NetEventNumFields); // expected number of fields
    }

    /**
     * Message field names of the generation, start and end times, supplied to the base class
     * through these overrides.
     */
    protected String genTimeFieldName()
    {
        return "alert_gen_time";
    }
    protected String startTimeFieldName()
    {
        return "alert_start";
    }
    protected String endTimeFieldName()
    {
        return "alert_end";
    }



    //========================================================================
    //
    // STORE MESSAGE STATE, TABLE ENTRIES, AND UTILITIES
    //
    //========================================================================
    //
    // Address structure, eMessageFields and dbPolicies
    //
    private static final String[] eAddrPolicies = {"address",
                                                   POLICY_SHA1, POLICY_HMAC,
                                                   POLICY_PPRE, POLICY_MASKED,
                                                   POLICY_REPLACED, POLICY_OCT_REPL,
                                                   POLICY_REMOVED};
    /**
     * Parallel to eAddrPolicies: the policy found at index i of the message is stored as
     * dbAddrPolicies[i]. Both arrays must keep the same length and order; the last entry maps the
     * message's "removed" field to "removed".
     */
    private static final String[] dbAddrPolicies = {POLICY_NONE, POLICY_SHA1,
                                                    POLICY_HMAC, POLICY_PPRE,
                                                    POLICY_MASKED,
                                                    POLICY_REPLACED, POLICY_OCT_REPL,
                                                    POLICY_REMOVED};

    //
    // Port structure, eMessageFields and dbPolicies
    //
    private static final String[] ePortPolicies = {
                                             "port",
                                             POLICY_REPLACED, POLICY_REMOVED};
    /**
     * Parallel to ePortPolicies by index, as with the address policies; the last entry maps the
     * "removed" field to "removed".
     */
    private static final String[] dbPortPolicies = {POLICY_NONE,
                                             POLICY_REPLACED, POLICY_REMOVED};

    //
    // Message field indices
    //
    private static final int eAUTHOR_ID = 0;
    /**
     * Fixed positions in message.fields. storeMessage first checks that the message is at least
     * numFields() long and only then reads them. eENDPOINTS holds the structure that carries the
     * sources and destinations groups.
     */
    private static final int ePOLICY_ID = 1;
    private static final int eOBSERVER_ID = 2;
    private static final int eOBSERVER_NAME = 3;
    private static final int eALERT_REPORT_ID = 4;
    private static final int eALERT_COUNT = 5;
    private static final int eTIME_SAN_FLAG = 6;
    private static final int eALERT_GEN_TIME = 7;
    private static final int eALERT_START = 8;
    private static final int eALERT_END = 9;
    private static final int eEVENT_ID = 10;
    private static final int eIP_PROTOCOL = 11;
    private static final int eENDPOINTS = 12;
    private static final int eOUTCOME = 13;

    //
    // Table structure (field IDs) --- defined for readability
    //
    private static final int REPORTS_REPORTID = 1;
    /**
     * These are 1-based JDBC parameter positions of the reports INSERT. REPORTS_TYPES lists their
     * SQL types in the same order, so parameter k has type REPORTS_TYPES[k-1]. For example,
     * REPORTS_SOURCE_IP is 13 and maps to REPORTS_TYPES[12], which is VARCHAR.
     */
    private static final int REPORTS_AUTHOR_ID = 2;
    private static final int REPORTS_POLICY_ID = 3;
    private static final int REPORTS_OBSERVER_ID = 4;
    private static final int REPORTS_OBSERVER_NAME = 5;
    private static final int REPORTS_ALERT_REPORT_ID = 6;
    private static final int REPORTS_ALERT_COUNT = 7;
    private static final int REPORTS_TIME_SAN_FLAG = 8;
    private static final int REPORTS_ALERT_GEN_TIME = 9;
    private static final int REPORTS_ALERT_START = 10;
    private static final int REPORTS_ALERT_END = 11;
    private static final int REPORTS_EVENT_ID = 12;
    private static final int REPORTS_SOURCE_IP = 13;
    private static final int REPORTS_IPPOLICY = 14;
    private static final int REPORTS_HIT_COUNT = 15;
    private static final int REPORTS_IP_PROTO = 16;
    private static final int REPORTS_OUTCOME = 17;
    //
    // Table structure (field types)
    //
    private static final int[] REPORTS_TYPES = {Types.BIGINT,      // REPORTS_REPORTID
                                            Types.VARCHAR,     // REPORTS_AUTHOR_ID
                                            Types.VARCHAR,     // REPORTS_POLICY_ID
                                            Types.BIGINT,      // REPORTS_OBSERVER_ID
                                            Types.VARCHAR,     // REPORTS_OBSERVER_NAME
                                            Types.BIGINT,      // REPORTS_ALERT_REPORT_ID
                                            Types.BIGINT,      // REPORTS_ALERT_COUNT
                                            Types.BIGINT,      // REPORTS_TIME_SAN_FLAG
                                            Types.TIMESTAMP,   // REPORTS_ALERT_GEN_TIME
                                            Types.TIMESTAMP,   // REPORTS_ALERT_START
                                            Types.TIMESTAMP,   // REPORTS_ALERT_END
                                            Types.VARCHAR,     // REPORTS_EVENT_ID
                                            Types.VARCHAR,     // REPORTS_SOURCE_IP
                                            Types.VARCHAR,     // REPORTS_IPPOLICY
                                            Types.INTEGER,     // REPORTS_HIT_COUNT
                                            Types.VARCHAR,     // REPORTS_IP_PROTO
                                            Types.BIGINT};     // REPORTS_OUTCOME

    //
    // Table structure: net_event_reports_aux (field IDs and types)
    //
    private static final int REPORTS_AUX_REPORTID = 1;
    /**
     * CORR_MERGE receives the joined correlated_merge_policy text, ALERT_RAW the blob bytes, and
     * COMPRESSION the name of the compression method.
     */
    private static final int REPORTS_AUX_CORR_MERGE = 2;
    private static final int REPORTS_AUX_ALERT_RAW = 3;
    private static final int REPORTS_AUX_COMPRESSION = 4;

    /**
     * One type per reports_aux parameter, kept in parameter order.
     */
    private static final int[] REPORTS_AUX_TYPES = {Types.BIGINT,   // REPORTS_AUX_REPORTID
                                                Types.CLOB,        // REPORTS_AUX_CORR_MERGE
                                                Types.BLOB,        // REPORTS_AUX_ALERT_RAW
                                                Types.VARCHAR};    // REPORTS_AUX_COMPRESSION

    //
    // Table structure: sources (field IDs and types)
    //
    private static final int SOURCES_REPORTID = 1;
    /**
     * A sources row binds the report ID plus one port group's port, policy and hit count.
     */
    private static final int SOURCES_PORT = 2;
    private static final int SOURCES_PORTPOLICY = 3;
    private static final int SOURCES_HIT_COUNT = 4;

    /**
     * One type per sources parameter, kept in parameter order.
     */
    private static final int[] SOURCES_TYPES = {Types.BIGINT,   // SOURCES_REPORTID
                                            Types.INTEGER,     // SOURCES_PORT
                                            Types.VARCHAR,     // SOURCES_PORTPOLICY
                                            Types.INTEGER};    // SOURCES_HIT_COUNT

    //
    // Table structure: destinations (field IDs and types)
    //
    private static final int DESTINATIONS_REPORTID = 1;
    /**
     * A destinations row carries both an address and a port. The address_group and port_group
     * handlers both write their hit counts to DESTINATIONS_HIT_COUNT.
     */
    private static final int DESTINATIONS_IPADDRESS = 2;
    private static final int DESTINATIONS_IPPOLICY = 3;
    private static final int DESTINATIONS_PORT = 4;
    private static final int DESTINATIONS_PORTPOLICY = 5;
    private static final int DESTINATIONS_HIT_COUNT = 6;

    /**
     * One type per destinations parameter, kept in parameter order.
     */
    private static final int[] DESTINATIONS_TYPES = {Types.BIGINT,   // DESTINATIONS_REPORTID
                                                 Types.VARCHAR,     // DESTINATIONS_IPADDRESS
                                                 Types.VARCHAR,     // DESTINATIONS_IPPOLICY
                                                 Types.INTEGER,     // DESTINATIONS_PORT
                                                 Types.VARCHAR,     // DESTINATIONS_PORTPOLICY
                                                 Types.INTEGER};    // DESTINATIONS_HIT_COUNT

    /**
     * Indexed by Table.iTable, so the order of these arrays must match the table index constants.
     * For example, a table with iTable 2 gets SOURCES_TYPES.
     */
    private static final int[][] TABLE_FIELD_TYPES = {REPORTS_TYPES,
                                                      REPORTS_AUX_TYPES,
                                                      SOURCES_TYPES,
                                                      DESTINATIONS_TYPES};
    protected int[] tableFieldTypes(Table table)
    {
        return TABLE_FIELD_TYPES[table.iTable];
    }




    //========================================================================
    //
    // STORE MESSAGE DATABASE OPERATIONS
    //
    //========================================================================
    //
    // Set reports (only) fields not part of the address_group or port_group;
    // the population is restricted to reasonably-sized values.
    //
    private boolean setReportsFixedFields(Table table,
                                          EmeraldMessageField[] fields,
                                          boolean useLocalTime)
    {
        // Each field is bound only when it is marked present. Absent fields leave their parameter
        // untouched by this method.
        PreparedStatement ps = table.psInsert;
        String strval;
        EmeraldTimeStamp eTS;

        try {
            if (fields[eAUTHOR_ID].isPresent)
            {
                // Byte-array IDs are bound as hex text. Binding is skipped when getHexString
                // returns null.
                if ((strval = getHexString((short[]) fields[eAUTHOR_ID].value)) != null) {
                    ps.setString(REPORTS_AUTHOR_ID, strval);
                }
            }
            if (fields[ePOLICY_ID].isPresent)
            {
                if ((strval = getHexString((short[]) fields[ePOLICY_ID].value)) != null) {
                    ps.setString(REPORTS_POLICY_ID, strval);
                }
            }
            if (fields[eOBSERVER_ID].isPresent) {
                ps.setLong(REPORTS_OBSERVER_ID, fields[eOBSERVER_ID].getNumber().longValue());
            }
            if (fields[eOBSERVER_NAME].isPresent) {
                ps.setString(REPORTS_OBSERVER_NAME, fields[eOBSERVER_NAME].getString());
            }
            if (fields[eALERT_REPORT_ID].isPresent) {
                ps.setLong(REPORTS_ALERT_REPORT_ID, fields[eALERT_REPORT_ID].getNumber().longValue());
            }
            if (fields[eALERT_COUNT].isPresent) {
                ps.setLong(REPORTS_ALERT_COUNT, fields[eALERT_COUNT].getNumber().longValue());
            }
            if (fields[eTIME_SAN_FLAG].isPresent) {
                ps.setLong(REPORTS_TIME_SAN_FLAG, fields[eTIME_SAN_FLAG].getNumber().longValue());
            }
            if (fields[eALERT_GEN_TIME].isPresent) {
                // Timestamps are bound as strings built by eTStoSQLstring, not as JDBC Timestamp
                // objects.
                eTS = (EmeraldTimeStamp) fields[eALERT_GEN_TIME].value;
                ps.setString(REPORTS_ALERT_GEN_TIME, eTStoSQLstring(eTS));
            }

            //
            // Alert start / end times
            //
            if (fields[eALERT_START].isPresent)
            {
                eTS = (EmeraldTimeStamp) fields[eALERT_START].value;
                ps.setString(REPORTS_ALERT_START, eTStoSQLstring(eTS));
            }
            if (fields[eALERT_END].isPresent)
            {
                eTS = (EmeraldTimeStamp) fields[eALERT_END].value;
                ps.setString(REPORTS_ALERT_END, eTStoSQLstring(eTS));
            }

            if (fields[eEVENT_ID].isPresent) {
                ps.setString(REPORTS_EVENT_ID, fields[eEVENT_ID].getString());
            }
            if (fields[eIP_PROTOCOL].isPresent) {
                // The protocol list is bound as one string built by getShortListString, and
                // skipped when that returns null.
                if ((strval = getShortListString((short[]) fields[eIP_PROTOCOL].value)) != null)
                {
                    ps.setString(REPORTS_IP_PROTO, strval);
                }
            }
            if (fields[eOUTCOME].isPresent) {
                ps.setLong(REPORTS_OUTCOME, fields[eOUTCOME].getNumber().longValue());
            }
            return true;
        }
        catch (SQLException e) {
            // A binding error is logged and reported as false. Any parameters set before the error
            // stay bound.
            Logger.LogError(e.toString());
            return false;
        }
    } // setReportsFixedFields()




    //
    // Set one address_group from the sources and destinations fields; the
    // address_group address population is restricted to reasonably-sized values.
    //
    private boolean setPSAddressFields(Table table, int[] psParams,
                                       EmeraldMessageField address)
    {
        // psParams holds three parameter positions: {hit count, policy, address}. Any slot that is
        // 0 or less skips that column.
        PreparedStatement ps = table.psInsert;
        Number num;

        try {
            // initPSFields runs on the given positions before any value is bound.
            if (!initPSFields(table, psParams))
            {
                Logger.LogError("initPSFields failed for table " + table.name);
                return false;
            }
            if (psParams[0] > 0) {
                // The hit count is bound only when the group has a numeric hit_count.
                if ((num = address.getFieldNumber("hit_count")) != null) {
                    ps.setInt(psParams[0], num.intValue());
                }
            }

            //
            // Add the address policy and value of the first policy field found
            //

            if ((psParams[1] > 0) || (psParams[2] > 0))
            {
                EmeraldMessageField field;
                EmeraldIPAddr ipAddr;
                short[] binary;
                String strval;

                // The first name, in eAddrPolicies order, that findField locates in the group
                // decides the row. A group holding both address and SHA1 is therefore stored with
                // policy none and the plain address.
                for (int i = 0; i < eAddrPolicies.length; i++)
                {
                    if ((field = address.findField(eAddrPolicies[i])) != null)
                    {
                        if (psParams[1] > 0) {
                            ps.setString(psParams[1], dbAddrPolicies[i]);
                        }
                        if (psParams[2] > 0)
                        {
                            strval = null;
                            // IP addresses are stored in their string form and byte arrays as hex.
                            switch (field.fType)
                            {
                            // A field of type 0 carries no value (removed): stored as ''.
                            case eTypeNull:
                                    strval = "";
                                    break;
                            case eTypeIPAddr:
                                    ipAddr = (EmeraldIPAddr) field.value;
                                    strval = ipAddr.toString();
                                    break;
                            case eTypeByteArray:    // stored as hex
                                    binary = (short[]) field.value;
                                    strval = getHexString(binary);
                                    break;
                            default:
                                    Logger.LogError("Unexpected field type: " + field.fType);
                            }
                            // For an unhandled type strval stays null. The policy column is then
                            // set but the address column is not.
                            if (strval != null) {
                                ps.setString(psParams[2], strval);
                                return true;
                            }
                        }
                        // Only one policy field is used per group. The loop ends at the first one
                        // found, even when only the policy column is wanted.
                        return true;
                    }
                }
            }
            // If no policy field is found, at most the hit count is bound.
            return true;
        }
        catch (SQLException e) {
            Logger.LogError(e.toString());
            return false;
        }
    } // setPSAddressFields()




    //
    // If the specified address_group has ports, return that array of port_group
    // structures; otherwise, return null.
    //
    private EmeraldMessageField getAddressPorts(EmeraldMessageField address)
    {
        // Returns null when the group has no ports field. Callers use that null to choose between
        // the port-batch path and the no-port path.
        return address.findField("ports");
    } // getAddressPorts()




    //
    // Set the port fields for one port group
    //
    private boolean setPSPortFields(Table table, int[] psParams,
                                    EmeraldMessageField port)
    {
        // psParams uses the same layout as the address case: {hit count, policy, port}. Any slot
        // that is 0 or less is skipped.
        PreparedStatement ps = table.psInsert;
        Number num;

        if (!initPSFields(table, psParams))
        {
            Logger.LogError("initPSFields failed for table " + table.name);
            return false;
        }
        try {
            if (psParams[0] > 0) {
                if ((num = port.getFieldNumber("hit_count")) != null) {
                    ps.setInt(psParams[0], num.intValue());
                }
            }
            if ((psParams[1] > 0) || (psParams[2] > 0))
            {
                EmeraldMessageField field;
                int portVal;

                // A port field of type eTypeInt with value 80 is stored with policy none and port
                // 80. A removed field of type eTypeNull is stored with policy removed and port 0.
                for (int i = 0; i < ePortPolicies.length; i++)
                {
                    if ((field = port.findField(ePortPolicies[i])) != null)
                    {
                        if (psParams[1] > 0) {
                            ps.setString(psParams[1], dbPortPolicies[i]);
                        }
                        if (psParams[2] > 0)
                        {
                            // A port without a value (removed) is stored as 0; one of another
                            // type stays -1, and negative ports are never stored.
                            portVal = -1;
                            switch (field.fType)
                            {
                            case eTypeNull:
                                    portVal = 0;
                                    break;
                            case eTypeInt:     // port number
                                    portVal = field.getNumber().intValue();
                                    break;
                            default:
                                    Logger.LogError("Unexpected field type: " + field.fType);
                            }
                            // Only a port of 0 or more is bound. An unexpected type leaves the
                            // port column unset.
                            if (portVal >= 0) {
                                ps.setInt(psParams[2], portVal);
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        catch (SQLException e) {
            Logger.LogError(e.toString());
            return false;
        }
    } // setPSPortFields()




    //
    // Add a batch row for each port group in the specified array of
    // port groups.
    //
    private boolean addPSBatchPorts(Table table, int[]                  psParams,
                                                   EmeraldMessageField  ports)
    {
        PreparedStatement ps = table.psInsert;
        EmeraldMessageField[] fields;
        EmeraldMessageField field;

        // Entries that are not marked present are skipped silently. Each port_group becomes its
        // own batch row, and rows share any columns set before this call.
        // A field array built in this process (EmeraldMessageModule) holds a List, not an array.
        fields = (ports.value instanceof List)
            ? (EmeraldMessageField[]) ((List) ports.value).toArray(new EmeraldMessageField[0])
            : (EmeraldMessageField[]) ports.value;
        // Each present port_group is bound and then added as a batch row. Nothing is executed
        // here; the caller runs executeBatch.
        for (int i = 0; i < fields.length; i++)
        {
            if ((field = fields[i]).isPresent)
            {
                // A present entry with any other name is logged and skipped, and the loop
                // continues.
                if (field.name.equals("port_group"))
                {
                    if (!setPSPortFields(table, psParams, field))
                    {
                        Logger.LogError("setPSPortFields failed on table " +
                                            table.name + " for port group field index " + i);
                        return false;
                    }
                    try {
                        // The batch row also takes every parameter bound before this call, such as
                        // the report ID and, for destinations, the current address.
                        ps.addBatch();
                    }
                    catch(SQLException e) {
                        Logger.LogError(e.toString());
                        return false;
                    }
                }
                else {
                    Logger.LogError("Unexpected field " + field.name +
                                    " found where " + "port_group" + " expected (ignored)");
                }
            }
        }
        // Returns true even if no rows were added, for example when the list is empty.
        return true;
    } // addPSBatchPorts()




    //
    // Add batch rows for an array of address_group and port_group
    // structures.
    //
    private boolean addPSBatchAddrsPorts(Table                 table,
                                                  int[]                 psAddrs,
                                                  int[]                 psPorts,
                                                  EmeraldMessageField addrs_ports)
    {
        // psAddrs and psPorts are positions in one and the same statement, so a single row can
        // carry both an address and a port.
        PreparedStatement ps = table.psInsert;
        EmeraldMessageField[] fields;
        EmeraldMessageField field, ports;
        boolean doBatch;

        // Array built in this process may be held as a List rather than an array, as in
        // addPSBatchPorts.
        fields = (addrs_ports.value instanceof List)
            ? (EmeraldMessageField[]) ((List) addrs_ports.value).toArray(new EmeraldMessageField[0])
            : (EmeraldMessageField[]) addrs_ports.value;
        for (int i = 0; i < fields.length; i++)
        {
            if ((field = fields[i]).isPresent)
            {
                // doBatch marks whether this entry still needs its own addBatch call.
                doBatch = true; // (normal case)
                if (field.name.equals("address_group"))
                {
                    if (!setPSAddressFields(table, psAddrs, field))
                    {
                        Logger.LogError("setPSAddressFields failed on table " +
                                            table.name + " for address group field index " + i);
                        return false;
                    }
                    // When the address has ports, addPSBatchPorts adds one row per port, each
                    // carrying this address's values. No extra row is added here.
                    if ((ports = getAddressPorts(field)) != null)
                    {
                        if (!addPSBatchPorts(table, psPorts, ports))
                        {
                            Logger.LogError("addPSBatchPorts failed on table " +
                                                table.name + " for address group field index " + i);
                            return false;
                        }
                        doBatch = false; // (already done)
                    }
                    else {
                        try {
                            // With no ports, port policy none and port 0 are bound. Because the
                            // statement is shared, this keeps an earlier group's port values out
                            // of this row.
                            ps.setString(psPorts[1], "none");
                            ps.setInt(psPorts[2], 0);
                        }
                        catch(SQLException e) {
                            Logger.LogError(e.toString());
                            return false;
                        }
                    }
                }
                else
                {
                    if (field.name.equals("port_group"))
                    {
                        //
                        // But here, we need to blank out the address fields
                        // and add our single port group
                        //
                        try {
                            // A bare port_group gets address policy none and address "0", so no
                            // earlier address carries into its row.
                            ps.setString(psAddrs[1], "none"); // ip policy
                            ps.setString(psAddrs[2], "0"); // blank address
                        }
                        catch(SQLException e) {
                            Logger.LogError(e.toString());
                            return false;
                        }
                        // The port values are bound here and the row is added by the doBatch step
                        // below, unlike an address_group with ports, whose rows are added inside
                        // addPSBatchPorts.
                        if (!setPSPortFields(table, psPorts, field))
                        {
                            Logger.LogError("setPSPortFields failed on table " +
                                                table.name + " for port group field index " + i);
                            return false;
                        }
                    }
                    else {
                        Logger.LogError("Unexpected field " + field.name +
                                        " found when expecting " + "address_group" + " or " +
                                        "port_group" + " (ignored)");
                        //
                        // This is an unexpected field for this message
                        //
                        continue;
                    }
                }
                // Reached for an address_group without ports and for a bare port_group. Unknown
                // entries leave the loop through continue before this point.
                if (doBatch)
                {
                    try {
                        ps.addBatch();
                    }
                    catch(SQLException e) {
                        Logger.LogError(e.toString());
                        return false;
                    }
                }
            }
        }
        return true;
    } // addPSBatchAddrsPorts()




    //
    // The required method
    //
    public boolean storeMessage(EmeraldMessage  message,
                                byte[]          blob,
                                Table[]         tables)
                        throws SQLException
    {
        EmeraldMessageField[] fields = null;
        EmeraldMessageField   endpoints = null;
        EmeraldMessageField   sources = null;
        EmeraldMessageField   destinations = null;
        EmeraldMessageField   srcAddr = null;
        EmeraldMessageField   srcPorts = null;
        EmeraldMessageField   field;

        fields = message.fields;
        // Messages shorter than numFields() are rejected before any table is written, since later
        // code reads fixed indices up to eOUTCOME.
        if (fields.length < numFields()) {
            Logger.LogError("Message has fewer fields (" +
                                fields.length + ") than expected (" +
                                numFields() + ")");
            return false;
        }

        //
        // Transfer the table pointers and their prepared statements
        // to convenient local names
        //
        Table reportsTable = tables[REPORTS_TABLE];
        // Each Table is taken by its index constant, so the array must hold at least four entries
        // in the expected order.
        Table reportsAuxTable = tables[REPORTS_AUX_TABLE];
        Table sourcesTable = tables[SOURCES_TABLE];
        Table destinationsTable = tables[DESTINATIONS_TABLE];

        // psInsertReports is executed once per message. psUpdateReports runs last, after every
        // child row has been written.
        PreparedStatement psInsertReports = reportsTable.psInsert;
        PreparedStatement psUpdateReports = reportsTable.psUpdate;
        //
        PreparedStatement psInsertReportsAux  = reportsAuxTable.psInsert;
        //
        PreparedStatement psInsertSources = sourcesTable.psInsert;
        //
        PreparedStatement psInsertDestinations = destinationsTable.psInsert;

        //============================================================
        //
        // Table net_event.net_event_reports
        //
        if(!initPSAllFields(reportsTable))
        {
            // initPSAllFields prepares every reports parameter before the fixed and address fields
            // are bound.
            Logger.LogError("initPSAllFields failed for table " + reportsTable.name);
            return false;
        }
        //
        // Set fixed (non-address_group) fields
        //
        if (!setReportsFixedFields(reportsTable, fields, archiver.useLocalTime))
        {
            // A binding failure stops the whole message before any row is written.
            Logger.LogError("setReportsFixedFields failed for table " + reportsTable.name);
            return false;
        }

        //
        // Prepare the address_group fields
        //
        if (fields[eENDPOINTS].isPresent)
        {
            // Sources and destinations are looked up only when the endpoints field is present.
            // Otherwise both stay null and their tables get no rows.
            endpoints = fields[eENDPOINTS];
            sources = endpoints.findField("sources");
            destinations = endpoints.findField("destinations");
        }
        // The address_group that findField returns under sources fills the reports row's hit
        // count, policy and source IP columns. Its ports are kept in srcPorts for the sources
        // table.
        if ((sources != null) && ((srcAddr =
                                   //
                                   // Note: we deal later with the sources.ports processing
                                   //
                                   sources.findField("address_group")) != null))
        {
            // These positions fill the {hit count, policy, address} slots that setPSAddressFields
            // expects.
            int[] reportsFields = {REPORTS_HIT_COUNT,
                                   REPORTS_IPPOLICY,
                                   REPORTS_SOURCE_IP};
            if (setPSAddressFields(reportsTable, reportsFields, srcAddr))
            {
                srcPorts = getAddressPorts(srcAddr);
            }
            else {
                Logger.LogError("setPSAddressFields failed for table " + reportsTable.name);
                return false;
            }
        }
        //
        // Perform the reports INSERT
        //
        long reportID = reportsTable.nextRowID();
        // nextRowID supplies this ID. It is bound to the reports row and reused as the key value
        // in the sources, destinations and reports_aux rows.
        setPSRowID(reportsTable, REPORTS_REPORTID, reportID);
        // The reports INSERT must report exactly one row. Any other count stops processing before
        // any child rows are written.
        if (psInsertReports.executeUpdate() != 1)
        {
            Logger.LogError("Unexpected return value for INSERT on table " + reportsTable.name);
            return false;
        }

        //
        // Insert the source port rows via addPSBatchPorts()
        //
        if (srcPorts != null)
        {
            // Sources rows are written only when the source address_group has ports. A report
            // without source ports gets no sources rows.
            if(!initPSAllFields(sourcesTable))
            {
                Logger.LogError("initPSAllFields failed for table " + sourcesTable.name);
                return false;
            }
            // The report ID is bound before batching, so every port row added later carries it.
            if (!setPSRowID(sourcesTable, SOURCES_REPORTID, reportID))
            {
                Logger.LogError("setPSRowID failed for table " + sourcesTable.name);
                return false;
            }
            // These positions fill the {hit count, policy, port} slots that setPSPortFields
            // expects.
            int[] sourcesFields = {SOURCES_HIT_COUNT,
                                    SOURCES_PORTPOLICY,
                                    SOURCES_PORT};
            if (addPSBatchPorts(sourcesTable, sourcesFields, srcPorts))
            {
                // The source port batch runs only after every row was added without error.
                psInsertSources.executeBatch();
            }
            else {
                Logger.LogError("addPSBatchPorts failed for table " + sourcesTable.name);
                return false;
            }
        }

        //
        // Insert the destination rows via addPSBatchAddrsPorts()
        //
        if (destinations != null)
        {
            // Destinations are prepared once, and their report ID is then shared by every batch
            // row.
            if(!initPSAllFields(destinationsTable))
            {
                Logger.LogError("initPSAllFields failed for table " + destinationsTable.name);
                return false;
            }
            if (!setPSRowID(destinationsTable, DESTINATIONS_REPORTID, reportID))
            {
                Logger.LogError("setPSRowID failed for table " + destinationsTable.name);
                return false;
            }
            // Both arrays name DESTINATIONS_HIT_COUNT. For an address with ports, the port's hit
            // count, bound later, replaces the address's in each row whenever the port has one.
            int[] destAddrFields = {DESTINATIONS_HIT_COUNT,
                                        DESTINATIONS_IPPOLICY,
                                        DESTINATIONS_IPADDRESS};
            int[] destPortFields = {DESTINATIONS_HIT_COUNT,
                                        DESTINATIONS_PORTPOLICY,
                                        DESTINATIONS_PORT};
            // On any failure inside the batch build nothing is executed and the message is
            // reported as failed.
            if (addPSBatchAddrsPorts(destinationsTable, destAddrFields, destPortFields, destinations))
            {
                psInsertDestinations.executeBatch();
            }
            else {
                Logger.LogError("addPSBatchAddrsPorts failed for table " + destinationsTable.name);
                return false;
            }
        }

        //
        // Populate the net_event.net_event_reports_aux INSERT
        //
        if (!initPSAllFields(reportsAuxTable))
        {
            // reports_aux is prepared even when no row will be inserted, because the decision
            // depends on values computed below.
            Logger.LogError("initPSAllFields failed for table " + reportsAuxTable.name);
            return false;
        }
        if (!setPSRowID(reportsAuxTable, REPORTS_AUX_REPORTID, reportID))
        {
            Logger.LogError("setPSRowID failed for table " + reportsAuxTable.name);
            return false;
        }
        //
        // Prepare the correlated_merge_policy field value
        //
        String cmpString = null;

        // The correlated_merge_policy field is read by name from the message rather than by a
        // fixed index.
        if (null !=
                (field = message.findField("correlated_merge_policy")))
        {
            // Its value is cast to an EmeraldCharArray[]. Each element becomes one line of the
            // stored text.
            EmeraldCharArray[] msgString = (EmeraldCharArray[]) field.value;

            if (msgString != null)
            {
                // Lines are joined with Utilities.LineSeparator, so entries a, b and c become a,
                // separator, b, separator, c. An empty array gives an empty string, which still
                // causes the aux insert.
                cmpString = new String();
                for (int i = 0; i < msgString.length; i++)
                {
                    if (i > 0) {
                        cmpString += Utilities.LineSeparator;
                    }
                    cmpString += msgString[i].toString();
                }
            }
        }
        //
        // Suppress the INSERT as appropriate
        //
        if ((cmpString != null) || (blob != null))
        {
            // The aux row is inserted only when there is merge-policy text or a blob, and each
            // column is bound only if its value exists.
            if (cmpString != null) {
                psInsertReportsAux.setString(REPORTS_AUX_CORR_MERGE, cmpString);
            }
            if (blob != null)
            {
                // Without a compressor the raw blob is stored with compression none.
                String compression = POLICY_NONE;
                BlobCompressor blobCompressor = archiver.blobCompressor;
                byte[] compressedBlob = blob;

                if (blobCompressor != null)
                {
                    // The method name is taken before compressing. If compress returns null, the
                    // raw blob is stored and labeled none, so the label matches the stored bytes.
                    compression = blobCompressor.getMethod(blob);
                    compressedBlob = blobCompressor.compress(blob);
                    if (compressedBlob == null)
                    {
                        Logger.LogWarning("BLOB compression failed; storing uncompressed");
                        compression = POLICY_NONE;
                        compressedBlob = blob;
                    }
                }
                psInsertReportsAux.setBytes(REPORTS_AUX_ALERT_RAW, compressedBlob);
                psInsertReportsAux.setString(REPORTS_AUX_COMPRESSION, compression);
            }
            // The aux INSERT must also report exactly one row.
            if (psInsertReportsAux.executeUpdate() != 1)
            {
                Logger.LogError("Unexpected return value from INSERT on table " + reportsAuxTable.name);
                return false;
            }
        }

        //
        // Update the net_event.net_event_reports entry, for its ID
        //
        psUpdateReports.setLong(1, reportID);
        // The report ID is the UPDATE's only bound parameter here. The UPDATE must touch exactly
        // one row for the message to count as stored.
        if (psUpdateReports.executeUpdate() != 1)
        {
            Logger.LogError("Unexpected return value from UPDATE on table " + reportsTable.name);
            return false;
        }
        return true;
    } // storeMessage()

} // NetEventMessageProcessor
