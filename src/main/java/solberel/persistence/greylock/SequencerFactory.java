/*
 * Builds a Sequencer by reflection: the type string picks a class name from ClassMappings, and
 * that class is created through its four-argument constructor. GenericSequencer is the fallback
 * when the class cannot be loaded.
 */
package solberel.persistence.greylock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.sql.DataSource;

public class SequencerFactory 
{
  public static Sequencer getSequencer(
      String type, 
      String name, 
      DataSource ds, 
      int increment,
      boolean bigint
    ) throws Exception
  {
    try
    {
      // The lookup key is the uppercased type plus a suffix, so "oracle" becomes
      // "ORACLE_SEQUENCER".
      Class c = 
        Class.forName((String) 
          ClassMappings.mappings.get(type.toUpperCase() + "_SEQUENCER"));
      
      Class[] classArgs =
      {
        String.class,
        DataSource.class,
        int.class,
        boolean.class
      };
      
      Object[] args = 
      {
        name, 
        ds, 
        new Integer(increment), 
        new Boolean(bigint)
      };
      
      Constructor cons = c.getConstructor(classArgs);
      
      return (Sequencer) cons.newInstance(args);
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the constructor's own failure so that callers see it inside a DBException.
      Throwable th = e.getTargetException();
      throw new DBException(th);
    }
    catch (ClassNotFoundException e)
    {
      return new GenericSequencer(name, ds, increment, bigint);
    }
  }
}
