// Stand-in written from this project's callers: the logging base class. Each call prints one
// line "LEVEL: text" to System.err.
package com.sri.util;

public class Logger {
   /** Level names by level: 1 error, 2 warning, 3 significant, 4 informative, 5 trivial. */
   protected static final String[] LevelNames = { null, "ERROR", "WARNING", "SIGNIFICANT",
      "INFORMATIVE", "TRIVIAL" };

   public Logger() {
   }

   public static void LogError(Object what) {
      Log(1, new Object[] { what });
   }

   public static void LogWarning(Object what) {
      Log(2, new Object[] { what });
   }

   public static void LogSignificant(Object what) {
      Log(3, new Object[] { what });
   }

   public static void LogInformative(Object what) {
      Log(4, new Object[] { what });
   }

   public static void LogTrivial(Object what) {
      Log(5, new Object[] { what });
   }

   public void logError(Object... parts) {
      Log(1, parts);
   }

   public void logWarning(Object... parts) {
      Log(2, parts);
   }

   public void logSignificant(Object... parts) {
      Log(3, parts);
   }

   public void logInformative(Object... parts) {
      Log(4, parts);
   }

   public void logTrivial(Object... parts) {
      Log(5, parts);
   }

   public void log(int level, String text) {
      Log(level, new Object[] { text });
   }

   /** Prints the parts concatenated on one line; an Object[] part prints its elements in turn. */
   protected static void Log(int level, Object[] parts) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         if (parts[i] instanceof Object[]) {
            Object[] list = (Object[]) parts[i];
            for (int j = 0; j < list.length; j++)
               text.append(list[j]);
         } else {
            text.append(parts[i]);
         }
      }
      System.err.println(LevelNames[level] + ": " + text);
   }
}
