/*
 * Gathers one or more errors from parsing, validating or translating EJB QL into a single
 * exception, optionally tied to the query that failed. Each constructor fills the errors_ list,
 * and toString joins the errors' messages, followed by the query's EJB QL text and method name
 * when a query is known.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jrun.ejb.metadata.QueryMetaData;

/**
 * Encapsulates errors from parsing, validating and translating
 * EJB QL statements.
 */
public class EjbQLParseException
   extends Exception
{
   private final static boolean debug=false;

   private List errors_;
   private String message_ = null;
   private EjbQLQuery ejbQLQuery_;

   public EjbQLParseException(String message)
   {
      super(message);
      message_ = message;
      errors_  = new Vector();
   }

   /**
    * Nothing is passed to super, so getMessage() on this exception returns null and message_ stays
    * null; toString shows only the wrapped error.
    */
   public EjbQLParseException(Throwable t)
   {
       errors_ = new Vector();
       errors_.add(t);
   }

   public EjbQLParseException(Throwable t, EjbQLQuery ejbQLQuery)
   {
      errors_ = new Vector();
      errors_.add(t);
      ejbQLQuery_ = ejbQLQuery;
   }

   public EjbQLParseException(List errors, EjbQLQuery ejbQLQuery)
   {
       // Copying into a new Vector means later changes to the caller's list do not alter this
       // exception.
       errors_ = new Vector(errors);
       ejbQLQuery_ = ejbQLQuery;
   }

   public List getErrors()
   {
       return errors_;
   }

   public String toString()
   {
      StringBuffer printBuffer = new StringBuffer();
      if(this.message_ != null)
      {
          printBuffer.append(message_ + "\n");
      }
      int errorIndex=1;

      for(Iterator iter = this.errors_.iterator();
          iter.hasNext(); )
      {
          // Each entry must be a Throwable, or this cast throws ClassCastException.
          Throwable next = (Throwable)iter.next();
          // Numbering appears only with several errors, e.g. two errors print "Error 1 :", its
          // message, then "Error 2 :" and its message.
          if(this.errors_.size() > 1)
          {
              printBuffer.append("Error " +errorIndex + " :\n");
          }
          String errorMsg = next.getMessage();
          printBuffer.append(errorMsg + "\n");
          errorIndex++;

      }

      // Set only by the two constructors that take a query.
      if (ejbQLQuery_ != null)
      {
          QueryMetaData queryMetaData = ejbQLQuery_.getQueryMetaData();
          printBuffer.append("EJB QL statement : '");
          printBuffer.append(queryMetaData.getEJBQL());
          printBuffer.append("'\n");
          printBuffer.append("EJB QL method    : ");
          printBuffer.append(queryMetaData.getQueryMethodMetaData().getMethodName());
          printBuffer.append("\n");
      }
      return printBuffer.toString();
   }
}
