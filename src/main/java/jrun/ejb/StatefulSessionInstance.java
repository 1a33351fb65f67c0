package jrun.ejb;

import jrun.ejb.metadata.SessionMetaData;

/**
 * A stateful session bean instance, with the timeout that removes it when unused.
 */
public class StatefulSessionInstance extends SessionInstance
{
  /**
   * Transient: after the instance is serialised and read back, this is null until a timeout is set
   * again.
   */
  private transient StatefulSessionTimeout timeout;

  public StatefulSessionInstance(SessionMetaData sessionMetaData)
  {
    super(sessionMetaData);
  }

  public StatefulSessionTimeout getStatefulSessionTimeout()
  {
    return timeout;
  }

  public void setStatefulSessionTimeout(StatefulSessionTimeout timeout)
  {
    this.timeout = timeout;
  }
}
