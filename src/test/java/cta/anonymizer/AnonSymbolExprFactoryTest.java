/*
 * Checks the symbol-expression factory from two sides: its command-line main, run with the
 * standard streams captured, and the factory object itself, filled by ExprParser and then
 * evaluated over a Hashtable of AnonFields keyed by field name. The main helper swaps System.out,
 * System.err and System.in and puts them back afterwards, so each call returns only its own output
 * as {out, err}. The parsed helper builds a factory from comma-separated declarations, each a type
 * and a name, and parses one expression into it; fields builds the record that evaluate tests.
 */
package cta.anonymizer;

import static org.junit.jupiter.api.Assertions.*;

import com.sri.util.expression.ExprParser;

import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.EventValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.PortValue;
import cta.anonymizer.values.ProtocolValue;
import cta.anonymizer.values.StringValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnonSymbolExprFactoryTest {
   /**
    * JUnit gives each test a fresh directory, so a second main call in the same test overwrites
    * expr.txt.
    */
   @TempDir
   Path dir;

   /** Runs main on the expressions (from a file, or from standard input with no file); returns {out, err}. */
   private String[] main(String expressions, boolean fromFile, String... options) throws Exception {
      List<String> args = new ArrayList<String>(Arrays.asList(options));
      // The file path goes after the options, as the last argument; without it, main reads the
      // same text from the replaced System.in.
      if (fromFile)
         args.add(Files.write(dir.resolve("expr.txt"), expressions.getBytes()).toString());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream oldOut = System.out, oldErr = System.err;
      InputStream oldIn = System.in;
      System.setOut(new PrintStream(out, true));
      System.setErr(new PrintStream(err, true));
      System.setIn(new ByteArrayInputStream(expressions.getBytes()));
      // Restoring the streams in finally keeps an exception from main from leaving them captured
      // for later tests.
      try {
         AnonSymbolExprFactory.main(args.toArray(new String[0]));
      } finally {
         System.setOut(oldOut);
         System.setErr(oldErr);
         System.setIn(oldIn);
      }
      return new String[] {out.toString(), err.toString()};
   }

   @Test
   void mainPrintsTheLastExpressionOfAFileWithItsTypeAndSimplifiedForm() throws Exception {
      // The file holds two expressions and only the last is expected in the report, so the first
      // line's event test must not appear; -symbols declares p as a port and event as an event.
      String[] run = main("event == 1\ntrue && (1 < 2) && !(false || \"a\" != \"a\") && p >= 1024 || false\n",
            true, "-symbols", "port p, event event");
      assertTrue(run[0].contains("Parsed (boolean): ((((true && (1 < 2)) && (!(false || (\"a\" != \"a\"))))"
            + " && (port:p >= 1024)) || false)"), run[0]);
      // Each constant part folds away: true && (1 < 2) is true, the negated part is !(false ||
      // false), also true, and || false adds nothing, which leaves only the port comparison.
      assertTrue(run[0].contains("Simplified: (port:p >= 1024)"), run[0]);
      assertFalse(run[0].contains("event:event == 1"), run[0]);
      assertEquals("", run[1]);

      // With no file and no -symbols option, main reads standard input and announces the
      // predefined symbols it uses, among them proto and string.
      run = main("proto == 6 && string == \"x\"\n", false);
      assertTrue(run[0].contains("...Running with pre-defined symbols 'event event, protocol proto, string string'."), run[0]);
      assertTrue(run[0].contains("Parsed (boolean): ((protocol:proto == 6) && (string:string == \"x\"))"), run[0]);
   }

   @Test
   void mainReportsUndeclaredSymbolsTypeMismatchesAndSyntaxErrors() throws Exception {
      String[] undeclared = main("event == 1 && port == 80\n", true);
      String[] mismatch = main("string == 3\n", true);
      // An expression cut off after == must be reported on standard error with its line, and give
      // no Parsed line on standard output.
      String[] syntax = main("event ==\n", true);
      assertTrue(undeclared[0].contains("Invalid: 'port' is undeclared."), undeclared[0]);
      assertTrue(mismatch[0].contains("Invalid: Type mismatch"), mismatch[0]);
      assertTrue(syntax[0].contains("<Error termination>"), syntax[0]);
      assertFalse(syntax[0].contains("Parsed"), syntax[0]);
      assertTrue(syntax[1].contains("line 1: syntax error"), syntax[1]);
   }

   private static AnonSymbolExprFactory parsed(String decls, String expression) throws Exception {
      AnonSymbolExprFactory factory = new AnonSymbolExprFactory(decls.split(","));
      new ExprParser(new StringReader(expression), factory, null).parse();
      return factory;
   }

   private static Hashtable fields(Object[][] values) {
      Hashtable table = new Hashtable();
      for (int i = 0; i < values.length; i++)
         table.put(values[i][0], new AnonField((String) values[i][0], values[i][1]));
      return table;
   }

   @Test
   void evaluateComparesTheFieldValueOfEachTypeAndFailsComparisonsWithoutAField() throws Exception {
      // The seven comparisons are joined by &&, so a single wrong field is enough to make the
      // whole expression fail.
      AnonSymbolExprFactory factory = parsed("port p, event e, protocol pr, int n, string s, ip a, date d1, date d2",
            "p == 80 && e == 7 && pr == 6 && n > 3 && s == \"x\" && a == 10.0.0.1 && d1 < d2");
      Object[][] good = {{"p", new PortValue(80)}, {"e", new EventValue(7)}, {"pr", new ProtocolValue("tcp")},
            {"n", new IntValue(4)}, {"s", new StringValue("x")}, {"a", new IPAddrValue("10.0.0.1")},
            {"d1", new DateTimeValue(1000L)}, {"d2", new DateTimeValue(2000L)}};
      Object[] bad = {new PortValue(81), new EventValue(8), new ProtocolValue("udp"), new IntValue(3),
            new StringValue("y"), new IPAddrValue("10.0.0.2"), new DateTimeValue(3000L)};
      assertEquals(1, factory.evaluate(fields(good)));
      for (int i = 0; i < bad.length; i++) {
         // clone copies only the outer array, so replacing one row leaves good untouched for the
         // next round; round 0, for example, swaps port 80 for 81 and nothing else.
         Object[][] oneBad = good.clone();
         oneBad[i] = new Object[] {good[i][0], bad[i]};
         assertEquals(0, factory.evaluate(fields(oneBad)), "field " + good[i][0]);
      }

      // With no field present, p != 80 gives 0 while !(p == 80) gives 1, so a comparison on a
      // missing field is false rather than its negation being true; an expression that fails to
      // parse evaluates to -1.
      Hashtable none = new Hashtable();
      assertEquals(0, parsed("port p", "p != 80").evaluate(none));
      assertEquals(1, parsed("port p", "!(p == 80)").evaluate(none));
      assertEquals(-1, parsed("port p", "p ==\n").evaluate(none));
   }

   @Test
   void redeclaredSymbolsAndMalformedDeclarationsGoToYyerror() {
      final List<String> errors = new ArrayList<String>();
      // yyerror is overridden to collect the messages, and they are already there once the
      // constructor returns. The second declaration, padded and upper case, raises no error;
      // string n conflicts with int n, while int and int a b have too few or too many words.
      AnonSymbolExprFactory factory = new AnonSymbolExprFactory(
            new String[] {"int n", " INT n ", "string n", "int", "int a b"}) {
         public void yyerror(String msg) {
            errors.add(msg);
         }
      };
      assertEquals("[" + "'n' was re-declared as 'string' but was previously 'int', "
            + "Invalid symbol declaration: 'int', Invalid symbol declaration: 'int a b']", errors.toString());
      // After the conflict the first declaration stands, so n is still an int.
      assertEquals("int:n", factory.newSymbol("n").toString());
   }
}
