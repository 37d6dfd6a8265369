/*
 * Gives the WebUtil beans a shared base. On init, the subclass sets its names through setBeanInfo,
 * and log and error lines then go out under the short name through one LoggingEngine. error stores
 * its code as the error condition, which getProperty returns as text for WUC_CHECK_ERROR so that a
 * form can test its last call; every other property goes on to VBean. Objects are kept per bean
 * under increasing handle numbers, which callers pass back to fetch or erase them.
 */
package oracle.forms.webutil.common;

import java.awt.Frame;
import java.util.Hashtable;

import oracle.forms.engine.Main;
import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;
import oracle.forms.ui.VBean;

/**
 * Base class of the WebUtil beans: their name, logging and messages (through one LoggingEngine),
 * the error condition that a form reads with WUC_CHECK_ERROR after a call, and a cache of open
 * objects by handle number.
 */
public abstract class VBeanCommon extends VBean
{
   /**
    * getProperty compares incoming IDs with this one by reference, with == rather than by name.
    */
   protected static final ID WUC_CHECK_ERROR = ID.registerProperty("WUC_CHECK_ERROR");

   private final LoggingEngine m_logger = new LoggingEngine();
   private final Hashtable m_objectCache = new Hashtable();
   private int m_lastHandle = 0;
   /**
    * 0 means no error; only error and setErrorCondition change it, so it keeps the last code until
    * one of them runs again.
    */
   private int m_errorCondition = 0;
   private String m_beanName = null;
   private String m_beanShortName = null;

   public abstract void setBeanInfo();

   public void init(IHandler handler)
   {
      super.init(handler);
      // Runs after super.init so the handler is set, and before the log line so that line already
      // carries the names; otherwise it would print "null init() null".
      setBeanInfo();
      log((byte) 1, "init()", m_beanName);
   }

   public void setBeanName(String name)
   {
      m_beanName = name;
   }

   public void setBeanShortName(String shortName)
   {
      m_beanShortName = shortName;
   }

   /**
    * WUC_CHECK_ERROR answers the error condition of the last call: "0" when it succeeded.
    */
   public Object getProperty(ID propertyID)
   {
      // For example, after error(21, ...) this returns "21".
      if (propertyID == WUC_CHECK_ERROR)
         return "" + m_errorCondition;
      return super.getProperty(propertyID);
   }

   public void setErrorCondition(int errorCode)
   {
      m_errorCondition = errorCode;
   }

   public void getPropertyLogBefore(String pid)
   {
      log((byte) 2, "getProperty()", pid);
   }

   public void getPropertyLogAfter(String pid, Object value)
   {
      log((byte) 2, "getProperty()", pid + " = " + value);
   }

   public void setPropertyLogBefore(String pid, Object value)
   {
      log((byte) 2, "setProperty()", pid + " = " + value);
   }

   /**
    * The value as text, or the default when it is null or empty.
    */
   public String defaultNullPropertyValue(Object value, String defaultValue)
   {
      if (value == null || value.toString().equals(""))
         return defaultValue;
      return value.toString();
   }

   public void log(byte level, String where, String msg)
   {
      m_logger.log(level, m_beanShortName + " " + where, msg);
   }

   public void error(int errorCode, String where, String msg)
   {
      // The condition is recorded before the line is written, so it is set even if writing the
      // line fails.
      setErrorCondition(errorCode);
      m_logger.error(errorCode, m_beanShortName + " " + where, msg);
   }

   public void unexpectedError(String where, Exception e)
   {
      error(1, where, e.toString());
   }

   public String getTranslatedMessage(String key)
   {
      return m_logger.getTranslatedMessage(key);
   }

   public String getTranslatedMessage(String key, String arg0, String arg1, String arg2)
   {
      return m_logger.getTranslatedMessage(key, arg0, arg1, arg2);
   }

   public synchronized int storeInObjectCache(Object o)
   {
      // Synchronized so two callers never get the same handle; the pre-increment makes the first
      // handle 1, so 0 never names an object.
      m_objectCache.put(++m_lastHandle, o);
      return m_lastHandle;
   }

   public Object getFromObjectCache(int handle)
   {
      return m_objectCache.get(handle);
   }

   public void eraseFromObjectCache(int handle)
   {
      m_objectCache.remove(handle);
   }

   public String boolAsString(boolean b)
   {
      return b ? "TRUE" : "FALSE";
   }

   public Frame getFrame()
   {
      // The cast requires the handler's applet to be a Main; any other applet throws
      // ClassCastException.
      return ((Main) getHandler().getApplet()).getFrame();
   }
}
