/*
 * Management interface for the garbage collection service; it declares no members beyond
 * JMSServiceAdapterMBean.
 */
package jrun.jms.core.gc;

import jrun.jms.core.util.JMSServiceAdapterMBean;

public interface GarbageCollectionServiceMBean extends JMSServiceAdapterMBean {
}
