// Stand-in for the old ORB's ior.POAObjectKeyTemplate: the key template of a POA's objects.
package com.sun.corba.ee.internal.ior;

/** The object key template of a POA, naming the POA by its path below the root POA. */
public class POAObjectKeyTemplate extends ObjectKeyTemplate {
  public POAObjectKeyTemplate(com.sun.corba.ee.spi.ior.ObjectKeyTemplate template) {
    super(template);
  }

  public POAId getPOAId() {
    String[] names = template.getObjectAdapterId().getAdapterName();
    if (names.length > 0 && names[0].equals("RootPOA"))
      names = java.util.Arrays.copyOfRange(names, 1, names.length);
    return new POAIdArray(names);
  }
}
