/*
 * Checks that an EmeraldMessageDump module prints each EmeraldMessage to a file, to standard
 * output or to standard error, and passes the same message on. A finished signal yields no output.
 * Without verbose, fields that hold no value are left out of the dump. With verbose='true' they
 * are printed too, as author_id is here. Bad settings leave the pipeline not good.
 */
package cta.anonymizer.emerald;

import static org.junit.jupiter.api.Assertions.*;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldNetEvent;
import com.sri.mps.MPSSignal_Finished;

import cta.Xml;
import cta.example.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmeraldMessageDumpTest {
   @TempDir
   Path dir;

   /**
    * verbose is raw attribute text with its leading space, or empty. output is "out", "err" or a
    * file path.
    */
   static String dump(String output, String verbose) {
      return "<module class='cta.anonymizer.emerald.EmeraldMessageDump'" + verbose + "><Output>" + output
            + "</Output></module>";
   }

   /** Passes a NetEvent (observer_id 17, endpoints holding hit_count 3) and a finished signal. */
   static void dumpOne(Pipeline pipeline) throws Exception {
      // dumpOne sets only observer_id and one endpoints entry, so author_id stays empty, as the
      // assertions below require.
      EmeraldMessage message = new EmeraldNetEvent().getMessage();
      message.findField("observer_id").setValue(Long.valueOf(17));
      // Type -1 leaves the choice of type to setValue, and the dump shows eTypeInt for an Integer.
      EmeraldMessageField hits = new EmeraldMessageField("hit_count", (byte) -1);
      hits.setValue(Integer.valueOf(3));
      message.findField("endpoints").getFieldVector().add(hits);
      // The module returns the very object it was given, and the finished signal produces nothing.
      assertSame(message, pipeline.run(message).get(0));
      assertTrue(pipeline.run(new MPSSignal_Finished()).isEmpty());
   }

   @Test
   void dumpsToAFileOutOrErrVerboseOrNot() throws Exception {
      Path file = dir.resolve("dump.txt");
      dumpOne(Xml.pipeline(dump(file.toString(), "")));
      String text = new String(Files.readAllBytes(file), "UTF-8");
      assertTrue(text.contains("EmeraldMessage ID=1349020012"));
      assertTrue(text.contains("  [2]: observer_id (eTypeLong), value=17 (11)"));
      assertTrue(text.contains("  [12]: endpoints (eTypeFieldArray), values[1]:\n    [0]: hit_count (eTypeInt), value=3"));
      // Without verbose, the empty author_id field is not printed.
      assertFalse(text.contains("author_id"));

      // Both streams are restored in finally, so a failing setup cannot leave later tests writing
      // into these buffers.
      PrintStream out = System.out, err = System.err;
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
      try {
         System.setOut(new PrintStream(outBytes, true));
         System.setErr(new PrintStream(errBytes, true));
         // Two modules in one pipeline: the first writes non-verbose to out, the second writes
         // verbose to err, and the message passes through both.
         dumpOne(Xml.pipeline(dump("out", "") + dump("err", " verbose='true'")));
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      assertTrue(outBytes.toString().contains("observer_id (eTypeLong), value=17"));
      assertFalse(outBytes.toString().contains("author_id"));
      assertTrue(errBytes.toString().contains("  [0]: author_id (eTypeByteArray), no values."));
   }

   @Test
   void badSettingsAreNotGood() throws Exception {
      // Each setting must be rejected at setup: a verbose value other than true or false, a blank
      // output, and a file in a directory that does not exist.
      assertFalse(Xml.pipeline(dump("out", " verbose='maybe'")).good);
      assertFalse(Xml.pipeline(dump(" ", "")).good);
      assertFalse(Xml.pipeline(dump(dir.resolve("no/such/dir/dump.txt").toString(), "")).good);
   }
}
