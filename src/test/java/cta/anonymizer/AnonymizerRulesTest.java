/*
 * Checks the smaller rules the anonymizer jobs rest on: how an AnonField applies and remembers
 * policies, which merge rules and limits Aggregation accepts and when it releases incidents, how
 * AggregationVector counts merges, how ProtocolValue reads names and numbers, and what
 * LogOutputModule requires. The helpers build a policy straight from a Rule_List, an Aggregation
 * keyed on event with the minimum start and the maximum end, and one-record alerts through
 * Pipeline.Records.
 */
package cta.anonymizer;

import static org.junit.jupiter.api.Assertions.*;

import cta.CTAField;
import cta.Xml;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.ProtocolValue;
import cta.anonymizer.values.SHA1Value;
import cta.anonymizer.values.StringValue;
import cta.example.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules that the anonymizer jobs rest on. */
class AnonymizerRulesTest {
   /**
    * The policy is built directly, without the host, so it is not registered under any service
    * name.
    */
   static AnonPolicyModule policy(String rules) throws Exception {
      return new AnonPolicyModule(Xml.parse("<service><Rule_List>" + rules + "</Rule_List></service>"));
   }

   @Test
   void anonFieldCachesEachPolicyAndARemovalSticks() throws Exception {
      AnonPolicy sha1 = policy("<x action='SHA1'/>");
      AnonPolicy remove = policy("<x action='removed'/>");
      AnonField field = new AnonField("x", new StringValue("v"));
      // The first apply computes the value; applying the same policy again returns the very same
      // object, so the result is kept per policy.
      Object hashed = field.apply(sha1);
      assertTrue(hashed instanceof SHA1Value);
      assertSame(hashed, field.apply(sha1));
      // Removal under a second policy does not discard the SHA-1 result kept for the first, but
      // getValue, getAction and getPolicy then report the removal, action 2.
      assertNull(field.apply(remove));
      assertSame(hashed, field.apply(sha1));
      assertNull(field.getValue());
      assertEquals(2, field.getAction());
      assertSame(remove, field.getPolicy());
   }

   static Pipeline aggregation(String settings) throws Exception {
      return Xml.pipeline("<module class='cta.anonymizer.Aggregation'><Merge_List><event type='key'/>"
            + "<start type='minimum'/><end type='maximum'/></Merge_List>" + settings + "</module>");
   }

   /**
    * The alert's event is a plain int field; get(0) drops the finished signal that Records
    * appends.
    */
   static Object alert(int event, String start, String end) throws Exception {
      return Pipeline.Records(Xml.parse("<records><record><event type='int'>" + event + "</event><start type='date'>"
            + start + "</start><end type='date'>" + end + "</end></record></records>")).get(0);
   }

   @Test
   void mergeRulesWithAnInvalidAttributeSetAreRefused() throws Exception {
      // Each set must be refused: remove with a rename, gkey without a group, both copy and
      // rename, type sum, and group g holding keys and a gkey together.
      String[] rules = { "<a type='remove' rename='b'/>", "<a type='gkey'/>", "<a copy='b' rename='c'/>", "<a type='sum'/>",
            "<a type='key' group='g'/><b type='gkey' group='g'/><c type='key' group='g'/>" };
      for (int i = 0; i < rules.length; i++)
         assertFalse(Xml.pipeline("<module class='cta.anonymizer.Aggregation'><Merge_List>" + rules[i]
               + "</Merge_List></module>").good, rules[i]);
   }

   @Test
   void countAndDurationLimitsReleaseAnIncidentAtOnce() throws Exception {
      // With a maximum count of 2, the first alert is held, and the second, which shares event 1,
      // brings the incident to 2 and releases it at once.
      Pipeline counted = aggregation("<Maximum_Incident_Count>2</Maximum_Incident_Count>");
      assertTrue(counted.run(alert(1, "08/20-10:00:00.0", "08/20-10:00:01.0")).isEmpty());
      assertEquals(1, counted.run(alert(1, "08/20-10:00:02.0", "08/20-10:00:03.0")).size());
      // With a 60000 ms limit from start to end, event 2 spans exactly 60 s and is released alone.
      // Event 3's first alert spans 59 s and is held; the second stretches it from 10:00:00 to
      // 10:01:00, which is 60 s, and releases it.
      Pipeline timed = aggregation("<Maximum_Incident_Duration>60000</Maximum_Incident_Duration>"
            + "<Event_Start_Field>start</Event_Start_Field><Event_End_Field>end</Event_End_Field>");
      assertEquals(1, timed.run(alert(2, "08/20-10:00:00.0", "08/20-10:01:00.0")).size());
      assertTrue(timed.run(alert(3, "08/20-10:00:00.0", "08/20-10:00:59.0")).isEmpty());
      assertEquals(1, timed.run(alert(3, "08/20-10:00:30.0", "08/20-10:01:00.0")).size());
      assertFalse(aggregation("<Percent_Flush>100</Percent_Flush>").good);
   }

   @Test
   void flushSignalsReleaseTheOldestBySize() throws Exception {
      // The library holds four incidents, so a fifth distinct event pushes out the oldest, which
      // is event 1.
      Pipeline pipeline = aggregation("<Library_Size>4</Library_Size><Oldest_Flush>1</Oldest_Flush>"
            + "<Percent_Flush>50</Percent_Flush><Size_Flush>1</Size_Flush>");
      for (int event = 1; event <= 4; event++)
         assertTrue(pipeline.run(alert(event, "08/20-10:00:00.0", "08/20-10:00:00.0")).isEmpty());
      List out = pipeline.run(alert(5, "08/20-10:00:00.0", "08/20-10:00:00.0"));
      assertEquals(1, ((IntValue) ((AnonField) ((Map) out.get(0)).get("event")).value).value);
      // Each output of 2 is one incident followed by the signal itself, so every flush, and
      // finally the finished signal, releases one of the incidents still held.
      assertEquals(2, pipeline.run(new com.sri.mps.MPSSignal("flush_oldest")).size());
      assertEquals(2, pipeline.run(new com.sri.mps.MPSSignal("flush_percent")).size());
      assertEquals(2, pipeline.run(new com.sri.mps.MPSSignal("flush_size")).size());
      assertEquals(2, pipeline.run(new com.sri.mps.MPSSignal_Finished()).size());
   }

   @Test
   void aCopiedFieldKeepsACountOfItsOwn() throws Exception {
      Pipeline pipeline = Xml.pipeline("<module class='cta.anonymizer.Aggregation'><Merge_List><dst type='key'/>"
            + "<dst type='gkey' group='g' copy='dst'/></Merge_List></module>");
      List alerts = Pipeline.Records(Xml.parse("<records><record><dst>a</dst></record><record><dst>a</dst></record></records>"));
      pipeline.run(alerts.get(0));
      pipeline.run(alerts.get(1));
      Map merged = (Map) pipeline.run(new com.sri.mps.MPSSignal_Finished()).get(0);
      Map copied = (Map) ((List) merged.get("g")).get(0);
      assertEquals(2, count(merged.get("dst")));
      assertEquals(2, count(copied.get("dst")));
   }

   @Test
   void mergingIntoAFieldWithoutACounterCountsBoth() {
      // A CTAField merged in without an incident_count attribute counts as one, so the second
      // merge gives 2.
      AggregationVector list = new AggregationVector();
      list.merge(new CTAField("dst", "a"));
      assertEquals(2, count(list.merge(new CTAField("dst", "a"))));
   }

   /**
    * The count hangs on the merged field as an incident_count attribute, a CTAField holding an
    * IntValue.
    */
   static int count(Object field) {
      return ((IntValue) ((CTAField) ((CTAField) field).getAttribute("incident_count")).value).value;
   }

   @Test
   void protocolNamesAndNumbers() {
      // Names match whatever their case and hex numbers are read, so 0x11 is 17, udp; an unknown
      // name becomes raw, and a number with no name prints as its digits.
      assertEquals(6, new ProtocolValue("TCP").value);
      assertEquals("udp", new ProtocolValue("0x11").toString());
      assertEquals("raw", new ProtocolValue("bogus").toString());
      assertEquals("250", new ProtocolValue(250).toString());
   }

   @Test
   void logOutputNeedsAFormatAndItsOwnChildrenOnly() throws Exception {
      // The module is refused without a format, with an unknown child element, or with an output
      // path it cannot open.
      assertFalse(Xml.pipeline("<module class='cta.anonymizer.LogOutputModule'/>").good);
      assertFalse(Xml.pipeline("<module class='cta.anonymizer.LogOutputModule' format='%a'><other/></module>").good);
      assertFalse(Xml.pipeline("<module class='cta.anonymizer.LogOutputModule' format='%a' output='/no/such/dir/x'/>").good);
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true));
      // With no output attribute the module prints to standard output; neither a nor b is in the
      // empty record, so the default named -missing- fills both.
      try {
         Pipeline pipeline = Xml.pipeline("<module class='cta.anonymizer.LogOutputModule' format='[%a|%b]'>"
               + "<logoutputdefault name='-missing-' value='?'/></module>");
         pipeline.run(new java.util.Hashtable());
      } finally {
         System.setOut(out);
      }
      assertEquals("[?|?]" + System.lineSeparator(), bytes.toString());
   }
}
