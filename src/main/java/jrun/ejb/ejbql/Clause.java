package jrun.ejb.ejbql;

/**
 * Marker interface for EJB QL Clause elements.
 */
public interface Clause
   extends  Element
{   
}
