/*
 * Formats log lines as [LOG] level: tag: message and prints them to an optional PrintWriter; when
 * no writer is set, logging does nothing. The exception overload renders the stack trace to a
 * string and passes it through the same line writer.
 */
package fentero.ANDROID;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LOGWRITER  {

  /** No log levels active. */
  public static final int NONE = 0;

  /** Log level for error messages. */
  public static final int ERROR = 1;

  /** Log level for informational messages. */
  public static final int INFO = 2;

  /** Log level for tracing/debugging messages. */
  public static final int DEBUG = 3;

  /**
   * Tag written with every log line.
   */
  private String tag;

  /**
   * Stream for output.
   */
  private PrintWriter  printWriter;

  /**
   * Currently active log level.
   */
  private int          logLevel;

  public LOGWRITER(final String tag,final int logLevel,
                          final PrintWriter printWriter) {
    this.printWriter = printWriter;
    this.tag = tag;
    this.logLevel = DEBUG;
  }

  /**
   * Constructor taking the tag as argument.
   * @param tag the tag written with every log line
   */
  public LOGWRITER(final String tag,final int logLevel) {
	  // Starts with no writer, so nothing is printed until setPrintWriter supplies one.
	  this(tag,logLevel,null);
  }

  public int getLogLevel() {
    return logLevel;
  }

  public PrintWriter getPrintWriter() {
    return printWriter;
  }

  public void setLogLevel(final int logLevel) {
    this.logLevel  = logLevel;
  }

  public void setPrintWriter(final PrintWriter printWriter) {
    this.printWriter = printWriter;
  }
  
  /**
   * level only selects the label text; any value other than ERROR, INFO and DEBUG, NONE included,
   * prints as Unknown.
   */
  public void log(final String message,final int level) {
	    if (printWriter != null) {
	        printWriter.println("[LOG]  " + 
	                        (level == ERROR ? "error" :
	                         level ==  INFO ?  "info" :
	                         level == DEBUG ? "debug" : 
	                                      "Unknown") + 
	                              ": " + tag + ": " + message);
	      }
	    
  	}
  
  /**
   * Logs an exception.
   * @param e the exception to be logged
   * @param message text written before the stack trace
   * @param level the logging level to use for this log record
   */
  public void log(final Throwable e, String message, final int level) {
	    // Example: message load becomes load : followed by the full stack trace, all written by a
	    // single println.
	    message += " : ";
	    final StringWriter sw = new StringWriter();
	    final PrintWriter  pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    // Flushing ensures the StringWriter holds the whole trace before it is read.
	    pw.flush();
	    message += sw.toString();
	    log(message, level);
  }
}
