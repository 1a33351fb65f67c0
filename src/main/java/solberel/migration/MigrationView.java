/*
 * Prints each report line to standard output and appends it to a log file, indenting lines inside
 * a section. The expected order is begin, then any number of sections, then end. end closes the
 * file.
 */
package solberel.migration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import solberel.util.RB;

/**
 * The migration's report: every line goes to the console and to the log file
 * <code>&lt;root&gt;/logs/migration.log</code>; lines within a section are indented under its title.
 */
public class MigrationView {
  private File logFile;
  private PrintWriter log;
  private String indent = "";

  public MigrationView(String newRoot) throws IOException {
    logFile = new File(newRoot, "logs/migration.log");
    logFile.getParentFile().mkdirs();
    // The true flag appends, so the reports of earlier runs stay in the file.
    log = new PrintWriter(new FileWriter(logFile, true));
  }

  public void begin() {
    println(RB.getString(this, "MigrationView.Begin", new Date()));
    println("");
  }

  public void end() {
    println(RB.getString(this, "MigrationView.End", new Date(), logFile.getAbsolutePath()));
    log.close();
  }

  public void sectionBegin(String title) {
    println(title);
    // The indent is a fixed two spaces: sections do not nest, and sectionEnd clears it.
    indent = "  ";
  }

  public void sectionEnd() {
    indent = "";
    println("");
  }

  public void println(String line) {
    // Blank lines stay empty instead of carrying the indent.
    line = line.length() == 0 ? "" : indent + line;
    System.out.println(line);
    log.println(line);
    // Flushing after each line keeps the file current even if the run stops early.
    log.flush();
  }

  public void warning(String message) {
    println(RB.getString(this, "MigrationView.Warning", message));
  }

  public void error(String message) {
    println(RB.getString(this, "MigrationView.Error", message));
  }

  public void error(Exception e) {
    error(String.valueOf(e));
    // The stack trace goes to the log file only; the console gets just the one-line message.
    e.printStackTrace(log);
    log.flush();
  }

  public void error(String message, Exception e) {
    error(message);
    error(e);
  }
}
