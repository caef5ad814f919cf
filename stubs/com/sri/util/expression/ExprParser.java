// Stand-in written from this project's callers (cta.anonymizer.AnonSymbolExprFactory): a small
// recursive-descent parser for typed logical expressions, one per line or per ';'.
package com.sri.util.expression;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;

/**
 * Grammar (lowest precedence first):
 * <pre>
 *   input   := { [or] (NEWLINE | ';') } EOF
 *   or      := and { "||" and }
 *   and     := unary { "&amp;&amp;" unary }
 *   unary   := "!" unary | compare
 *   compare := atom [ ("==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=") atom ]
 *   atom    := "(" or ")" | number | real | "string" | a.b.c.d | true | false | identifier
 * </pre>
 * Identifiers become symbols through the factory's newSymbol; syntax errors go to its yyerror.
 */
public class ExprParser {
   private static final int T_EOF = 0;
   private static final int T_END = 1;
   private static final int T_OR = 2;
   private static final int T_AND = 3;
   private static final int T_NOT = 4;
   private static final int T_LPAR = 5;
   private static final int T_RPAR = 6;
   private static final int T_CMP = 7;
   private static final int T_CONST = 8;
   private static final int T_IDENT = 9;
   private static final int T_ERROR = 10;

   private final Reader _reader;
   private final SymbolExprFactory _factory;
   private boolean _debug = false;
   private AbstractExpr _lastExpr = null;

   private int _pushed = -1;
   private int _line = 1;
   private int _tok;
   private String _text;
   private Object _value;

   /** The third argument is not used. */
   public ExprParser(Reader reader, SymbolExprFactory factory, Object unused) {
      _reader = reader;
      _factory = factory;
   }

   /** Prints a trace of the tokens read and the expressions built. */
   public void setDebug(boolean debug) {
      _debug = debug;
   }

   /** The last expression read; null if it failed or none was read. */
   public AbstractExpr lastExpr() {
      return _lastExpr;
   }

   /** Reads expressions to the end of input; each one read is recorded in the factory. */
   public void parse() throws IOException {
      lexSafe();
      while (_tok != T_EOF) {
         if (_tok == T_END) {
            lexSafe();
            continue;
         }
         try {
            if (_tok == T_ERROR)
               throw new SyntaxError(_text);
            AbstractExpr expr = parseOr();
            if (_tok != T_END && _tok != T_EOF)
               throw unexpected();
            trace("expression: " + expr);
            _lastExpr = expr;
         } catch (SyntaxError e) {
            _factory.yyerror("line " + _line + ": " + e.getMessage());
            _lastExpr = null;
            if (_tok != T_END && _tok != T_EOF)
               skipStatement();
         }
         _factory._abstractExpr = _lastExpr;
      }
   }

   private AbstractExpr parseOr() throws IOException, SyntaxError {
      AbstractExpr expr = parseAnd();
      while (_tok == T_OR) {
         lex();
         expr = built(new LogicExpr(true, expr, parseAnd()));
      }
      return expr;
   }

   private AbstractExpr parseAnd() throws IOException, SyntaxError {
      AbstractExpr expr = parseUnary();
      while (_tok == T_AND) {
         lex();
         expr = built(new LogicExpr(false, expr, parseUnary()));
      }
      return expr;
   }

   private AbstractExpr parseUnary() throws IOException, SyntaxError {
      if (_tok == T_NOT) {
         lex();
         return built(new NotExpr(parseUnary()));
      }
      AbstractExpr expr = parseAtom();
      if (_tok == T_CMP) {
         String op = _text;
         lex();
         expr = built(new CompareExpr(op, expr, parseAtom()));
      }
      return expr;
   }

   private AbstractExpr parseAtom() throws IOException, SyntaxError {
      AbstractExpr expr;
      if (_tok == T_LPAR) {
         lex();
         expr = parseOr();
         if (_tok != T_RPAR)
            throw unexpected();
      } else if (_tok == T_CONST) {
         expr = built(new ConstExpr(_value));
      } else if (_tok == T_IDENT) {
         expr = built(_factory.newSymbol(_text));
      } else {
         throw unexpected();
      }
      lex();
      return expr;
   }

   private AbstractExpr built(AbstractExpr expr) {
      trace("built " + expr);
      return expr;
   }

   private SyntaxError unexpected() {
      if (_tok == T_EOF)
         return new SyntaxError("syntax error: unexpected end of input");
      if (_tok == T_END)
         return new SyntaxError("syntax error: unexpected end of expression");
      return new SyntaxError("syntax error at '" + _text + "'");
   }

   private void trace(String msg) {
      if (_debug)
         System.out.println("[parse] " + msg);
   }

   // Tokenizer

   private int read() throws IOException {
      int c = _pushed;
      _pushed = -1;
      return c >= 0 ? c : _reader.read();
   }

   /** Skips the rest of a statement in error, up to and including its ';' or newline. */
   private void skipStatement() throws IOException {
      int c;
      do {
         c = read();
      } while (c != -1 && c != ';' && c != '\n');
      if (c == '\n')
         _line++;
      lexSafe();
   }

   /** Reads the next token; a bad token becomes T_ERROR with the message in _text. */
   private void lexSafe() throws IOException {
      try {
         lex();
      } catch (SyntaxError e) {
         _tok = T_ERROR;
         _text = e.getMessage();
      }
   }

   private void lex() throws IOException, SyntaxError {
      if (_tok == T_END && "\n".equals(_text))
         _line++;
      _tok = T_ERROR;
      _value = null;
      int c = read();
      while (c == ' ' || c == '\t' || c == '\r')
         c = read();
      if (c == -1) {
         _tok = T_EOF;
         _text = "<end of input>";
      } else if (c == '\n' || c == ';') {
         _tok = T_END;
         _text = String.valueOf((char) c);
      } else if (c == '(' || c == ')') {
         _tok = c == '(' ? T_LPAR : T_RPAR;
         _text = String.valueOf((char) c);
      } else if (c == '&' || c == '|') {
         int d = read();
         if (d != c) {
            _pushed = d;
            throw new SyntaxError("syntax error: '" + (char) c + "' must be doubled");
         }
         _tok = c == '&' ? T_AND : T_OR;
         _text = c == '&' ? "&&" : "||";
      } else if (c == '!' || c == '=' || c == '<' || c == '>') {
         int d = read();
         if (d == '=') {
            _tok = T_CMP;
            _text = (char) c + "=";
         } else {
            _pushed = d;
            if (c == '=')
               throw new SyntaxError("syntax error: '=' must be '=='");
            _tok = c == '!' ? T_NOT : T_CMP;
            _text = String.valueOf((char) c);
         }
      } else if (c == '"') {
         lexString();
      } else if (Character.isDigit((char) c) || c == '-') {
         lexNumber(c);
      } else if (Character.isLetter((char) c) || c == '_') {
         StringBuilder sb = new StringBuilder();
         while (c != -1 && (Character.isLetterOrDigit((char) c) || c == '_')) {
            sb.append((char) c);
            c = read();
         }
         _pushed = c;
         _text = sb.toString();
         if (_text.equals("true") || _text.equals("false")) {
            _tok = T_CONST;
            _value = Boolean.valueOf(_text);
         } else {
            _tok = T_IDENT;
         }
      } else {
         throw new SyntaxError("syntax error: unexpected character '" + (char) c + "'");
      }
      trace("token " + _text.replace("\n", "\\n"));
   }

   /** A double-quoted string; a backslash takes the next character as it is. */
   private void lexString() throws IOException, SyntaxError {
      StringBuilder sb = new StringBuilder();
      int c = read();
      while (c != '"') {
         if (c == '\\')
            c = read();
         if (c == -1 || c == '\n') {
            _pushed = c;
            throw new SyntaxError("syntax error: unterminated string");
         }
         sb.append((char) c);
         c = read();
      }
      _tok = T_CONST;
      _value = sb.toString();
      _text = "\"" + _value + "\"";
   }

   /** An integer (Long), a real with one dot (Double), or a dotted IPv4 address. */
   private void lexNumber(int c) throws IOException, SyntaxError {
      StringBuilder sb = new StringBuilder();
      sb.append((char) c);
      c = read();
      while (c != -1 && (Character.isDigit((char) c) || c == '.')) {
         sb.append((char) c);
         c = read();
      }
      _pushed = c;
      _text = sb.toString();
      String[] parts = _text.split("\\.", -1);
      try {
         if (parts.length == 1) {
            _value = Long.valueOf(_text);
         } else if (parts.length == 2) {
            _value = Double.valueOf(_text);
         } else if (parts.length == 4) {
            byte[] addr = new byte[4];
            for (int i = 0; i < 4; i++) {
               int part = Integer.parseInt(parts[i]);
               if (part < 0 || part > 255 || parts[i].startsWith("-"))
                  throw new NumberFormatException();
               addr[i] = (byte) part;
            }
            _value = InetAddress.getByAddress(addr);
         } else {
            throw new NumberFormatException();
         }
      } catch (NumberFormatException e) {
         throw new SyntaxError("syntax error: bad number or address '" + _text + "'");
      }
      _tok = T_CONST;
   }

   private static class SyntaxError extends Exception {
      SyntaxError(String msg) {
         super(msg);
      }
   }
}
