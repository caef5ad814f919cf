/*
 * Checks that a SnortMessageFilter module strips the msg entry from alerts whose gid and sid
 * appear in its gen and sid map files, and leaves other alerts alone. filter writes both maps into
 * the temporary directory and returns the module XML that Xml.pipeline builds. It also checks that
 * bad map lines or a missing attribute leave the pipeline not good.
 */
package cta.anonymizer;

import static org.junit.jupiter.api.Assertions.*;

import cta.Xml;
import cta.anonymizer.values.IntValue;
import cta.example.Pipeline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnortMessageFilterTest {
   @TempDir
   Path dir;

   /**
    * Each call rewrites the same two map files in the per-test directory and puts their paths into
    * the gen_msg_map and sid_msg_map attributes.
    */
   private String filter(String gen, String sid) throws Exception {
      Path genMap = Files.write(dir.resolve("gen-msg.map"), gen.getBytes());
      Path sidMap = Files.write(dir.resolve("sid-msg.map"), sid.getBytes());
      return "<module class='cta.anonymizer.SnortMessageFilter' name='snort' gid_name='gid' sid_name='sid'"
            + " msg_name='msg' gen_msg_map='" + genMap + "' sid_msg_map='" + sidMap + "'/>";
   }

   /**
    * Builds a record keyed by the names that filter sets in gid_name, sid_name and msg_name, with
    * a plain String as the message.
    */
   private static Map alert(int gid, int sid) {
      Map alert = new Hashtable();
      alert.put("gid", new IntValue(gid));
      alert.put("sid", new IntValue(sid));
      alert.put("msg", "some alert");
      return alert;
   }

   @Test
   void dropsTheMessageOfListedAlertsOnly() throws Exception {
      // As asserted below, a sid map line drops the message for gid 1, a gen map line names both
      // gid and sid, and the comment line leaves the map good.
      Pipeline pipeline = Xml.pipeline(filter("# comment\n116 || 150 || decoder\n", "2003 || worm || ref\n"));
      assertTrue(pipeline.good);
      Map listed = (Map) pipeline.run(alert(1, 2003)).get(0);
      Map otherGen = (Map) pipeline.run(alert(116, 150)).get(0);
      Map unlisted = (Map) pipeline.run(alert(1, 2004)).get(0);
      assertFalse(listed.containsKey("msg"));
      assertFalse(otherGen.containsKey("msg"));
      assertEquals("some alert", unlisted.get("msg"));
   }

   @Test
   void mapsWithoutValidLinesOrAttributesAreNotGood() throws Exception {
      // Each case must fail: the gen map has only separators without spaces and gid 0, the sid is
      // not a number, or msg_name is missing.
      assertFalse(Xml.pipeline(filter("1||2||fused\n0 || 5 || zero gid\n", "2003 || worm\n")).good);
      assertFalse(Xml.pipeline(filter("1 || 1 || general\n", "bad || worm\n")).good);
      assertFalse(Xml.pipeline(filter("1 || 1 || general\n", "2003 || worm\n").replace("msg_name='msg'", "")).good);
   }
}
