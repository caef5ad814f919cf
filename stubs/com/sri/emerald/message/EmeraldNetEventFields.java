// Stand-in written from this project's callers: the NetEvent message layout of the outside
// message library (message ID, field count, field names and types).
package com.sri.emerald.message;

/**
 * The NetEvent message: ID 1349020012 (0x5068696C, "Phil"), 16 top-level fields in this order
 * (type code in parentheses, see {@link EmeraldMessageFieldTypes}):
 * <pre>
 *   0 author_id (16)                 8 alert_start (9)
 *   1 policy_id (16)                 9 alert_end (9)
 *   2 observer_id (6)               10 event_id (13)
 *   3 observer_name (13)            11 ip_protocol (16)
 *   4 alert_report_id (6)           12 endpoints (12)
 *   5 alert_count (6)               13 outcome (6)
 *   6 time_sanitization_flag (6)    14 correlated_merge_policy (14)
 *   7 alert_gen_time (9)            15 extensions (12)
 *
 * endpoints (12):       sources (12) and destinations (12), each a list of:
 *   address_group (12): hit_count (5); one address field named by its anonymization policy
 *                       (address, SHA1, HMAC, PPRE, masked, replaced, oct_repl or removed;
 *                       type 10, 16 or 0); ports (12), a list of port_group
 *   port_group (12):    hit_count (5); one port field named by its policy (port, replaced or
 *                       removed; type 5 or 0)
 * </pre>
 */
public interface EmeraldNetEventFields {
   long NetEventMessageID = 1349020012L;
   int NetEventNumFields = 16;
   String[] NetEventFieldNames = {
      "author_id", "policy_id", "observer_id", "observer_name", "alert_report_id",
      "alert_count", "time_sanitization_flag", "alert_gen_time", "alert_start", "alert_end",
      "event_id", "ip_protocol", "endpoints", "outcome", "correlated_merge_policy",
      "extensions" };
   byte[] NetEventFieldTypes = { 16, 16, 6, 13, 6, 6, 6, 9, 9, 9, 13, 16, 12, 6, 14, 12 };
}
