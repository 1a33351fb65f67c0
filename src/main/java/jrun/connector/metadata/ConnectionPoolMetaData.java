/*
 * Extends the pool metadata with a connection timeout, an int that stays 0 until
 * setConnectionTimeout is called.
 */
package jrun.connector.metadata;

import solberel.pool.PoolMetaData;

public class ConnectionPoolMetaData extends PoolMetaData
{
  private int connectionTimeout;

  public int getConnectionTimeout()
  {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout)
  {
    this.connectionTimeout = connectionTimeout;
  }

}
