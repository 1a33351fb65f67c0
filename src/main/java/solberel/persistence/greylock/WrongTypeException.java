/*
 * Exception that adds the name of the rejected type to the id, type, property and property-type
 * details held by InvalidPropertyException; the second constructor also keeps a cause.
 */
package solberel.persistence.greylock;

/**
 * This exception indicates that a given property cannot have the given invalid 
 * propertyTypeName as its value.
 */
public class WrongTypeException extends InvalidPropertyException 
{
  /**
   * Stays null after the no-argument constructor until the setter is called.
   */
  private String _invalidPropertyTypeName;

  public WrongTypeException() 
  {
  }

  public WrongTypeException(
    String id, 
    String typeName,
    String propertyName,
    String propertyTypeName,
    String invalidPropertyTypeName
   )
  {
    super(id, typeName, propertyName, propertyTypeName);

    _invalidPropertyTypeName = invalidPropertyTypeName;
  }

  /**
   * Same as the five-argument form, but also passes the cause up to the superclass.
   */
  public WrongTypeException(
    String id, 
    String typeName,
    String propertyName,
    String propertyTypeName,
    String invalidPropertyTypeName,
    Throwable th
   )
  {
    super(id, typeName, propertyName, propertyTypeName, th);

    _invalidPropertyTypeName = invalidPropertyTypeName;
  }

  public String getInvalidPropertyTypeName()
  {
    return _invalidPropertyTypeName;
  }

  public void setInvalidPropertyTypeName(String invalidPropertyTypeName)
  {
    _invalidPropertyTypeName = invalidPropertyTypeName;
  }
}
