/*
 * Builds each anonymizer job from XML with Xml.pipeline, runs records from Pipeline.Records
 * through it, and checks what comes out of the last module. Because Pipeline builds config entries
 * in order, the POLICY service comes first and is registered by name before any processor looks it
 * up. Records mix typed fields with an untyped msg, which Pipeline.Value turns into a StringValue.
 */
package cta.anonymizer;

import static org.junit.jupiter.api.Assertions.*;

import cta.CTAField;
import cta.Xml;
import cta.anonymizer.values.HMACValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.PortValue;
import cta.anonymizer.values.SHA1Value;
import cta.example.Pipeline;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The anonymizer jobs, each built from XML and run through the example host. */
class AnonymizerJobsTest {
   /**
    * src gets HMAC under key k, dst gets SHA-1, sport is replaced by 7 and priority is removed;
    * event, time, proto and msg have no rule and are kept.
    */
   static final String POLICY = "<service name='policy' class='cta.anonymizer.AnonPolicyModule'>"
         + "<HMAC_Key>k</HMAC_Key><Rule_List><src action='HMAC'/><dst action='SHA1'/>"
         + "<sport action='replaced' value='7'/><priority action='removed'/></Rule_List></service>";

   /**
    * Only the source address, the source port and the time vary between records; the time text is
    * in the month/day-hour:minute:second form that these tests give DateTimeValue.
    */
   static String record(String src, String sport, String time) {
      return "<record><event type='event'>1000</event><src type='ip'>" + src + "</src><sport type='port'>"
            + sport + "</sport><dst type='ip'>192.168.7.9</dst><time type='date'>" + time + "</time>"
            + "<priority type='int'>2</priority><proto type='protocol'>tcp</proto><msg>probe</msg></record>";
   }

   static List records(String records) throws Exception {
      return Pipeline.Records(Xml.parse("<records>" + records + "</records>"));
   }

   /**
    * Aggregated output stores its fields as CTAFields, so the value is read through that type.
    */
   static Object value(Map message, String key) {
      return ((CTAField) message.get(key)).value;
   }

   @Test
   void anonymizesEveryFieldByTheNamedPolicy() throws Exception {
      Pipeline pipeline = Xml.pipeline(POLICY + "<module class='cta.anonymizer.AnonProcModule'><Policy>policy</Policy></module>");
      // Records returns the record followed by a finished signal; only the record is run here, and
      // the first output is the anonymized map.
      Map out = (Map) pipeline.run(records(record("10.1.2.3", "40001", "08/20-12:34:56.1")).get(0)).get(0);
      AnonField src = (AnonField) out.get("src");
      // The expected HMAC is computed over the four address bytes, as AnonPolicyModule.bytes does
      // for an IPAddrValue, not over the dotted text.
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec("k".getBytes(), "HmacSHA1"));
      assertArrayEquals(mac.doFinal(InetAddress.getByName("10.1.2.3").getAddress()), ((HMACValue) src.getValue()).value);
      assertEquals(4, src.getAction());
      byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(InetAddress.getByName("192.168.7.9").getAddress());
      assertArrayEquals(sha1, ((SHA1Value) ((AnonField) out.get("dst")).getValue()).value);
      Object sport = ((AnonField) out.get("sport")).getValue();
      // The replaced value keeps its PortValue class, which getValue gives only through the
      // IntValue duplicate branch, and takes the rule's value 7.
      assertEquals(PortValue.class, sport.getClass());
      assertEquals(7, ((PortValue) sport).value);
      assertNull(((AnonField) out.get("priority")).getValue());
      assertEquals("probe", ((AnonField) out.get("msg")).getValue().toString());
   }

   @Test
   void policyAndProcessorConfigurationErrors() throws Exception {
      // Each config fails in a different way: a policy name with no service, a service that is not
      // a policy, an unknown child in the processor, no Policy at all, and a rule action this
      // policy does not carry out.
      assertFalse(Xml.pipeline("<module class='cta.anonymizer.AnonProcModule'><Policy>none</Policy></module>").good);
      assertFalse(Xml.pipeline("<service name='notpolicy' class='cta.example.FieldValues'/>"
            + "<module class='cta.anonymizer.AnonProcModule'><Policy>notpolicy</Policy></module>").good);
      assertFalse(Xml.pipeline(POLICY + "<module class='cta.anonymizer.AnonProcModule'><Policy>policy</Policy><Other/></module>").good);
      assertFalse(Xml.pipeline("<module class='cta.anonymizer.AnonProcModule'/>").good);
      assertFalse(Xml.pipeline("<service name='p2' class='cta.anonymizer.AnonPolicyModule'><Rule_List><a action='PPRE'/></Rule_List></service>").good);
   }

   @Test
   void aggregatesAlertsByMergeRulesUntilFlushed() throws Exception {
      // event and dst form the key, and both records share event 1000 and dst, so they merge into
      // one incident. The earlier time is copied to alert_start, the later one is renamed
      // alert_end, and priority is dropped.
      Pipeline pipeline = Xml.pipeline("<module class='cta.anonymizer.Aggregation'><Merge_List><event type='key'/>"
            + "<dst type='key'/><time type='minimum' copy='alert_start'/><time type='maximum' rename='alert_end'/>"
            + "<src/><priority type='remove'/></Merge_List></module>");
      List in = records(record("10.1.2.3", "1", "08/20-12:34:56.0") + record("10.1.2.4", "2", "08/20-12:35:10.0")
            + "<signal what='flush'/>");
      // Nothing comes out while incidents are held; the flush signal releases the one incident and
      // then passes on itself.
      assertTrue(pipeline.run(in.get(0)).isEmpty());
      assertTrue(pipeline.run(in.get(1)).isEmpty());
      List out = pipeline.run(in.get(2));
      assertEquals(2, out.size());
      Map merged = (Map) out.get(0);
      assertEquals(2, ((IntValue) value(merged, "incident_count")).value);
      assertEquals(2, ((AggregationVector) merged.get("src")).size());
      // alert_start came from 12:34:56 and alert_end from 12:35:10, so start sorts first.
      assertTrue(((Comparable) value(merged, "alert_start")).compareTo(value(merged, "alert_end")) < 0);
      assertFalse(merged.containsKey("priority") || merged.containsKey("time"));
      // The signal comes out after the released incident, as the very same object.
      assertSame(in.get(2), out.get(1));
   }

   @Test
   void printsEachMessageThroughItsFormat(@TempDir Path dir) throws Exception {
      // The output attribute names ${cta.test.dir}, so this system property puts the log into the
      // temporary directory.
      System.setProperty("cta.test.dir", dir.toString());
      Pipeline pipeline = Xml.pipeline(POLICY + "<module class='cta.anonymizer.AnonProcModule'><Policy>policy</Policy></module>"
            + "<module class='cta.anonymizer.LogOutputModule' output='${cta.test.dir}/out.log'"
            + " format='%event\\t%priority %sport %proto/%proto\\n%gone %unset'><logoutputdefault name='gone' value='dflt'/>"
            + "<asobject name='proto'/></module>");
      List in = records(record("10.1.2.3", "40001", "08/20-12:34:56.0"));
      for (int i = 0; i < in.size(); i++)
         pipeline.run(in.get(i));
      // priority prints <removed>, sport the replaced 7, and proto its number 6 both times; gone
      // takes its default dflt, and unset, which has no default, prints N/A. The finished signal
      // is run too before the file is read.
      assertEquals("1000\t<removed> 7 6/6\ndflt N/A\n", new String(Files.readAllBytes(dir.resolve("out.log"))));
   }
}
