/*
 * Parses Accept-Language values into Locales ordered by falling preference. The array and
 * enumeration constructors first join their elements with commas, so several header lines read as
 * one list. parse splits on commas and takes the language, country and q from each token. It
 * records "*" separately, drops entries with q of zero or less, and sends the rest to insert.
 * insert keeps values and qfactors parallel and sorted. parse then clears qfactors, so the order
 * of values is what remains.
 */
package jrun.servlet;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  AcceptLanguage - will process an Accept-Language header and return
 *  an enumeration of Locales. They are returned in the order of
 *  preference.  The Accept-Language header may look as follows.
 *
 *  Accept-Language: test, en-za;q=.5, en-us;q=.9, en-in;q=0.7
 *  e.g.
 *  new Locale("test", "")
 *  new Locale("en", "US")
 *  new Locale("en", "IN")
 *  new Locale("en", "ZA")
 *
 *  In general
 *
 *  Language-Range  = ( ( 1*8ALPHA *( "-" 1*8ALPHA ) ) / "*" )
 *  		    [ ";" "q" "=" qvalue ]
 *
 */
public class AcceptLanguage {

  private Vector values;
  private Vector qfactors;
  private boolean asterisk;
  private double asterisk_value;

  public AcceptLanguage(String header) {
    values = new Vector();
    qfactors = new Vector();

    asterisk = false;
    asterisk_value = 0;
    
    // A null header is treated as empty, which leaves no locales and no "*".
    if (header == null)
      parse("");
    else
      parse(header);

  }

  public AcceptLanguage(String[] headers) {
    values = new Vector();
    qfactors = new Vector();

    asterisk = false;
    asterisk_value = 0;

    if (headers == null)
      parse("");
    else
      parse(convertArray(headers));
      
  }
  
  public AcceptLanguage(Enumeration headers) {
    values = new Vector();
    qfactors = new Vector();

    asterisk = false;
    asterisk_value = 0;

    if (headers == null)
      parse("");
    else
      parse(convertEnum(headers));
  }
  
  private void parse(String header) {
   // bail out if no data is contained in the header
    if (header.length() <= 0)
      return;
      
    StringTokenizer st = new StringTokenizer(header, ",");
    String t = null;
    String lang = null;
    String country = null;
    double q_val = 0;

    while (st.hasMoreTokens()) {
      t = st.nextToken().trim();
      lang = getLanguage(t);
      country = getCountry(t);
      q_val = getQVal(t);

      // "*" is kept apart with its q even when that q is 0. A later "*" overwrites an earlier one.
      if (lang.equals("*")) {
	asterisk = true;
	asterisk_value = q_val;
      } 
      else if (q_val > 0) {
	// Case is normalised, so "EN-us" becomes language "en" and country "US".
	Locale loc = new Locale(lang.toLowerCase(), country.toUpperCase());
	insert(loc, q_val);
      }
    }
    // insert is only called during parse, so the q values are not needed afterwards.
    qfactors.removeAllElements();
  }

  private String convertArray(String[] headers) {
    boolean first=true;
    StringBuffer sb = new StringBuffer();

    for (int i=0; i<headers.length; i++) {
      if (first)
	first = false;
      else
	sb.append(",");
      
      sb.append(headers[i]);
    }
    return sb.toString();
  }

  private String convertEnum(Enumeration headers) {
    boolean first=true;
    StringBuffer sb = new StringBuffer();

    while (headers.hasMoreElements()) {
      if (first)
	first = false;
      else
	sb.append(",");
      
      sb.append((String)headers.nextElement());
    }
    return sb.toString();
  }

  public void reset(String header) {
    // Both vectors and the "*" state are cleared so nothing from the previous header carries over.
    values.removeAllElements();
    qfactors.removeAllElements();

    asterisk = false;
    asterisk_value = 0;
    
    parse(header);
  }

  public void reset(String[] headers) {
    reset(convertArray(headers));
  }
  
  public void reset(Enumeration headers) {
    reset(convertEnum(headers));
  }
  
  private String removeQualityFactor(String t) {
    int index = t.indexOf(";");
    return (index != -1) ? t.substring(0, index).trim() : t;
  }
  
  private String getLanguage(String t) {
    // remove quality factor
    t = removeQualityFactor(t);

    // Example: "en-us;q=.5" becomes "en-us", and the language is "en". "-us" gives an empty
    // language.
    int index = t.indexOf("-");
    
    if (index==0) // no language code
      return "";
    else if (index == -1)
      return t;
    else
      return t.substring(0, index);
  }

  private String getCountry(String t) {
    // remove quality factor
    t = removeQualityFactor(t);

    int index = t.indexOf("-");

    // The country is everything after the first dash. "en-" gives "", and "en-us-x" gives "us-x",
    // which becomes "US-X" later.
    if (index == t.length()-1) // nothing after the dash
      return "";
    else if (index == -1) // no country code
      return "";
    else
      return t.substring(index+1);
  }

  /**
   * parse out the q value
   */
  private double getQVal(String t) {
    // A missing or trailing ';', a parameter not starting with "q", or a missing or empty value
    // after '=' all give 1.0. "en-za;q=.5" gives 0.5. Values are not limited to the range 0 to 1.
    int index = t.indexOf(";");
    
    if (index == t.length()-1)
      return 1.0;
    else if (index == -1)
      return 1.0;
    // get qvalue
    String qpair = t.substring(index+1).trim();

    if (!qpair.startsWith("q"))
      return 1.0;
    
    index = qpair.indexOf("=");
    if (index == qpair.length()-1)
      return 1.0;
    else if (index == -1) 
      return 1.0;
    
    // get value
    String val = qpair.substring(index+1).trim();
    
    try {
      return Double.valueOf(val).doubleValue();
    } catch (Exception ex) {
    }
    return 0.0;
  }

  public boolean isSpecialRangePresent() {
    return asterisk;
  }

  public double getSpecialRangeValue() {
    return asterisk_value;
  }
  
  /**
   * A repeated language and country pair, compared ignoring case, keeps only its latest q. The new
   * entry goes before the first entry with a strictly lower q, so equal q values keep header
   * order. Trace for "test, en-za;q=.5, en-us;q=.9, en-in;q=0.7": [test], then [test, ZA], then
   * [test, US, ZA], then [test, US, IN, ZA].
   */
  private void insert(Locale loc, double q) {
    int i = 0;

    // remove any previous instances of the language
    for (i=0; i<values.size(); i++) {
      Locale l = (Locale)values.elementAt(i);
      if ( l.getLanguage().equalsIgnoreCase(loc.getLanguage()) &&
	   l.getCountry().equalsIgnoreCase(loc.getCountry()) ) {
	values.removeElementAt(i);
	qfactors.removeElementAt(i);
	break;
      }
    }

    // insert locale in qfactor order
    for (i=0; i<qfactors.size(); i++) {
      double qval = ((Double)qfactors.elementAt(i)).doubleValue();
	if (q > qval)
	  break;
    }
    
    values.insertElementAt(loc, i);
    qfactors.insertElementAt(new Double(q), i);
    
  }

  public Enumeration getLocales() {
    return values.elements();
  }

  public boolean exists() { return values.size() != 0; }

  /**
   * With no locales this throws ArrayIndexOutOfBoundsException, so call exists() first.
   */
  public Locale getFirstLocale() {
    return (Locale) values.elementAt(0);
  }

  /**
   * Command-line check: prints the codes and display names of each parsed locale in order.
   */
  public static void main(String args[]) {
    if (args.length != 1) {
      System.err.println("Usage: AcceptLanguage header");
      return;
    }

    AcceptLanguage al = new AcceptLanguage(args[0]);
    Enumeration locs = al.getLocales();
    Locale loc = null;

    while (locs.hasMoreElements()){
      loc = (Locale)locs.nextElement();
      System.out.println("language code: "+loc.getLanguage());
      System.out.println("country code: "+loc.getCountry());
      System.out.println("language name: "+loc.getDisplayLanguage());
      System.out.println("country name: "+loc.getDisplayCountry());
    }
  }
}
