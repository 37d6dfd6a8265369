/*
 * Exposes client-side text file I/O, a file-chooser dialog and simple file operations as a bean
 * driven entirely through getProperty and setProperty. Callers first set plain values such as the
 * file name, mode, charset, filter or target name, and then get or set an action property, which
 * reads those stored fields. Text I/O follows a fixed order: set the mode and charset, get
 * WUF_TEXTIO_OPEN to obtain a numeric handle, select that handle, then put, putf or read lines,
 * and finally close it. Setting a dialog property starts a thread that queues the dialog on the
 * Swing event thread. The chosen path is sent back to the handler in a message rather than
 * returned.
 */
package oracle.forms.webutil.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import oracle.forms.engine.Message;
import oracle.forms.engine.MessageHandler;
import oracle.forms.handler.UICommon;
import oracle.forms.properties.ID;
import oracle.forms.webutil.common.VBeanCommon;
import oracle.i18n.util.LocaleMapper;

/**
 * This class handles the following text file, Get File Name and other File
 * Functions.
 */
public class FileFunctions extends VBeanCommon implements Runnable
{ 
   // property IDs
   private static final ID WUF_TEXTIO_FILEMODE             = ID.registerProperty("WUF_TEXTIO_FILEMODE");
   private static final ID WUF_TEXTIO_CHARSET              = ID.registerProperty("WUF_TEXTIO_CHARSET");
   private static final ID WUF_TEXTIO_OPEN                 = ID.registerProperty("WUF_TEXTIO_OPEN");
   private static final ID WUF_TEXTIO_CLOSE                = ID.registerProperty("WUF_TEXTIO_CLOSE");
   private static final ID WUF_TEXTIO_HANDLE               = ID.registerProperty("WUF_TEXTIO_HANDLE");
   private static final ID WUF_TEXTIO_GETLINE              = ID.registerProperty("WUF_TEXTIO_GETLINE");
   private static final ID WUF_TEXTIO_PUT                  = ID.registerProperty("WUF_TEXTIO_PUT");
   private static final ID WUF_TEXTIO_NEWLINE              = ID.registerProperty("WUF_TEXTIO_NEWLINE");
   private static final ID WUF_TEXTIO_ARG                  = ID.registerProperty("WUF_TEXTIO_ARG");
   private static final ID WUF_TEXTIO_PUTF                 = ID.registerProperty("WUF_TEXTIO_PUTF");
   
   /**
    * Properties for the file-name dialog. Setting WUF_GFN_OPENDIR, WUF_GFN_OPENFILE or
    * WUF_GFN_SAVEFILE starts the dialog; the others only configure it and must be set before that.
    */
   private static final ID WUF_GFN_DIRNAME                 = ID.registerProperty("WUF_GFN_DIRNAME");
   private static final ID WUF_GFN_MESSAGE                 = ID.registerProperty("WUF_GFN_MESSAGE");
   private static final ID WUF_GFN_SAVEFILE                = ID.registerProperty("WUF_GFN_SAVEFILE");
   private static final ID WUF_GFN_OPENFILE                = ID.registerProperty("WUF_GFN_OPENFILE");
   private static final ID WUF_GFN_OPENDIR                 = ID.registerProperty("WUF_GFN_OPENDIR");
   private static final ID WUF_FILENAME                    = ID.registerProperty("WUF_FILENAME");
   private static final ID WUF_FILTER                      = ID.registerProperty("WUF_FILTER");
   private static final ID WUF_GFN_SELECTION_MADE          = ID.registerProperty("WUF_GFN_SELECTION_MADE");
   private static final ID WUF_GFN_MULTISELECT             = ID.registerProperty("WUF_GFN_MULTISELECT");
   
   /**
    * Properties for one-shot file operations. Getting one runs the operation on m_fileName and
    * returns its result. Setting WUF_FILE_ATTRIBUTE, WUF_RENAME_FILE or WUF_COPY_FILE only stores
    * the attribute code or the target name for the next get.
    */
   private static final ID WUF_FILE_ATTRIBUTE              = ID.registerProperty("WUF_FILE_ATTRIBUTE");
   private static final ID WUF_CREATE_DIRECTORY            = ID.registerProperty("WUF_CREATE_DIRECTORY");
   private static final ID WUF_RENAME_FILE                 = ID.registerProperty("WUF_RENAME_FILE");
   private static final ID WUF_DELETE_FILE                 = ID.registerProperty("WUF_DELETE_FILE");
   private static final ID WUF_COPY_FILE                   = ID.registerProperty("WUF_COPY_FILE");
   private static final ID WUF_DIRECTORY_LIST              = ID.registerProperty("WUF_DIRECTORY_LIST");
   private static final ID WUF_DIRECTORY_ROOT_LIST         = ID.registerProperty("WUF_DIRECTORY_ROOT_LIST");
   private static final ID WUF_NO_DIRECTORIES              = ID.registerProperty("WUF_NO_DIRECTORIES");


   /**
    * Ends each entry in directory listings and multi-select results. getLine also returns it alone
    * on a read error.
    */
   private static final char SEP = '\n';

   // FileFunctions constants
   private static final int ATTR_EXISTS                   =  1;
   /**
    * The attribute codes 1 to 6 received through WUF_FILE_ATTRIBUTE pick the test that
    * checkFileAttribute runs; any other code yields FALSE.
    */
   private static final int ATTR_READABLE                 =  2;
   private static final int ATTR_WRITABLE                 =  3;
   private static final int ATTR_IS_DIRECTORY             =  4;
   private static final int ATTR_IS_HIDDEN                =  5;
   private static final int ATTR_SIZE                     =  6;

   // Special File IDs and other constants
   private static final int WRITE_TO_CONSOLE              = -2;


   /**
    * Shared path: the file opened by fopen, the subject of the file operations, and the initial
    * selection in the dialog.
    */
   private String m_fileName = null;
   /**
    * Held in lower case. "r" reads, "a" appends, and any other value truncates and writes.
    */
   private String m_fileMode = null;
   /**
    * Java encoding name resolved by setFileEncoding. fopen passes it as the reader or writer
    * encoding, so WUF_TEXTIO_CHARSET is set before WUF_TEXTIO_OPEN.
    */
   private String m_charSet = null;
   /**
    * Handle chosen by setHandle and used by put, newLine, putf, getLine and fclose. -2 means the
    * console and -1 means no handle.
    */
   private int m_fileID = -1;
   /**
    * Up to five strings substituted, in order, for the %s placeholders in putf. They are filled by
    * putfArgs and cleared by setHandle.
    */
   private String [] m_putfArgs = new String[5];
   /**
    * Index of the last stored putf argument, -1 when none are stored. For example, after three
    * WUF_TEXTIO_ARG sets it is 2.
    */
   private int m_putfArgCount = -1;

   // props and methods for GFN Dialog
   private boolean      openFile  = false;
   /**
    * Together with openFile this picks the dialog mode: openFile true gives an open dialog, both
    * false give a save dialog, and directoryList true alone gives directory selection.
    */
   private boolean  directoryList = false;
   /**
    * Result text sent to the handler at the end of runInternal: the chosen path or paths, or an
    * empty string on cancel.
    */
   private String       runResult = null;
   private String      m_gfnDirname = null;
   private String      m_gfnMessage = null;
   /**
    * Written on the Swing thread by runInternal and read back through WUF_GFN_SELECTION_MADE.
    */
   private boolean m_gfnSelectionMade  = false;
   private boolean m_gfnMultiSelect = false;
   /**
    * Static, so every instance shares it. It holds the parent directory of the last approved
    * selection and is the fallback when WUF_GFN_DIRNAME is set to null.
    */
   private static String m_gfnLastDir = null;

   private int m_attr = 0;
   private String m_newFileName = null;
   /**
    * Holds label|mask pairs for the dialog, or a single mask for directory listings.
    */
   private String m_filterString = null;
   private boolean m_incDirs;

   /**
    * Directories are included in listings until WUF_NO_DIRECTORIES says otherwise.
    */
   public FileFunctions()
   {
      m_incDirs = true;
   }

   public void setBeanInfo()
   {
      this.setBeanName("WebUtil Client Side File Functions");
      this.setBeanShortName("WUF");
   }// end setBeanInfo()

   /**
    * Runs the action named by the property and returns its result as a string. Action properties
    * log before and after the call; unknown IDs go to the superclass.
    */
   public Object getProperty(ID propertyID)
   {
      Object retVal = null;

      // Clear any errors
      if (propertyID != WUC_CHECK_ERROR)
         setErrorCondition(0);

      // The property name serves only as the log key for the branches below.
      String pid = propertyID.getName();

      if (propertyID == WUF_TEXTIO_OPEN)
      {
         getPropertyLogBefore(pid);
         retVal = fopen();
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_TEXTIO_GETLINE)
      {
         getPropertyLogBefore(pid);
         retVal = getLine();
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_GFN_SELECTION_MADE)
      {
         getPropertyLogBefore(pid);
         // Reflects the last completed dialog. Because the dialog runs asynchronously, reading
         // this before the result message arrives can give a stale value.
         retVal = (m_gfnSelectionMade)? "TRUE" : "FALSE";
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_FILE_ATTRIBUTE)
      {
         getPropertyLogBefore(pid);
         // Uses the path from WUF_FILENAME and the code from an earlier set of WUF_FILE_ATTRIBUTE.
         retVal = checkFileAttribute(m_fileName, m_attr);
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_CREATE_DIRECTORY)
      {
         getPropertyLogBefore(pid);
         retVal = createDir(m_fileName);
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_RENAME_FILE)
      {
         getPropertyLogBefore(pid);
         retVal = renameFile(m_fileName, m_newFileName);
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_DELETE_FILE)
      {
         getPropertyLogBefore(pid);
         retVal = deleteFile(m_fileName);
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_COPY_FILE)
      {
         getPropertyLogBefore(pid);
         retVal = copyFile(m_fileName, m_newFileName);
         getPropertyLogAfter(pid, retVal);
      }
      else if (propertyID == WUF_DIRECTORY_LIST)
      {
         getPropertyLogBefore(pid);
         // Uses the path from WUF_FILENAME, the mask from WUF_FILTER and the flag from
         // WUF_NO_DIRECTORIES.
         retVal = listDir(m_fileName, m_filterString, m_incDirs);
         getPropertyLogAfter(pid, retVal);
      } 
      else if (propertyID == WUF_DIRECTORY_ROOT_LIST)
      {
          getPropertyLogBefore(pid);
          // A null path makes listDir list the file-system roots with full paths. The stored
          // filter and the directory flag play no part here.
          retVal = listDir(null, null, true);
          getPropertyLogAfter(pid, retVal);
      } 
      else
      {
         retVal = super.getProperty(propertyID);
      }
      return retVal;
   }// end getProperty()

   /**
    * Stores arguments or runs actions. Errors are cleared first, so the error condition after a
    * call belongs to that call only.
    */
   public boolean setProperty(ID propertyID, Object value)
   {
      boolean success = true;

      // Clear any errors
      setErrorCondition(0);

      String pid = propertyID.getName();

      if (propertyID == WUF_FILENAME)
      {
         setPropertyLogBefore(pid, value);
         m_fileName = defaultNullPropertyValue(value, null);
      }
      else if (propertyID == WUF_TEXTIO_FILEMODE)
      {
         setPropertyLogBefore(pid, value);
         // A null value defaults to read mode. Lower-casing lets "W" and "w" match the same mode.
         m_fileMode = defaultNullPropertyValue(value, "r").toLowerCase();
      }
      else if (propertyID == WUF_TEXTIO_CHARSET)
      {
         setPropertyLogBefore(pid, value);
         // The "(null)" string tells setFileEncoding to use the platform default.
         setFileEncoding(defaultNullPropertyValue(value, "(null)"));
      }
      else if (propertyID == WUF_TEXTIO_CLOSE)
      {
         setPropertyLogBefore(pid, value);
         // The value is the handle string; fclose parses it with setHandle, so the handle is also
         // selected.
         fclose(defaultNullPropertyValue(value, null));
      }
      else if (propertyID == WUF_TEXTIO_HANDLE)
      {
         setPropertyLogBefore(pid, value);
         setHandle(defaultNullPropertyValue(value, null));
      }
      else if (propertyID == WUF_TEXTIO_PUT)
      {
         setPropertyLogBefore(pid, value);
         // A null value is written as an empty string, so nothing is added to the file.
         put(defaultNullPropertyValue(value, ""));
      }
      else if (propertyID == WUF_TEXTIO_NEWLINE)
      {
         setPropertyLogBefore(pid, value) ;
         // A null value writes one line break.
         newLine(defaultNullPropertyValue(value, "1"));
      }
      else if (propertyID == WUF_TEXTIO_ARG)
      {
         setPropertyLogBefore(pid, value);
         putfArgs(defaultNullPropertyValue(value, null));
      }
      else if (propertyID == WUF_TEXTIO_PUTF)
      {
         setPropertyLogBefore(pid, value);
         putf(defaultNullPropertyValue(value, ""));
      }
      else if (propertyID == WUF_GFN_DIRNAME)
      {
          setPropertyLogBefore(pid, value);
          // The first dialog directory set in this JVM seeds the shared last directory with the
          // user's home directory. A null value then falls back to the last directory used.
          if (m_gfnLastDir == null) {
              // First invocation: use the user-home, as the directory to browse
              m_gfnLastDir = System.getProperty("user.home");
          }
          m_gfnDirname = defaultNullPropertyValue(value, m_gfnLastDir);
      }
      else if (propertyID == WUF_GFN_MESSAGE)
      {
         setPropertyLogBefore(pid, value);
         m_gfnMessage = defaultNullPropertyValue(value, null);
      }
      else if (propertyID == WUF_FILTER)
      {
         setPropertyLogBefore(pid, value);
         m_filterString = defaultNullPropertyValue(value, null);
      }
      else if (propertyID == WUF_GFN_MULTISELECT)
      {
         setPropertyLogBefore(pid, value);
         // Only "true", in any case, turns multi-selection on.
         m_gfnMultiSelect = defaultNullPropertyValue(value, "FALSE").equalsIgnoreCase("true");
      }
      else if (propertyID == WUF_FILE_ATTRIBUTE)
      {
         setPropertyLogBefore(pid, value);
         // The value must be numeric; Integer.parseInt throws NumberFormatException otherwise, and
         // this branch does not catch it.
         m_attr = Integer.parseInt(defaultNullPropertyValue(value, "0"));
         
      }
      else if (propertyID == WUF_RENAME_FILE || propertyID == WUF_COPY_FILE)
      {
         setPropertyLogBefore(pid, value);
         // Rename and copy share this target field, so it must be set just before getting the
         // matching action.
         m_newFileName = defaultNullPropertyValue(value, null);
      }
      else if (propertyID == WUF_NO_DIRECTORIES)
      {
         setPropertyLogBefore(pid, value);
         // "Y", in any case, keeps directories in listings; any other value leaves them out.
         m_incDirs = value.toString().equalsIgnoreCase("Y");
      }
      else if (propertyID == WUF_GFN_OPENDIR)
      {
         setPropertyLogBefore(pid, value);
         // Set the directory mode
         this.openFile = false;
         // The mode flags are set before the thread starts because runInternal reads them.
         // setProperty returns at once, and the result arrives later in a message.
         this.directoryList = true;

         // Start gfnDialog running in separate thread
         (new Thread(this, "gfnDialog thread")).start();
      }
      else if (propertyID == WUF_GFN_OPENFILE)
      {
         setPropertyLogBefore(pid, value);
         // Set the open mode
         this.openFile = true;
         this.directoryList = false;

         // Start gfnDialog running in separate thread
         (new Thread(this, "gfnDialog thread")).start();
      }
      else if (propertyID == WUF_GFN_SAVEFILE)
      {
         setPropertyLogBefore(pid, value);
         // Set the save mode
         this.openFile = false;
         this.directoryList = false;

         // Start gfnDialog running in separate thread
         (new Thread(this, "gfnDialog thread")).start();
      }
      else
      {
         success = super.setProperty(propertyID, value);
      }
      return success;
   }// end setProperty()

   /**
    * This will open file either for reading or writing /
    * appending.
    */
   private Object fopen()
   {

      // Returns the handle as a string, or an empty string when the file cannot be opened. It
      // stays null if an unexpected exception is caught.
      String retVal = null;
      try
      {
         // m_fileMode is dereferenced here, so WUF_TEXTIO_FILEMODE must be set before opening.
         if(m_fileMode.equals("r"))
         {
            // try read mode
            try
            {
               log((byte) 1, "FileFunctions.fopen()", "Opening in Read Mode");
               // The handle is the cache key in string form. setHandle later parses it back to an
               // int to look the reader up.
               retVal = "" + storeInObjectCache( new BufferedReader(
                                                 new InputStreamReader(
                                                 new FileInputStream(m_fileName),m_charSet)));
            }
            catch(IOException ioe)
            {
               error( 200, "FileFunctions.fopen()",
                          getTranslatedMessage("ERROR200",m_fileName, null, null ));
               retVal  = "";
            }

         }// end if((m_fileMode.equals("r"))
         else
         {
            // try in write or append mode
            try
            {
               log((byte) 1, "FileFunctions.fopen()", "Opening in Write/Append Mode" );
               retVal = "" + storeInObjectCache( new BufferedWriter( 
                                                 new OutputStreamWriter(           
                                                 new FileOutputStream(m_fileName,
                                                 m_fileMode.equals("a")),m_charSet)) );
            }
            catch(IOException ioe)
            {
               error( 201, "FileFunctions.fopen()",
                          getTranslatedMessage("ERROR201", m_fileName, m_fileMode,  ioe.toString() ));
               retVal  = "";
            }

         }//end else
      }// end try
      catch( Exception e )
      {
         unexpectedError("FileFunctions.fopen()", e);
      }

      return retVal;
   }// end fopen

   /**
    * This will get string terminated by newline character.
    */
   private Object getLine()
   {
      // Reads from the handle chosen by WUF_TEXTIO_HANDLE. Returns the line without its
      // terminator, or "\n" at end of file.
      String retVal = null;
      try
      {
         Object tempObj = getFromObjectCache( m_fileID );

         if( tempObj instanceof BufferedReader )
         {
            // try to get line
            try
            {
               // readLine strips line terminators, so a real line can never equal "\n". That makes
               // "\n" an unambiguous end-of-file marker.
               retVal = ((BufferedReader) tempObj).readLine();

               // if we encounter EOF then return new line
               if(retVal == null)
                  retVal = "\n";
            }
            catch(IOException ioe)
            {
               error( 203, "FileFunctions.get_line()",
                          getTranslatedMessage("ERROR203", ioe.toString(), null, null));
               // A read error returns the same "\n" as end of file, so only the error condition
               // tells the two apart.
               retVal = SEP+"";
            }
         }// end if( tempObj instanceof BufferedReader )
         else
         {
            error( 12, "FileFunctions.get_line()",
               getTranslatedMessage("ERROR012", "BufferedReader", null, null));
            // A handle that is not a reader, such as a writer or a closed handle, gives an empty
            // string together with error 12.
            retVal = "";
         }// end else
      }// end try
      catch( Exception e )
      {
         unexpectedError("FileFunctions.getLine()", e);
      }
      return retVal;
   }// end getLine()

   /**
    * Close the file after flushing out the  buffers.
    */
   private void fclose(String _fid)
   {
      // setHandle both validates and selects the handle, so closing also discards any pending putf
      // arguments.
      try
      {
         if( setHandle( _fid ) )
         {
            Object tempObj = getFromObjectCache( m_fileID );

            if( tempObj instanceof BufferedWriter )
            {
               try
               {
                  // Flushing sits in a try with close in finally, so the writer is closed even if
                  // the flush fails.
                  try
                  {
                     ((BufferedWriter) tempObj).flush();
                  }
                  finally
                  {
                     ((BufferedWriter) tempObj).close();
                  }
               }
               catch(IOException ioe)
               {
                  error( 204, "FileFunctions.fclose()",
                             getTranslatedMessage("ERROR204", ioe.toString(), null, null));
               }
            }
            else if( tempObj instanceof BufferedReader )
            {
               try
               {
                  ((BufferedReader) tempObj).close();
               }
               catch(IOException ioe)
               {
                  error( 204, "FileFunctions.fclose()",
                             getTranslatedMessage("ERROR204", ioe.toString(), null, null));
               }
            }
            else
            {
               error( 12, "FileFunctions.fclose()",
                  getTranslatedMessage("ERROR012", "BufferedWriter/BufferedReader", null, null));
            }
            // The cache entry is erased even when close failed or the object had the wrong type.
            // m_fileID then goes back to the no-handle value.
            eraseFromObjectCache( m_fileID );
            m_fileID = -1;
         }
      }// end try
      catch( Exception e )
      {
         unexpectedError("FileFunctions.fclose()", e);
      }
   }// end fclose

   /**
    * Sets Up The File Handle
    */
   private boolean setHandle( String fid )
   {
      // Accepts non-negative IDs and the console value -2. For example, "-1" or "x" raise error
      // 206 and return false.
      boolean success = false;
      try
      {
         m_fileID = Integer.parseInt( fid );
         if( m_fileID < 0 && m_fileID != WRITE_TO_CONSOLE )
            throw new NumberFormatException();
         // Choosing a handle throws away stored putf arguments. For example, with a count of 2,
         // slots 0 to 2 become null and the count returns to -1.
         if( m_putfArgCount >= 0 )
         {
            for( int i = 0; i <= m_putfArgCount; i++ )
               m_putfArgs[i] = null;
            m_putfArgCount = -1;
         }
         success = true;
      }
      catch( NumberFormatException e )
      {
         error( 206, "FileFunctions.setHandle()",
                    getTranslatedMessage("ERROR206", fid, null, null));
      }
      catch( NullPointerException e )
      {
         error( 207, "FileFunctions.setHandle()",
                    getTranslatedMessage("ERROR207", null, null, null));
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.setHandle()", e);
      }
      return success;
   }// end setHandle

   /**
    * This will write data only if the buffer is non-null.
    */
   private void put( String str_put)
   {
      // For the console handle, text is printed with no line break. Otherwise it goes to the
      // cached writer.
      try
      {
         if( m_fileID == WRITE_TO_CONSOLE )
            System.out.print( str_put );
         else
         {
            Object tempObj = getFromObjectCache( m_fileID );

            if( tempObj instanceof BufferedWriter )
            {
               BufferedWriter tempBw = (BufferedWriter) tempObj;
               try
               {
                  tempBw.write( str_put );
               }
               catch (IOException ioe)
               {
                  error( 202, "FileFunctions.put()",
                             getTranslatedMessage("ERROR202", ioe.toString(), null, null));
               }
            }// end if( tempObj instanceof BufferedWriter )
            else
            {
               error( 12, "FileFunctions.put()",
                  getTranslatedMessage("ERROR012", "BufferedWriter", null, null ));
            }// end else
         }// end else
      }// end try
      catch( Exception e )
      {
         unexpectedError("FileFunctions.put()", e);
      }
   }// end put

   /**
    * This will place the new_line character to the buffer.
    */
   private void newLine(String count)
   {
      try
      {
         // A count that cannot be parsed logs error 205 and leaves cnt at 0, so no line break is
         // written. A negative count also writes nothing.
         int cnt = 0;
         try
         {
            cnt = Integer.parseInt( count );
         }
         catch( NumberFormatException nfe ) {
            error( 205, "FileFunctions.newLine()",
                       getTranslatedMessage("ERROR205", count, null, null));
         }
         
         if( m_fileID == WRITE_TO_CONSOLE )
         {
            for( int i = 1; i <= cnt; i++ )
               System.out.println();
         }
         else
         {
            Object tempObj = getFromObjectCache( m_fileID );

            if( tempObj instanceof BufferedWriter )
            {
               BufferedWriter tempBw = (BufferedWriter) tempObj;
               try
               {
                  for( int i = 1; i <= cnt; i++ )
                     tempBw.newLine();
               }
               catch (IOException ioe)
               {
                  error( 202, "FileFunctions.newLine()",
                             getTranslatedMessage("ERROR202", ioe.toString(), null, null));
               }
            }// end if( tempObj instanceof BufferedWriter )
            else
            {
               error( 12, "FileFunctions.newLine()",
                  getTranslatedMessage("ERROR012", "BufferedWriter", null, null ));
            }// end else
         }
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.newLine()", e);
      }
   }// end newLine

   /**
    * This will receive multiple arguments to put_f String
    */ 
   private void putfArgs(String arg)
   {
      try
      {
         // Stores at most five arguments. Once the count reaches 4, a sixth is refused with error
         // 208.
         if( m_putfArgCount < 4 )
            m_putfArgs[++m_putfArgCount] = arg;
         else
         {
            error( 208, "FileFunctions.putfArgs()",
               getTranslatedMessage("ERROR208" ));
         }
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.putfArgs()", e);
      }
   }// end putfArgs


   /**
    * This will write a formatted data only if buffer is non-null.
    */   
   private void putf(String format)
   {
      // fmtIdx1 is the position of the next %s, and fmtIdx2 is the start of the text not yet
      // copied. lFmtIdx later walks the escaped line breaks.
      int argIdx = -1, fmtIdx1 = 0, fmtIdx2 = 0, lFmtIdx;

      StringBuffer fmtStrBuf = new StringBuffer("");
      BufferedWriter tempBw = null;
      Object tempObj = null;
      String fmtStr = null;

      try 
      {
         if( m_fileID != WRITE_TO_CONSOLE )
            tempObj = getFromObjectCache( m_fileID );

         // Writing needs either a cached writer or the console handle. Any other case reports
         // error 12.
         if((tempObj instanceof BufferedWriter || m_fileID == WRITE_TO_CONSOLE)
                && format != null)   
         {
            // For the console, tempObj is null, and the cast of null is harmless because tempBw is
            // used only in the writer branches.
            tempBw = (BufferedWriter)tempObj;
            fmtIdx1 = format.indexOf("%s");
            while(fmtIdx1 != -1)
            {
               // copy the text before the placeholder and substitute
               // the next argument for it
               fmtStrBuf.append(format.substring(fmtIdx2,fmtIdx1));
               // Arguments are used in stored order and are not cleared afterwards, so they stay
               // for later putf calls until the next setHandle. Example: "%s=%s" with arguments x
               // and 7 gives "x=7". A placeholder past the stored arguments appends "null".
               fmtStrBuf.append(m_putfArgs[++argIdx]);
               fmtIdx2  = fmtIdx1 + 2;
               fmtIdx1  = format.indexOf("%s", fmtIdx2);               

            }// end while
            // append the rest of the format string after the last placeholder
            fmtStrBuf.append(format.substring(fmtIdx2));
            fmtStr = fmtStrBuf.toString();
            //now replace all occurences in fmtStr of '\\n' (i.e. "\n") with the newline character.
            fmtIdx2 = 0;
            // Searches for the two characters backslash and n, not a real newline. Example:
            // "a\nb", typed with a literal backslash, writes "a", a line break, then "b".
            lFmtIdx = fmtStr.indexOf("\\n");
            while (lFmtIdx != -1)
            {
               if( m_fileID == WRITE_TO_CONSOLE )
                  System.out.println(fmtStr.substring(fmtIdx2, lFmtIdx));
               else {
                  tempBw.write(fmtStr.substring(fmtIdx2, lFmtIdx));
                  tempBw.newLine();
               }
               
               fmtIdx2 = lFmtIdx + 2;
               lFmtIdx = fmtStr.indexOf("\\n", fmtIdx2);                
            }// end while    
            // The console uses println, so console output always ends with a line break. File
            // output ends with the remaining text and no line break.
            if( m_fileID == WRITE_TO_CONSOLE )
               System.out.println(fmtStr.substring(fmtIdx2));
            else
               tempBw.write(fmtStr.substring(fmtIdx2));                        
         }// end if
         else
         {
            error( 12, "FileFunctions.putf()",
                   getTranslatedMessage("ERROR012", "BufferedWriter", null, null ));
         }// end else
      }
      catch(IOException ioe)
      {
         error(202, "putf()", getTranslatedMessage("ERROR202", ioe.toString(),
                    null, null));
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.putf()", e);
      }
   }//end putf 
   
   /**
    * 
    * These methods are used to run file dialogs as new threads.
    * 
     */ 
   public void run() {
      // The thread started in setProperty only queues the dialog on the Swing event thread and
      // then ends. runInternal runs there.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            runInternal();
         }
      });
   }//end run
   
   private void runInternal() 
   {
      String filterString  = null;
      String filterLabel   = null;
      String dirPath       = null;

      try 
      {
         // Reset first so that a failed or cancelled dialog never reports an earlier selection.
         m_gfnSelectionMade = false;
         int  returnVal;
         FFileChooser chooser = new FFileChooser(null);
         if(m_gfnMessage != null) 
         {
            chooser.setDialogTitle(m_gfnMessage);
         }         
         
         // A preset file name is combined with the dialog directory as the initial selection.
         // Otherwise the directory alone sets where browsing starts.
         if (m_fileName != null) {
             chooser.setSelectedFile(new File(m_gfnDirname, m_fileName));
         }
         else if (m_gfnDirname != null) {
             chooser.setCurrentDirectory(new File(m_gfnDirname));
         }
         if (m_filterString != null) 
         {
            chooser.setAcceptAllFileFilterUsed(false);
            WebUtilFileFilter def_filter = null; 
            WebUtilFileFilter new_filter = null;
            // Example: "Text (*.txt)|*.txt|Images|*.gif" adds two filters, and the first is the
            // default. A trailing label with no mask becomes "All Files (*.*)" with mask *.*.
            StringTokenizer st = new StringTokenizer(m_filterString, "|");
            
            // The filter string is a list of label|mask pairs
            while(st.hasMoreTokens()) 
            {
               filterLabel = st.nextToken();
               if (st.hasMoreTokens()) 
               {
                  filterString  = st.nextToken();
               }
               else 
               {
                  // default value of filter if a label
                  // has no mask
                  filterLabel   = "All Files (*.*)";
                  filterString  = "*.*";
               }
               if(filterLabel != null && filterString != null) 
               {
                  log((byte) 1, "gfnDialog run()", "Creating Custom File Filter : Mask=" + 
                  filterString + ", Label=" + filterLabel); 
                  new_filter = new WebUtilFileFilter(filterString, filterLabel);
                  chooser.addChoosableFileFilter(new_filter);
                  if (def_filter == null) {
                    def_filter = new_filter;
                  }
               }
            }

            // The first filter built is selected initially, and the accept-all filter is left out.
            chooser.setFileFilter(def_filter);
            
         }// end if (m_filterString != null) 
         else 
         {
            chooser.setAcceptAllFileFilterUsed(true);
         }

         if(openFile) 
         {
            // Open mode
            log((byte) 1, "gfnDialog run()", "Open File mode");
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setMultiSelectionEnabled(m_gfnMultiSelect);
            returnVal = chooser.showOpenDialog(getFrame());
         }/* end if */
         else if(!directoryList) 
         {
            // Save mode
            log((byte) 1, "gfnDialog run()", "Save File mode");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            returnVal = chooser.showSaveDialog(getFrame());
         }/* end else if */
         else 
         {
            log((byte) 1, "gfnDialog run()", "Directory selection mode");
            chooser.setFileSelectionMode(
               JFileChooser.DIRECTORIES_ONLY);
            if (m_gfnDirname != null) {
                chooser.setCurrentDirectory(new File(m_gfnDirname));
            }
            if (m_gfnMessage == null) {
               chooser.setDialogTitle(
                  getTranslatedMessage("SELDIR_TITLE"));
            }/* end if */
            // The mnemonic is the first character of the translated OK_MNEMONIC text.
            chooser.setApproveButtonMnemonic(
                 getTranslatedMessage("OK_MNEMONIC").charAt(0));
            returnVal = chooser.showDialog(getFrame(), getTranslatedMessage("OK")); 
         }/* end else if */
         
         Message msg = null;

         if(returnVal == JFileChooser.APPROVE_OPTION)                                                
         {
            m_gfnSelectionMade = true;
            
            // A root selection has no parent, so its own absolute path becomes the remembered
            // directory.
            m_gfnLastDir = chooser.getSelectedFile().getParent();
             if (m_gfnLastDir == null) {
               m_gfnLastDir = chooser.getSelectedFile().getAbsolutePath();
             }
            
            String sm = "";
            if (m_filterString != null && chooser.getFileFilter() instanceof WebUtilFileFilter)
            {
                // Use the extension of the selected filter's mask as default suffix
                WebUtilFileFilter fileFilter = (WebUtilFileFilter) chooser.getFileFilter();
                if (fileFilter != null) {
                    String mask = fileFilter.getMask();
                    if (mask != null) {
                       // The default suffix is the mask text after its first '*'. For example,
                       // "*.txt" gives ".txt", while "*.*" gives "" because a wildcard remains.
                       sm = mask.substring(mask.indexOf('*') + 1);
                       if (sm.indexOf('*') != -1 || sm.indexOf('?') != -1) {
                          sm = "";
                       }
                    }
                }
            }
            
            if (!m_gfnMultiSelect) 
            {
                String fn = chooser.getSelectedFile().getName();
                // An empty name, as File returns for a root, makes the result the directory alone.
                if (fn.equalsIgnoreCase(""))
                {
                    // directory only selection
                    log((byte) 1, "gfnDialog()", "Selected Directory: " + m_gfnLastDir);
                    runResult = m_gfnLastDir;
                }
                else
                {
                    // single file or directory selected
                    dirPath = m_gfnLastDir + File.separator;
                    log((byte) 1, "gfnDialog()", "Selected Directory: " + dirPath + " Selected File: " + fn);
                    runResult = chooser.getSelectedFile().getAbsolutePath();
                    // The suffix is added only when the name has no dot. For example, "report"
                    // with mask *.txt becomes ".../report.txt".
                    if (fn.indexOf('.') == -1)
                    {
                        runResult = runResult + sm;
                    }
                }
            }
            else
            {
                // multiple selection: the directory followed by the file names
                StringBuffer sb = new StringBuffer(m_gfnLastDir);
                sb.append(File.separator);
                sb.append(SEP);
                File[] selFiles = chooser.getSelectedFiles();
                for (int i = 0; i < selFiles.length; i++)
                {
                    String fn = selFiles[i].getName();
                    if (fn.indexOf('.') == -1) {
                        fn = fn + sm;
                    }
                    sb.append(fn);
                    sb.append(SEP);
                }
                log((byte) 1, "gfnDialog run()", "Multiple selection result: " + sb.toString());
                runResult = sb.toString();
            }

         }// end if
         else 
         {
            m_gfnSelectionMade = false;
            runResult = "";  // Operation cancelled
         }

         // The result, or an empty string on cancel, goes to the handler's dispatcher as a custom
         // property. This is how the asynchronous dialog reports back. If an exception occurs, no
         // message is sent.
         msg = new Message((byte) 4, 0, 
               ((MessageHandler)getHandler()).getHandlerId());
         msg.add(ID.CUSTOM_PROPERTY.toID(), runResult);  
         ((UICommon)getHandler()).getDispatcher().onMessage(msg, 0);

      } // end try
      catch(Exception e) 
      {
         unexpectedError("FileFunctions.gfnDialog run()", e);  
      }
   }//end runInternal()

   /**
    * 
    * This method will check for attributes of file in question.
    * 
    * @param path   The full or relative path of the file in question.
    * @param attr   The attribute to check for.
    * @return String The appropriate value is placed in the string.  
    *                If the return type is boolean it will return 
    *                TRUE or FALSE in string.  If the type is size 
    *                it will return number of bytes in string.
    * 
    */ 
   private String checkFileAttribute(String path, int attr)
   {
      // Returns null when the path is null. Otherwise it returns "TRUE", "FALSE" or a size in
      // bytes as a string.
      String retVal = null;

      try 
      {
         if (path != null)
         {
            File f = new File(path);

            switch (attr)
            {
               case ATTR_EXISTS:
                  retVal = boolAsString(f.exists());
                  break;
               case ATTR_READABLE:
                  // For files, readability is tested by actually opening and closing a stream; any
                  // failure counts as FALSE.
                  if (f.isDirectory()) {
                    retVal = boolAsString(f.canRead());
                  } else {
                    try {
                      FileInputStream fr = new FileInputStream(f);
                      if (fr != null) {
                        fr.close();
                        retVal = "TRUE";
                      } else {
                        retVal = "FALSE";
                      }
                    } catch (Exception e) {
                      retVal = "FALSE";
                    }
                  }
                  break;
               case ATTR_WRITABLE:
                  retVal = boolAsString(f.canWrite());
                  break;
               case ATTR_IS_DIRECTORY:
                  retVal = boolAsString(f.isDirectory());
                  break;
               case ATTR_IS_HIDDEN:
                  retVal = boolAsString(f.isHidden());
                  break;
               case ATTR_SIZE:
                  // A directory's size is an empty string. A 1024-byte file gives "1024".
                  if (f.isDirectory())
                     retVal = "";
                  else
                     retVal = "" + f.length();
                  break;
               default:
                  retVal = "FALSE";
            }//end switch (attr)
         }//end if (path != null)
      }//end try{}
      catch(Exception e)
      {
         unexpectedError("FileFunctions.checkFileAttribute()", e);
      }// end catch{}
      
      
      return retVal;
   }// end checkFileAttribute{}

   // This method will create all the directories that do
   // not exist including multiple levels
   // e.g. c:/temp/abc/test will create temp, abc and test
   // dirs automatically if the dir parameter is 
   // c:/temp/abc/test
   private String createDir(String path)
   {
      // mkdirs returns false when nothing was created, so an already existing directory also
      // yields FALSE.
      boolean success = false;
      try 
      {
         if (path != null)
           success = (new File(path)).mkdirs();
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.createDir()", e);
      }
      return (success) ? "TRUE" : "FALSE";
   }
   
   /**
    * Renames only when the source exists and both names are set. The result is renameTo's outcome
    * as TRUE or FALSE.
    */
   private String renameFile(String source, String target)
   {
      boolean success = false;

      try 
      {
         if (source != null && target != null)
         {
            log((byte) 1, "FileFunctions.renameFile()", "Renaming " + source + " to " + target);
            File current_file = new File(source);
            if (current_file.exists()) {
                File new_file = new File(target);
                success = current_file.renameTo(new_file);
            } else {
                log((byte) 1, "FileFunctions.renameFile()", "File " + source + " does not exist - cannot rename");
            }
         } else {
            log((byte) 1, "FileFunctions.renameFile()", "File name is empty - cannot rename");
         }
      }//end try{}
      catch(Exception e)
      {
         unexpectedError("FileFunctions.renameFile()", e);
      }// end catch{}

      return (success) ? "TRUE" : "FALSE";
   }// end renameFile{}

   /**
    * Deletes only an existing path. A missing path logs and returns FALSE without raising an
    * error.
    */
   private String deleteFile(String path)
   {
      boolean success = false;
      try 
      {
         if (path != null) {
            log((byte) 1, "FileFunctions.deleteFile()", "Deleting " + path);
            File current_file = new File(path);
            if (current_file.exists()) {
                success = current_file.delete();
            } else {
                log((byte) 1, "FileFunctions.deleteFile()", "File does not exist to delete");
            }   
         } else {
            log((byte) 1, "FileFunctions.deleteFile()", "File name is empty - cannot delete");
         }
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.deleteFile()", e);
      }
      return (success) ? "TRUE" : "FALSE";
   }   

   /**
    * Copies byte by byte without buffering and overwrites the target. It succeeds only if the
    * source and target lengths match afterwards.
    */
   private String copyFile(String source, String target)
   {
      boolean success = false;
      int inChar;
      FileInputStream inFile;
      FileOutputStream outFile;

      try 
      {
         if (source != null && target != null)
         {
            log((byte) 1, "FileFunctions.copyFile()", "Copying " + source + " to " + target);
            File copy = new File(source);
            try {
               inFile = new FileInputStream(copy);
            } catch (FileNotFoundException fnfe) {
               error(106, "FileFunctions.copyFile()", getTranslatedMessage("ERROR106", source, null, null));
               return "FALSE";
            }
            try {
               outFile = new FileOutputStream(target, false);
            } catch (FileNotFoundException fnfe) {
               error(105, "FileFunctions.copyFile()", getTranslatedMessage("ERROR105", target, null, null));
               // The input is already open here, so it is closed before returning.
               inFile.close();
               return "FALSE";
            }
            try {
              while ((inChar = inFile.read()) != -1) {
                outFile.write(inChar);
              }
            } finally {
              // Both streams are closed even if reading or writing fails partway.
              inFile.close();
              outFile.close();
            }
            // Verify the copy by comparing the file lengths
            File check = new File(target);
            if (copy.length() == check.length()) {
                log((byte) 1, "FileFunctions.copyFile()", "Copy successful");
                success = true;
            } else {
                error(209, "FileFunctions.copyFile()", getTranslatedMessage("ERROR209"));
            }
         } else {
            log((byte) 1, "FileFunctions.copyFile()", "File name is empty - cannot copy");
         }
      }
      catch( Exception e )
      {
         unexpectedError("FileFunctions.copyFile()", e);
      }
      return (success) ? "TRUE" : "FALSE";
   }   
   
   /**
    * Returns entries each followed by SEP. Root entries are full paths; directory entries are
    * names only. Example: "a.txt\nsub\n".
    */
   private String listDir(String dirPath, String filterString, boolean incDirs)
   {
      File curDir = null;
      File[] contents = null;
      StringBuffer sb = new StringBuffer();

      try
      {
         if (dirPath == null) {
             contents = File.listRoots();
          } else {
             curDir = new File(dirPath);
             if (filterString == null || filterString.equals("")) {
                // listFiles returns null for a path that is not a readable directory. The loop
                // then ends in unexpectedError, and the result is an empty string.
                contents = curDir.listFiles();
             } else {
                contents = curDir.listFiles(new WebUtilFileListFilter(filterString));
             }
          }

          for(int i=0; i < contents.length; i++) {
             // Directories are kept when incDirs is true; files are always kept.
             if (incDirs || !contents[i].isDirectory()) {
                if (dirPath == null) {
                    sb.append(contents[i].getPath());
                } else {
                    sb.append(contents[i].getName());
                }   
                sb.append(SEP);                
            }
         }
      }
      catch (Exception e)
      {
            unexpectedError("FileFunctions.listDir()", e);                                        
      }
      return sb.toString();
   }
   
   /**
    * Resolves the name given by the caller to an encoding the JVM accepts. It falls back to the
    * platform default for "(null)" or for any name Java rejects.
    */
   private void setFileEncoding(String charSet) 
   {
      // default value is platform default for this JVM.
      String defaultEncoding = new OutputStreamWriter (System.out).getEncoding();
      if ( charSet.equalsIgnoreCase ("(null)"))
         m_charSet = defaultEncoding;
      else
      {
         m_charSet = charSet.toUpperCase();

         // LocaleMapper.getJavaCharacterSet gives a Java name when it recognises the upper-cased
         // name. A null result keeps the name as given.
         String newCharSet  = LocaleMapper.getJavaCharacterSet(1, m_charSet);

         if (newCharSet != null)
            m_charSet = newCharSet;

         try 
         {
            // Building a writer with the name both checks that Java supports it and replaces it
            // with the name getEncoding reports.
            m_charSet  = new OutputStreamWriter(System.out, m_charSet).getEncoding();
         }
         catch (UnsupportedEncodingException e)
         {
            log((byte) 0, "FileFunctions.setFileEncoding()", "Given java character set " + m_charSet +
                       " is not supported. Using default " + defaultEncoding );
            m_charSet = defaultEncoding;
         }
      }
   }

}// end class{FileFunctions.java}
