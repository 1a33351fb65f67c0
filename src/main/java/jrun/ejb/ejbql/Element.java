package jrun.ejb.ejbql;

/**
 * Root of the EJB QL abstract syntax tree.
 */
public interface Element
{
}
