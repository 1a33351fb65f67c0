/*
 * Management attributes for the server session pool service: minimum and maximum pool size, a
 * maximum message number, the pool factory name and the class name of the pool implementation.
 */
package jrun.jms.asf;

import solberel.kernel.ServiceMBean;

public interface ServerSessionPoolServiceMBean extends ServiceMBean {

	static final String OBJECT_NAME = ":service=JMSASF";

  void set_minPoolSize(int _minPoolSize);
  int get_minPoolSize();

  int get_maxPoolSize();
  void set_maxPoolSize(int _maxPoolSize);

  void set_maxMessageNumber(int _maxMessageNumber);
  int get_maxMessageNumber();
  void set_serverSessionPoolFactoryName(String _poolFactoryName);
  String get_serverSessionPoolFactoryName();

  void set_serverSessionPoolImplCN(String _poolServerCN);
  String get_serverSessionPoolImplCN();

}
