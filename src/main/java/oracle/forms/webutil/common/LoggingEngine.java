package oracle.forms.webutil.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Writes the log and error lines of the WebUtil beans and helpers, and reads their messages from
 * the WebUtilMessages bundle.
 */
public class LoggingEngine
{
   private static final String MESSAGES = "oracle.forms.webutil.common.WebUtilMessages";

   // Lines of a higher level (more detail) than this are not written.
   private static final byte LOG_LEVEL = 1;

   public void log(byte level, String where, String msg)
   {
      // Level 1 lines are written. Level 2, the property traces of VBeanCommon, are not.
      if (level <= LOG_LEVEL)
         System.out.println(where + ": " + msg);
   }

   public void error(int errorCode, String where, String msg)
   {
      System.err.println(where + ": error " + errorCode + ": " + msg);
   }

   public String getTranslatedMessage(String key)
   {
      return getTranslatedMessage(key, null, null, null);
   }

   /**
    * The message for the key with {0} to {2} replaced by the arguments; the key itself when the
    * bundle has no such message.
    */
   public String getTranslatedMessage(String key, String arg0, String arg1, String arg2)
   {
      try
      {
         // The bundle is looked up on every call, in the default locale. A null argument appears
         // as "null", and a single quote in a message must be doubled.
         return MessageFormat.format(ResourceBundle.getBundle(MESSAGES).getString(key), arg0, arg1, arg2);
      }
      catch (MissingResourceException e)
      {
         // This also covers a missing bundle, since that throws the same exception.
         return key;
      }
   }
}
