package jrun.ejb;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import jrun.ejb.operations.EntityOperations;

/**
 * An entity bean instance: the invocation it serves, whether its state is loaded (cached) and
 * whether it must be stored (dirty). For a CMP bean it keeps an image of the persistent fields
 * as last loaded or stored, so that an unchanged instance is not written back.
 */
public class EntityInstance extends Instance
{
  /**
   * Transient, so it is not part of the serialised state of the instance.
   */
  private transient EJBInvocation ejbInvocation;
  private boolean cached;
  private boolean dirty;
  private Field[] fields;
  private Object[] image;

  /**
   * @param fields the persistent fields of a CMP bean, null for a bean-managed one
   */
  public EntityInstance(Field[] fields)
  {
    this.fields = fields;
    setOperations(new EntityOperations());
  }

  public EJBInvocation getEJBInvocation()
  {
    return ejbInvocation;
  }

  /** The instance serves the invocation: it is in use until the invocation is done. */
  public void setEJBInvocation(EJBInvocation ejbInvocation)
  {
    this.ejbInvocation = ejbInvocation;
    // The instance is in use exactly while it holds an invocation; passing null releases it.
    setInUse(ejbInvocation != null);
  }

  public boolean isCached()
  {
    return cached;
  }

  public void setCached(boolean cached)
  {
    this.cached = cached;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public void updateImage()
  {
    image = values();
  }

  /** True for a bean-managed instance, whose state the container does not see. */
  public boolean hasImageChanged()
  {
    // With no bean, values() is null, so an instance with an image reports a change.
    return fields == null || image == null || !Arrays.equals(image, values());
  }

  private Object[] values()
  {
    if (fields == null || getEnterpriseBean() == null)
      return null;
    Object[] values = new Object[fields.length];
    try {
      for (int i = 0; i < fields.length; i++)
      {
        values[i] = fields[i].get(getEnterpriseBean());
        // Collections are copied, so a later in-place change to the bean's collection no longer
        // equals the image.
        if (values[i] instanceof Collection)
          values[i] = new ArrayList((Collection) values[i]);
      }
    } catch (IllegalAccessException e) {
      // Unchecked, so callers of the image methods declare nothing.
      throw new IllegalStateException(e.toString());
    }
    return values;
  }
}
