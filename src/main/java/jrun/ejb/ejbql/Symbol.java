package jrun.ejb.ejbql;

import java.util.Iterator;

/**
 * A named element that stands for stored state: a CMP field, a CMR field or an identification
 * variable.
 */
public interface Symbol
   extends Expression
{
   boolean isCmpField();

   boolean isCmrField();

   Iterator getFieldNames();

   String getTableName();

   String getName();
}
