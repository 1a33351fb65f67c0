/*
 * Holds timing data for one instrumented method, or for one call made from it. The identifying
 * fields are fixed at construction, while a call count and a summed elapsed time grow through the
 * increment methods. getKey joins the identifying fields into one string, which the comparator
 * uses to break ties between equal times.
 */
package solberel.instrument;

import java.io.Serializable;

public class MethodInstrumentationResult implements Serializable {
  private int count = 0;
  private long elapsedTime = 0;
  private String className;
  private String methodName;
  private String methodType;
  /**
   * Stored and returned, but never part of the key that getKey builds.
   */
  private int classHashcode;
  /**
   * When this is null, getKey leaves out all three call fields.
   */
  private String callClassName; 
  private String callMethodName; 
  private String callMethodType; 
  private int lineNo; 
  private static char keySeparator = '/';

  public MethodInstrumentationResult(String className, int classHashcode, String methodName, String methodType,
    String callClassName, String callMethodName, String callMethodType, int lineNo) {
    this.className= className;
    this.classHashcode= classHashcode;
    this.methodName = methodName;
    this.methodType= methodType;
    this.callClassName = callClassName;
    this.callMethodName= callMethodName;
    this.callMethodType= callMethodType;
    this.lineNo= lineNo;
  }

  public String getClassName() {
    return className; 
  }

  public int getClassHashcode() {
    return classHashcode;
  }
  
  public String getMethodName() {
    return methodName; 
  }

  public String getMethodType() {
    return methodType; 
  }

  public String getCallClassName() {
    return callClassName; 
  }

  public String getCallMethodName() {
    return callMethodName; 
  }

  public String getCallMethodType() {
    return callMethodType; 
  }

  public int getLineNo() {
    return lineNo; 
  }
  
  public int incrementCount() {
    // Post-increment returns the count before the call, so the first call returns 0 and getCount
    // then gives 1.
    return count++;
  }

  public int getCount() {
    return count;
  }
     
  public long incrementElapsedTime(long elapsedTime) {
    // Adds to the running total and returns the new total; adding 5 and then 3 returns 5 and then
    // 8.
    return this.elapsedTime += elapsedTime;
  }
    
  public long getElapsedTime() {
    return elapsedTime;
  }

  public String getKey() {
    return getKey(className, classHashcode, methodName, methodType, callClassName, callMethodName, callMethodType, lineNo);
  }

  public static String getKey(String className, int classHashcode, String methodName, String methodType,
    String callClassName, String callMethodName, String callMethodType, int lineNo) {
    StringBuffer sb = new StringBuffer();
    sb.append(className);
    sb.append(keySeparator);
    sb.append(methodName);
    // Name and type are appended with no separator between them.
    sb.append(methodType);
    if (callClassName != null) {
      sb.append(keySeparator);
      sb.append(callClassName);
      sb.append(keySeparator);
      sb.append(callMethodName);
      sb.append(callMethodType);
    }
    sb.append('@');
    sb.append(lineNo);
    return sb.toString();
  }
    
}
