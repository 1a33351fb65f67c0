/*
 * Management interface for JMSServiceAdapter, adding nothing beyond ServiceMBean's members.
 */
package jrun.jms.core.util;

import solberel.kernel.ServiceMBean;

public interface JMSServiceAdapterMBean extends ServiceMBean {}
