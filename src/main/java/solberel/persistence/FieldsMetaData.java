package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The names of the values a statement takes, in the order of its "?": field names of the bean,
 * or for an EJB-QL query the input parameter numbers ("1" for ?1).
 */
public class FieldsMetaData extends XMLMetaData
{
  /**
   * The i-th name fills the i-th "?", and a name may repeat.
   */
  private List field = new ArrayList();

  public Iterator getFields()
  {
    return field.iterator();
  }

  public void addField(String name)
  {
    field.add(name);
  }
}
