package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class GarbageCollectionMetaData extends XMLMetaData {
    
  /**
   * These fields are set up before the constants below them, which works only because the
   * constants are compile-time values that are inlined.
   */
  private Integer garbageCollectionInterval = new Integer(DEFAULT_GARBAGE_COLLECTION_INTERVAL);
  private Integer garbageCollectionThreadPriority = new Integer(DEFAULT_GC_THREAD_PRIORITY);
  private Integer memoryCheckInterval = new Integer(DEFAULT_MEMORY_CHECK_INTERVAL);
  private Integer lowThreshold = new Integer(DEFAULT_TRESH_HOLD);
  
  /**
   * The interval is in seconds, so the default of 600 means the thread wakes every ten minutes.
   */
  public static final int DEFAULT_GARBAGE_COLLECTION_INTERVAL = 600;
  /**
   * A priority of 5 equals Thread.NORM_PRIORITY.
   */
  public static final int DEFAULT_GC_THREAD_PRIORITY = 5;
  public static final int DEFAULT_MEMORY_CHECK_INTERVAL = 60;
  public static final int DEFAULT_TRESH_HOLD = 20;
  
  public int getMemoryCheckInterval() {
    return memoryCheckInterval.intValue();
  }
  
  public int getLowWaterTreshHold() {
    return lowThreshold.intValue();
  }
  
  /**
   * Returns as an <code>integer</code> the number of seconds after which
   * the garbage collection thread wakes up.
   * 
   * @return the amount of seconds to wake up a garbage collection thread
   */
  public int getGarbageCollectionInterval() {
    return garbageCollectionInterval.intValue();
  }
  
  /**
   * Sets the number of seconds after which the garbage collection thread
   * wakes up.
   * 
   * @param interval	an <code>integer</code> containing the amount of seconds
   * 			when the garbage collection thread has to wake up.
   */
  public void setGarbageCollectionInterval(int interval) {
    // Values are not checked here, even though a thread priority outside 1 to 10 would be rejected
    // when it is applied to a thread.
    garbageCollectionInterval = new Integer(interval);
  }
  
  /**
   * Returns true if the field defined by garbageCollectionInterval is set.
   * 
   * @return true if garbageCollectionInterval is set.
   */
  public boolean hasGarbageCollectionInterval() {
    boolean _retVal = false;
    // The field is set by its declaration and the setter only stores a non-null value, so this
    // test fails only if the import writes null.
    if(garbageCollectionInterval != null)
      _retVal = true;
    return _retVal;
  }
  
  /**
   * Returns an <code>integer</code> containing the priority at which
   * a garbage collection thread runs.
   * 
   * @return the thread priority of the running garbage collection thread
   */
  public int getGarbageCollectionThreadPriority() {
    return garbageCollectionThreadPriority.intValue();
  }
  
  /**
   * Sets an <code>integer</code> representing the priority at which
   * a garbage collection thread runs.
   * 
   * @param priority	an <code>integer</code> containing the thread
   * 			priority to assign to garbage collection threads
   */
  public void setGarbageCollectionThreadPriority(int priority) {
    garbageCollectionThreadPriority = new Integer(priority);
  }
  
  /**
   * Returns true if this class has been initialized with
   * a set thread priority for a garbage collection thread. 
   * 
   * @return true if the garbageCollectionThreadPriority is set.
   */
  public boolean hasGarbageCollectionThreadPriority() {
    boolean _retVal = false;
    if(garbageCollectionThreadPriority != null)
      _retVal = true;
    return _retVal;
  }
  
  /**
   * Restores a default for any field that is still null, so the getters cannot throw
   * NullPointerException on unboxing.
   */
  public void init() {
    if(garbageCollectionInterval == null) 
      garbageCollectionInterval = new Integer(DEFAULT_GARBAGE_COLLECTION_INTERVAL);
    if(garbageCollectionThreadPriority == null) 
      garbageCollectionThreadPriority = new Integer(DEFAULT_GC_THREAD_PRIORITY);
    if(memoryCheckInterval == null)
      memoryCheckInterval = new Integer(DEFAULT_MEMORY_CHECK_INTERVAL);
    if(lowThreshold == null)
      lowThreshold = new Integer(DEFAULT_TRESH_HOLD);
    
  }
}
