package cta.anonymizer;

import com.sri.util.expression.AbstractExpr;
import com.sri.util.expression.ExprConstants;
import com.sri.util.expression.ExprParser;
import com.sri.util.expression.SymbolExpr;
import com.sri.util.expression.SymbolExprFactory;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is the so-called factory class for new SymbolExpr objects. It keeps
 * track of all of the symbols found in the input expression (using the
 * ExprParser) and their associated "types". The types are used to ensure the
 * validity of the expression when evaluated.
 */

public class AnonSymbolExprFactory extends SymbolExprFactory implements ExprConstants {
   public static final String version_string = "$Id: AnonSymbolExprFactory.java,v 1.17 2007/02/08 17:59:26 mwfong Exp $";

   /**
    * Constructor. Takes a list of symbol declarations and their associated
    * types.
    * 
    * @param decls
    *           List of type declarations representing an array of declarations
    *           where each element is a type name followed by one or more spaces
    *           and then the symbol name. The type name should identify one of
    *           the variable types (e.g., int, real, string, date, ip, boolean,
    *           port, event, protocol or synthetic).
    */

   public AnonSymbolExprFactory(String[] decls) {
      for (int i = 0; i < decls.length; i++) {
         String decl = decls[i].trim();

         // A declaration must be exactly a type and a name separated by whitespace; anything else
         // is reported through yyerror.
         String tokens[] = decl.split("\\s+");
         if (tokens.length == 2) {
            String typeStr = tokens[0];
            String nameStr = tokens[1];
            byte exprCode = AnonSymbolExpr.TypeNameToCodeType(typeStr);
            AnonSymbolExpr symExpr = (AnonSymbolExpr) _symExprTable.get(nameStr);
            if (symExpr == null) {
               symExpr = new AnonSymbolExpr(nameStr, exprCode);
               _symExprTable.put(nameStr, symExpr);
            } else if (symExpr.exprCode != exprCode) {
               this.yyerror("'" + nameStr + "' was re-declared as '" + typeStr +
                       "' but was previously '" + symExpr.codeString() + "'");
            }
         } else
            this.yyerror("Invalid symbol declaration: '" + decl + "'");
      }
   }

   /**
    * Retrieves an existing or creates a new symbol with the specified name.
    * 
    * @param symName
    *           the name of the symbol to be found or created
    * 
    * @return the SymbolExpr object matching the name and type found or created
    */

   public SymbolExpr newSymbol(String symName) {
      SymbolExpr symExpr = (SymbolExpr) this._symExprTable.get(symName);
      if (symExpr == null) {
         // Code 0 means undeclared; validate later rejects it instead of failing here during
         // parsing.
         symExpr = new AnonSymbolExpr(symName, ECodeUndeclared);
         this._symExprTable.put(symName, symExpr);
      }
      return symExpr;
   }

   /**
    * Evaluates the Expression tree using the specified Hash Table as a symbol
    * table for field values used in the evaluation.
    * 
    * @param varTable
    *           hash table containing the variable names and associated values
    * 
    * @return the result of the expression passed to this factory
    */

   public int evaluate(Hashtable varTable) {
      if (this._abstractExpr != null) {
         Set setIn = _symExprTable.entrySet();
         Iterator iter = setIn.iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            AnonSymbolExpr symExpr = (AnonSymbolExpr) entry.getValue();
            AnonField anonField = (AnonField) varTable.get(key);
            // A symbol with no field in varTable is left to canEvaluate to decide, and evaluate is
            // only called when a field exists, so anonField is not null there.
            if (symExpr.canEvaluate(anonField != null)) {
               // A null policy yields the raw value, so expressions test unanonymized data.
               symExpr.evaluate(anonField.apply(null));
            }
         }
         return super.evaluate();
      }
      // -1 means no expression has been parsed into this factory.
      return -1;
   }

   private Hashtable _symExprTable = new Hashtable();

   /**
    * A simple test method to try out the symbol factory via an expression
    * entered at the command line or contained in the specified input file.
    */

   public static void main(String args[]) throws IOException {
      // Default variables:
      String symDecl = "event event, protocol proto, string string";

      System.out.println("BYACC/Java Logical Expression Test");

      // Parse command line arguments
      boolean fDebug = false;
      String fileIn = null;
      boolean interactive = true;

      for (int i = 0; i < args.length; i++) {
         String argStr = args[i];
         if (argStr.startsWith("-")) {
            if (argStr.equals("-debug")) {
               fDebug = true;
            } else if (argStr.equals("-symbols")) {
               if (i + 1 < args.length) {
                  // Consumes the following argument as the declarations and skips it.
                  symDecl = args[++i];
               } else {
                  System.err.println("Warning: missing -symbols value.");
               }
            }
         } else if (fileIn == null) {
            fileIn = argStr;
            interactive = false;
         }
      }

      Reader reader;
      if (interactive) {
         System.out.println("...Running with pre-defined symbols '" + symDecl + "'.");
         System.out.println("[Quit with CTRL-D]");
         System.out.print("Expression: ");
         reader = new InputStreamReader(System.in);
      } else {
         reader = new FileReader(fileIn);
      }

      // Initialize input file readers and symbol factory
      AnonSymbolExprFactory symFactory = new AnonSymbolExprFactory(
              symDecl.split(","));
      ExprParser yyparser = new ExprParser(reader, symFactory, null);
      yyparser.setDebug(fDebug);

      // Process inputs
      yyparser.parse();

      if (interactive) {
         System.out.println();
      }

      AbstractExpr anExpr = yyparser.lastExpr();
      if (anExpr != null) {
         try {
            anExpr.validate();
         } catch (Exception e) {
            System.out.println("Invalid: " + e.getMessage());
         }
         System.out.println("Parsed (" + AnonSymbolExpr.TypeString(anExpr.exprResType)
                                 + "): " + anExpr.toString());
         System.out.println("Simplified: " + anExpr.simplify());
      } else
         System.out.println("<Error termination>");

   }
}
// end of AnonSymbolExprFactory.java
