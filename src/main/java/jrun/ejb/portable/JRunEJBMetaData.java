/*
 * Every value is fixed at construction. A null primary key class is what marks a session bean. The
 * four-argument constructor is used for entity beans and always passes false for stateless.
 */
package jrun.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

import solberel.util.RB;

/**
 * The EJBMetaData a session or entity bean's home gives: the home, its interfaces and an entity's
 * primary key class.
 */
public class JRunEJBMetaData implements EJBMetaData, Serializable
{
  private EJBHome home;
  private boolean stateless;
  private Class homeClass;
  private Class remoteClass;
  /**
   * Null for session beans; both isSession and getPrimaryKeyClass read it.
   */
  private Class primaryKeyClass;

  public JRunEJBMetaData(EJBHome home, boolean stateless, Class homeClass, Class remoteClass)
  {
    this.home = home;
    this.stateless = stateless;
    this.homeClass = homeClass;
    this.remoteClass = remoteClass;
  }

  /** An entity bean's. */
  public JRunEJBMetaData(EJBHome home, Class homeClass, Class remoteClass, Class primaryKeyClass)
  {
    this(home, false, homeClass, remoteClass);
    this.primaryKeyClass = primaryKeyClass;
  }

  public EJBHome getEJBHome()
  {
    return home;
  }

  public Class getHomeInterfaceClass()
  {
    return homeClass;
  }

  public Class getRemoteInterfaceClass()
  {
    return remoteClass;
  }

  public Class getPrimaryKeyClass()
  {
    // A session bean has no primary key class, so asking for one throws instead of returning null.
    if (primaryKeyClass == null)
      throw new RuntimeException(RB.getString(this, "JRunEJBMetaData.NoPrimaryKey"));
    return primaryKeyClass;
  }

  public boolean isSession()
  {
    return primaryKeyClass == null;
  }

  public boolean isStatelessSession()
  {
    return stateless;
  }
}
