package jrun.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

import solberel.util.RB;

/**
 * The EJBMetaData a session bean's home gives: the home and its interfaces.
 */
public class JRunEJBMetaData implements EJBMetaData, Serializable
{
  private EJBHome home;
  private boolean stateless;
  private Class homeClass;
  private Class remoteClass;

  public JRunEJBMetaData(EJBHome home, boolean stateless, Class homeClass, Class remoteClass)
  {
    this.home = home;
    this.stateless = stateless;
    this.homeClass = homeClass;
    this.remoteClass = remoteClass;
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
    throw new RuntimeException(RB.getString(this, "JRunEJBMetaData.NoPrimaryKey"));
  }

  public boolean isSession()
  {
    return true;
  }

  public boolean isStatelessSession()
  {
    return stateless;
  }
}
