/*
 * Connects a broker manager obtained from the SonicMQ adapter, subscribes it to all broker events,
 * and turns each listener callback into a localized log entry through the parent adapter. run must
 * execute before any events arrive, because it makes the subscription; the callbacks only format
 * and log. Connection or subscription failures are caught and logged rather than thrown.
 */
package jrun.jms.adapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import solberel.util.RB;

import progress.message.tools.BrokerManager;
import progress.message.tools.IBrokerManagerListener;

/**
 * Sonic MQ event listeners
 */
public class SonicMQBrokerManager
  implements Runnable, IBrokerManagerListener {
  BrokerManager m_brokerManager = null;
        SonicMQAdapter m_parent = null;

        SonicMQBrokerManager(SonicMQAdapter parent) {
          m_parent = parent;
        }

  public void run() {
    // The broker manager is fetched from the parent on the first run and kept; if the parent
    // returns null, run does nothing.
    if (m_brokerManager == null)
      m_brokerManager = m_parent.getBrokerManager();
    
    if (m_brokerManager != null) {
      try {
        // Connects only when not already connected, so a later run reuses the existing connection.
        if(!m_brokerManager.isConnected()) 
          m_brokerManager.connect();
        String[] events = new String[1];
        events[0] = "all";
        m_brokerManager.subscribeToBrokerEvents(events);
      }
      catch(Exception ex) {
        m_parent.logError(RB.getString(this, "SonicMQAdapter.BrokerManagerFailure", ex));
      }
    }
  }

  public void brokerConnectionDropped(String host) {
    m_parent.logError(RB.getString(this, "SonicMQAdapter.BrokerAbort"));
  }


  public void brokerEventNotification(String description) {
    m_parent.logInfo(RB.getString(this, "SonicMQAdapter.BrokerEventNotification", description));
  }


  public void brokerUndeliveredMsgNotification(String broker, String messageID,
                                               String destination, long timestamp,
                                               int reason, boolean preserved) {

    DateFormat dateft = null;
    String description = null;

    dateft = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    // When the locale's short format is a SimpleDateFormat, it is replaced with a fixed two-digit
    // year/month/day pattern and a 1–24 hour clock; otherwise the locale's own short style stays.
    if(dateft instanceof SimpleDateFormat) {
      ((SimpleDateFormat)dateft).applyPattern("yy/MM/dd kk:mm:ss");
    }
    description = 
    new StringBuffer().append("[").append(dateft.format(new Date(timestamp))).append("]")
     .append(" failure delivery reason: ").append(reason).append(" (").append(BrokerManager.getUndeliveredReason(reason)).append(")")
     .append(" destination: ").append(destination).append(" messageID: ").append(messageID)
     .append(" broker: ").append(broker).append(" is persisted: ").append(preserved).toString();

    m_parent.logError(RB.getString(this, "SonicMQAdapter.UndeliveredMessage", description));
  }

  public void brokerShutdown(String host) {
    m_parent.logInfo(RB.getString(this, "SonicMQAdapter.BrokerShuttingDown"));
  }

}
