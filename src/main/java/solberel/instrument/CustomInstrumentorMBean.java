/*
 * Management interface joining the service contract, the instrument method and the attribute
 * accessors.
 */
package solberel.instrument;

import solberel.kernel.ServiceMBean;

public interface CustomInstrumentorMBean extends ServiceMBean, Instrumentor {

  public void setSomeAttribute(String value);

  public String getSomeAttribute();
}
