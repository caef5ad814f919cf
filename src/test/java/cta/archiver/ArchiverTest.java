/*
 * Runs the Archiver against the local MariaDB database and checks the daily tables it fills. Every
 * table name ends with the random day number DAY, and dropTables removes all four tables after
 * each test. netEvent and alert build the input, runAll and Xml.pipeline push it through, and row
 * and count read back results that must be exactly one row. Further tests cover blob compression,
 * the error limit, reconnection, bad settings, SQLDate day numbers and EventMessageFilter.
 */
package cta.archiver;

import static org.junit.jupiter.api.Assertions.*;

import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.emerald.message.EmeraldNetEvent;
import com.sri.emerald.message.EmeraldSSLWrapper;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.mps.MPSModuleTerminationException;
import com.sri.mps.MPSSignal_Finished;

import cta.Xml;
import cta.anonymizer.AnonField;
import cta.anonymizer.emerald.EventMessageFilter;
import cta.anonymizer.values.DateTimeValue;
import cta.example.Pipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Archiver with NetEvent messages, against the MariaDB on localhost (database cta, user cta). */
class ArchiverTest {
   /**
    * The same URL, with foreign key checks off for the session, serves both the archiver and the
    * checking queries.
    */
   static final String URL = "jdbc:mariadb://localhost:3306/cta?sessionVariables=foreign_key_checks=0";
   /** A MariaDB day number of the 1990s, one per run so that runs at the same time use other tables. */
   static final int DAYS = 726833 + new Random().nextInt(3650);
   /**
    * 719528 is the day number of 1970-01-01, as the SQLDate check below shows: 981173106000 ms is
    * 11356 whole days, and 719528 + 11356 = 730884. 14706000 ms is 4 h 5 min 6 s.
    */
   static final long TIME = (DAYS - 719528) * 86400000L + 14706000L; // 04:05:06 GMT on that day
   static final String DAY = "_" + DAYS;

   /**
    * Archive_Date alert_gen_time picks the table day from the message's generation time. The
    * settings follow the defaults, and the bad-settings test relies on a second Archive_Date or
    * Table_Class taking effect.
    */
   static String archiver(String url, String settings) {
      return "<module class='cta.archiver.Archiver' name='archive'><Message_Type>NetEvent</Message_Type>"
            + "<Message_Class>cta.archiver.net_event.NetEventMessageProcessor</Message_Class>"
            + "<Table_Class>cta.archiver.net_event.NetEventTableManager</Table_Class>"
            + "<DB_driver>org.mariadb.jdbc.Driver</DB_driver><DB_URL>" + url + "</DB_URL><DB_user>cta</DB_user>"
            + "<DB_password>cta</DB_password><Archive_Date>alert_gen_time</Archive_Date>" + settings + "</module>";
   }

   /**
    * Type -1 leaves the choice of field type to setValue.
    */
   static EmeraldMessageField field(String name, Object value) throws Exception {
      EmeraldMessageField field = new EmeraldMessageField(name, (byte) -1);
      field.setValue(value);
      return field;
   }

   static EmeraldMessageField group(String name, EmeraldMessageField... fields) {
      EmeraldMessageField group = new EmeraldMessageField(name, (byte) 12);
      group.getFieldVector().addAll(Arrays.asList(fields));
      return group;
   }

   /** A NetEvent of that author to 192.168.7.9 port 80, generated at time (null: no time). */
   static EmeraldMessage netEvent(int author, Long time) throws Exception {
      // author_id is the two bytes {1, author}. The destination address and port are the same in
      // every message.
      EmeraldMessage message = new EmeraldNetEvent().getMessage();
      message.findField("author_id").setValue(new byte[] { 1, (byte) author });
      if (time != null)
         message.findField("alert_gen_time").setValue(new EmeraldTimeStamp(time.longValue()));
      message.findField("endpoints").getFieldVector().add(group("destinations", group("address_group",
            field("address", new EmeraldIPAddr("192.168.7.9")), group("ports", group("port_group", field("port", 80))))));
      return message;
   }

   /** Snort alert records from 10.1.2.3:40001 to 192.168.7.9:80 at time, and the flush signal. */
   static List alert(long time) throws Exception {
      // The parsed record has no time, so an AnonField holding a DateTimeValue of the given
      // milliseconds is added under "time".
      List records = Pipeline.Records(Xml.parse("<records><record><event type='event'>1000</event>"
            + "<proto type='protocol'>tcp</proto><src type='ip'>10.1.2.3</src><sport type='port'>40001</sport>"
            + "<dst type='ip'>192.168.7.9</dst><dport type='port'>80</dport><msg>probe</msg></record>"
            + "<signal what='flush'/></records>"));
      ((Map) records.get(0)).put("time", new AnonField("time", new DateTimeValue(time)));
      return records;
   }

   /**
    * Outputs are discarded; only what the archiver writes to the database is checked.
    */
   static void runAll(Pipeline pipeline, List records) throws Exception {
      assertTrue(pipeline.good);
      for (Object record : records)
         pipeline.run(record);
   }

   static Connection db() throws Exception {
      return DriverManager.getConnection(URL, "cta", "cta");
   }

   /** The one row that the query with these parameters gives. */
   static List row(String sql, Object... params) throws Exception {
      // Parameters are bound from index 1. The connection and statement close even when an
      // assertion fails.
      try (Connection db = db(); PreparedStatement statement = db.prepareStatement(sql)) {
         for (int i = 0; i < params.length; i++)
            statement.setObject(i + 1, params[i]);
         ResultSet result = statement.executeQuery();
         assertTrue(result.next(), sql);
         Object[] row = new Object[result.getMetaData().getColumnCount()];
         for (int i = 0; i < row.length; i++)
            row[i] = result.getObject(i + 1);
         // A second row fails the check, so callers can rely on exactly one.
         assertFalse(result.next(), sql);
         return Arrays.asList(row);
      }
   }

   static long count(String sql, Object... params) throws Exception {
      return ((Number) row(sql, params).get(0)).longValue();
   }

   static String hex(byte[] bytes) {
      StringBuilder hex = new StringBuilder();
      // & 0xff stops the sign from spreading, so byte -1 gives "ff" and not "ffffffff".
      for (byte b : bytes)
         hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
   }

   @AfterEach
   void dropTables() throws Exception {
      try (Connection db = db(); Statement statement = db.createStatement()) {
         // IF EXISTS lets tests that create no tables, or only some of them, clean up without
         // errors.
         for (String table : new String[] { "reports_aux", "sources", "destinations", "reports" })
            statement.execute("DROP TABLE IF EXISTS " + table + DAY);
      }
   }

   @Test
   void archivesTheExampleConversionIntoTheDailyTables() throws Exception {
      // The example configuration dates its archive by process_time. Switching to alert_gen_time
      // puts the rows into the DAY tables that the queries read.
      String config = new String(Files.readAllBytes(Paths.get("example/archive.xml")), StandardCharsets.UTF_8)
            .replace("<Archive_Date>process_time", "<Archive_Date>alert_gen_time");
      runAll(new Pipeline(Xml.parse(config)), alert(TIME));
      List report = row("SELECT reportid, author_id, observer_id, observer_name, alert_count, alert_gen_time, event_id,"
            + " ippolicy, hit_count, ip_proto, outcome, complete, source_ipaddress FROM reports" + DAY);
      Object id = report.get(0);
      // The expected alert_gen_time is TIME read as UTC and printed in Timestamp form.
      String time = Timestamp.valueOf(LocalDateTime.ofEpochSecond(TIME / 1000, 0, ZoneOffset.UTC)).toString();
      assertEquals("[01020304, 17, example sensor, 1, " + time + ", 1000, HMAC, 1, 6, 0, T]",
            report.subList(1, 12).toString());
      // The source address is stored as 40 hex digits, the length of a 20-byte HMAC.
      assertTrue(((String) report.get(12)).matches("[0-9a-f]{40}"));
      assertEquals(Arrays.asList(0, "replaced", 1),
            row("SELECT port, portpolicy, hit_count FROM sources" + DAY + " WHERE reportid = ?", id));
      // The destination is archived as the SHA-1 of its four address bytes, in lower-case hex.
      byte[] dst = MessageDigest.getInstance("SHA-1").digest(InetAddress.getByName("192.168.7.9").getAddress());
      assertEquals(Arrays.asList(hex(dst), "SHA1", 80, "none", 1), row("SELECT ipaddress, ippolicy, port, portpolicy,"
            + " hit_count FROM destinations" + DAY + " WHERE reportid = ?", id));
      List aux = row("SELECT correlated_merge_policy, compression, alert_raw FROM reports_aux" + DAY
            + " WHERE reportid = ?", id);
      assertEquals(Arrays.asList("same event and destination", "zlib"), aux.subList(0, 2));
      // alert_raw holds the zlib-compressed text dump of the message.
      String raw = new String(read(new InflaterInputStream(new ByteArrayInputStream((byte[]) aux.get(2)))), "UTF-8");
      assertTrue(raw.startsWith("EmeraldMessage ID=1349020012"), raw);

      // Addresses and ports that the policy removes are archived as 'removed', as '' and 0.
      runAll(new Pipeline(Xml.parse(config.replace("<src action=\"HMAC\"/>", "<src action=\"removed\"/>")
            .replace("<dst action=\"SHA1\"/>", "<dst action=\"removed\"/>")
            .replace("<sport action=\"replaced\" value=\"0\"/>", "<sport action=\"removed\"/>"))), alert(TIME + 1000));
      // The second run is the only one whose ippolicy is removed and whose source address is
      // empty, so this finds its report.
      id = row("SELECT reportid FROM reports" + DAY + " WHERE ippolicy = ? AND source_ipaddress = '' AND complete = 'T'",
            "removed").get(0);
      assertEquals(Arrays.asList(0, "removed"), row("SELECT port, portpolicy FROM sources" + DAY + " WHERE reportid = ?", id));
      assertEquals(Arrays.asList("", "removed"), row("SELECT ipaddress, ippolicy FROM destinations" + DAY
            + " WHERE reportid = ?", id));
   }

   /**
    * Copies the stream until read returns -1 at its end.
    */
   static byte[] read(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;)
         out.write(buffer, 0, n);
      return out.toByteArray();
   }

   @Test
   void compressesBlobsFromTheThresholdOnAndLogsTheTotalsAtClose() throws Exception {
      // Three archivers write the same message: zlib and GZIP from 16 bytes up, and zlib from
      // 100000 bytes up. The dump lies between those sizes, so the third stores it uncompressed as
      // 'none'.
      String compress = "<blob_compress>%s</blob_compress><blob_compress_threshold>%d</blob_compress_threshold>";
      Pipeline pipeline = Xml.pipeline(archiver(URL, String.format(compress, "zlib", 16))
            + archiver(URL, String.format(compress, "GZIP", 16)) + archiver(URL, String.format(compress, "zlib", 100000)));
      EmeraldMessage message = netEvent(1, TIME);
      byte[] blob = message.toString().getBytes("UTF-8");
      assertTrue(pipeline.good);
      pipeline.run(message);
      String sql = "SELECT alert_raw FROM reports_aux" + DAY + " WHERE compression = ?";
      assertArrayEquals(blob, read(new InflaterInputStream(new ByteArrayInputStream((byte[]) row(sql, "zlib").get(0)))));
      // Though the setting says GZIP, the compression column holds "gzip".
      assertArrayEquals(blob, read(new GZIPInputStream(new ByteArrayInputStream((byte[]) row(sql, "gzip").get(0)))));
      assertArrayEquals(blob, (byte[]) row(sql, "none").get(0));

      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setErr(new PrintStream(log, true));
      try {
         // The finished signal closes every archiver, and each writes its totals to standard
         // error: 1 compressed for the first two and 0 for the third.
         pipeline.run(new MPSSignal_Finished());
      } finally {
         System.setErr(err);
      }
      assertTrue(log.toString().contains("Total input blobs compressed:  1"), log.toString());
      assertTrue(log.toString().contains("Total input blobs compressed:  0"), log.toString());
   }

   @Test
   void skipsWrongMessagesAndEndsAfterTheErrorLimit() throws Exception {
      Pipeline pipeline = Xml.pipeline(archiver(URL, ""));
      // A wrong message ID, only 15 fields and no alert_gen_time are each rejected. No reports
      // table is ever created for DAY.
      EmeraldMessage wrongId = netEvent(1, TIME);
      wrongId.messageID = 1;
      EmeraldMessage wrongCount = new EmeraldMessage(1349020012L, Arrays.copyOf(netEvent(1, TIME).fields, 15));
      EmeraldMessage noDate = netEvent(1, null);
      for (EmeraldMessage message : new EmeraldMessage[] { wrongId, wrongCount, noDate })
         pipeline.run(message);
      assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
            "cta", "reports" + DAY));

      // Ten errors in a row are borne, and an archived message starts the count again; the 11th ends the module.
      for (int i = 0; i < 7; i++)
         pipeline.run(noDate);
      // After 3 + 7 = 10 errors in a row, one archived message resets the count.
      pipeline.run(netEvent(1, TIME));
      for (int i = 0; i < 10; i++)
         pipeline.run(noDate);
      // After ten more errors, the eleventh one in a row ends the module.
      assertThrows(MPSModuleTerminationException.class, () -> pipeline.run(noDate));
      assertEquals(1, count("SELECT COUNT(*) FROM reports" + DAY));
   }

   @Test
   void reconnectsAfterTheConnectionIsLost() throws Exception {
      // wait_timeout=1 has the server drop the connection after one idle second, so the second
      // message is archived only after a reconnect.
      Pipeline pipeline = Xml.pipeline(archiver(URL + ",wait_timeout=1", ""));
      pipeline.run(netEvent(1, TIME));
      Thread.sleep(2500); // the server drops the idle connection
      pipeline.run(netEvent(1, TIME));
      assertEquals(2, count("SELECT COUNT(*) FROM reports" + DAY + " WHERE complete = ?", "T"));
   }

   @Test
   void settingsThatCannotWorkMakeTheArchiverNotGood() throws Exception {
      // A second Archive_Date of Alert_End_Time is accepted, but alert_time is not.
      assertTrue(Xml.pipeline(archiver(URL, "<Archive_Date>Alert_End_Time</Archive_Date>")).good);
      assertFalse(Xml.pipeline(archiver(URL, "<Archive_Date>alert_time</Archive_Date>")).good);
      assertFalse(Xml.pipeline(archiver(URL, "<blob_compress>bzip2</blob_compress>")).good);
      assertFalse(Xml.pipeline(archiver(URL, "<Table_Class>cta.archiver.Table</Table_Class>")).good);
      // A wrong password fails when the archiver connects during setup.
      assertFalse(Xml.pipeline(archiver(URL, "<DB_password>wrong</DB_password>")).good);
   }

   @Test
   void dayNumbersMatchMariaDB() throws Exception {
      // The dates cover year 1, the 1900 non-leap February, the 2000 leap day and a year end. Each
      // is compared with MariaDB's TO_DAYS both ways.
      for (String date : new String[] { "0001-01-01", "1900-02-28", "1900-03-01", "2000-02-29", "2000-12-31", "2001-02-03" }) {
         int days = (int) count("SELECT TO_DAYS(?)", date);
         assertEquals(days, SQLDate.toDays(date + " 12:00:00"), date);
         assertEquals(date, SQLDate.toDate(days));
      }
      assertEquals(730884, new SQLDate(981173106000L).toDaysGMT()); // 2001-02-03 04:05:06 GMT
      // An impossible date gives day 0, and day 0 gives no date.
      assertEquals(0, SQLDate.toDays("2001-02-29"));
      assertNull(SQLDate.toDate(0));
      assertTrue(SQLDate.selfTest(true));
   }

   @Test
   void eventMessageFilterPassesOneAuthorsNetEventsOnly() throws Exception {
      String filter = "<filter class='cta.anonymizer.emerald.EventMessageFilter'/>";
      // Each output list has one element if EventMessageFilter passed the message on to the
      // archiver, and none if it did not.
      Pipeline pipeline = Xml.pipeline(filter + archiver(URL, ""));
      EmeraldMessage unknown = netEvent(1, null);
      unknown.messageID = 1;
      EmeraldMessage authorless = netEvent(1, null);
      authorless.findField("author_id").isPresent = false;
      // The first author seen, author 1, holds the source: unknown IDs, messages without author_id
      // and author 2 are dropped.
      assertEquals(1, pipeline.run(netEvent(1, null)).size());
      assertEquals(0, pipeline.run(unknown).size());
      assertEquals(0, pipeline.run(authorless).size());
      assertEquals(0, pipeline.run(netEvent(2, null)).size());
      assertEquals(1, pipeline.run(netEvent(1, null)).size());

      // With source_author='false', any author passes.
      pipeline = Xml.pipeline(filter.replace("/>", " source_author='false'/>") + archiver(URL, ""));
      assertEquals(1, pipeline.run(netEvent(1, null)).size());
      assertEquals(1, pipeline.run(netEvent(2, null)).size());

      // Another supplier's certificate cannot take over an author, nor shut its source down.
      EventMessageFilter certified = new EventMessageFilter(Xml.parse(filter));
      EmeraldInterface iface = new EmeraldInterface();
      EmeraldMessageSource first = new EmeraldMessageSource(), other = new EmeraldMessageSource();
      first.set_app_data(EmeraldSSLWrapper.PeerCertificateKey, "supplier A");
      other.set_app_data(EmeraldSSLWrapper.PeerCertificateKey, "supplier B");
      assertFalse(certified.filter(netEvent(1, null), first, iface));
      assertTrue(certified.filter(netEvent(1, null), other, iface));
      assertTrue(first.is_active());
   }
}
