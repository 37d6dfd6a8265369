/*
 * Downloads the content at a URL into a local file byte by byte, with an optional progress window
 * and checks on the file's size. The constructor stores the source, destination, expected length
 * and logger. setProgressEnabled must be called before pullFile for progress to be shown. pullFile
 * does the whole transfer, logs each failure through the logger as a numbered, translated message
 * and then returns false. getProgress returns the byte count that pullFile updates after every
 * written byte.
 */
package oracle.forms.webutil.common;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class URLDownload {
	
	String m_from      = null;
	String m_to        = null;
	/**
	 * Expected length in bytes, where 0 or less means unknown; pullFile may overwrite it with the
	 * server's reported length.
	 */
	int    m_size      = 0;
	
	LoggingEngine m_logger = null;
	
	boolean m_withProgress       = false;
	String  m_progressTitle      = null;
	String  m_progressSubTitle   = null;
	String  m_progressMessage    = null;
	Frame   m_owner              = null;
	
	/**
	 * Number of bytes written so far by the current pullFile call; it is never reset, so it keeps
	 * its last value after the call ends.
	 */
	int m_progressCount = 0;
	
	/*--------------------------------------------------------------------*/
	/*---------------------------- CONSTRUCTOR ---------------------------*/
	/*--------------------------------------------------------------------*/
	public URLDownload
	(
		String address,
		String local_file, 
		int contentLength,
		LoggingEngine logger
	) {
		m_from      = address;
		m_to        = local_file;
		m_size      = contentLength; 
		m_logger    = logger;
	}
	
	/*--------------------------------------------------------------------*/
	/*-------------------------- SETPROGRESSENABLED ----------------------*/
	/*--------------------------------------------------------------------*/
	public void setProgressEnabled(
		Frame owner, String title, String subtitle, String msg
	) {
		m_withProgress    = true;
		m_owner           = owner;
		m_progressTitle   = title;
		m_progressSubTitle= subtitle;
		m_progressMessage = msg;
	}
	
	/*--------------------------------------------------------------------*/
	/*---------------------------- PULL FILE  ----------------------------*/
	/*--------------------------------------------------------------------*/
	public boolean pullFile(boolean excludeMismatchingSizes) {
		
		if (m_from == null || m_from.equalsIgnoreCase("")) {
			m_logger.error(
				25,
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR025")
			);			
			return false;
		}
		
		if (m_to == null || m_to.equalsIgnoreCase("")) {
			m_logger.error(
				130,
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR130")
			);
			return false;
		}
		
		// Sets a process-wide system property before connecting, and it stays set after this
		// method returns.
		System.setProperty("proxySet", "true");
		
		URL from = null;
		try {
			from = new URL(m_from);
		} catch (MalformedURLException ex) {
			m_logger.error(
				18,
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR018", m_from, null, null)
			);
			return false;
		}
		URLConnection urlc = null;
		try {
			urlc = from.openConnection();
			// Caching is turned off so the content is fetched from the server again on every call.
			urlc.setUseCaches(false);
		} catch (IOException ex) {
			m_logger.error(
				24, 
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR024", m_from, null, null)
			);
			return false;
		}
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(urlc.getInputStream());
		} catch (IOException ex) {
			m_logger.error(
				24,
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR024", m_from, null, null)
			);
			return false;
		}
		
		// getContentLength gives -1 when the server sends no length, which the checks below treat
		// like 0.
		int serverSize = urlc.getContentLength();

		// The size is checked before the local file is opened, so a mismatch leaves any existing
		// file untouched. An unknown given size (0) takes the server's below.
		if (serverSize > 0 && m_size > 0 && excludeMismatchingSizes) {
			if (serverSize != m_size) {
				m_logger.error(
					21,
					"URLDownload.pullFile()",
					m_logger.getTranslatedMessage("ERROR021", m_from, null, null)
				);
				try {
					bis.close();
				} catch (IOException ex) {}
				return false;
			}
		}
		// Fills in whichever length is missing. For example, a given 0 and a server length of 5000
		// make m_size 5000, so the final check compares against 5000. A server -1 with m_size 800
		// gives the progress window a total of 800.
		if (m_size <= 0 && serverSize > 0) {
			m_size = serverSize;
		} else if (serverSize <= 0 && m_size > 0) {
			serverSize = m_size;
		}
		
		int b = 0;
		try {
			// The first byte is read before the destination is opened, so an empty or failed
			// response never truncates an existing file.
			b = bis.read();
		} catch (IOException ex1) {
			m_logger.error(
				24, 
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR024", m_from, null, null)
			);
			try {
				bis.close();
			} catch (IOException ex) {}
			return false;
		}
		if (b == -1) {
			m_logger.error(
				26, 
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR026", m_from, null, null)
			);
			try {
				bis.close();
			} catch (IOException ex) {}
			return false;
		}
		
		FileOutputStream fos = null;
		try {
			// The false argument truncates any existing file instead of appending to it.
			fos = new FileOutputStream(m_to,false);
		} catch (IOException ex2) {
			m_logger.error(
				19, 
				"URLDownload.pullFile()",
				m_logger.getTranslatedMessage("ERROR019",m_to, m_from, null)
			);
			try{bis.close();} catch (IOException ioe){}
			return false;
		}
		
		ProgressThread pt = null;
		// A progress window is only created when a total is known, since it needs one.
		if (m_withProgress && serverSize > 0) {
			pt = new ProgressThread(
				m_owner, serverSize, m_progressTitle, 
				m_progressSubTitle, m_progressMessage
			);
			pt.start();
		}
		
		int count = 0;
		while(b != -1) {
			try {
				fos.write(b);
			} catch (IOException ex3) {
				m_logger.error(
					19, 
					"URLDownload.pullFile()", 
					m_logger.getTranslatedMessage("ERROR019",m_to, m_from, null)
				);
				try {
					bis.close();
					fos.close();
				} catch (IOException ex) {}
				if (pt != null) {
					pt.dispose();
				}
				return false;
			}
			count++;
			m_progressCount = count;
			// The display is refreshed every 1024 bytes. For a 3000-byte file it updates at 1024
			// and 2048, and the final setProgress after the loop brings it to the full total.
			if(pt != null && count % 1024 == 0) {
				pt.setProgress(count);
			}
			try {
				b = bis.read();
			} catch (IOException ex4) {
				m_logger.error(
					24, 
					"URLDownload.pullFile()",
					m_logger.getTranslatedMessage("ERROR024", m_from, null, null)
				);
				try {
					bis.close();
					fos.close();
				} catch (IOException ex) {}
				if (pt != null) {
					pt.dispose();
				}
				return false;
			}
		}
		if (pt != null) {
			pt.setProgress(serverSize);
		}
		// Errors while closing are ignored, and the size check below still runs.
		try {
			bis.close();
			fos.close();
		} catch (IOException ex) {
		}
		
		// Check the size of the pulled file
		File finalPath = new File(m_to);
		if (m_size > 0) {
			long finalSize = finalPath.length();
			if (finalSize == m_size) {
				return true;
				
			} else {
				// Possible 404 HTML returned
				try {
					// The first line of the written file is compared with a fixed 404-page prefix.
					// A match always returns false, and only the logged error code depends on the
					// flag.
					BufferedReader br = new BufferedReader(new FileReader(m_to));
					String line = br.readLine();
					br.close();
					if (line.startsWith("<HTML><HEAD><TITLE>404 Not Found")) {
						if (excludeMismatchingSizes) {
							m_logger.error(
								23,
								"URLDownload.pullFile()",
								m_logger.getTranslatedMessage("ERROR023", m_from, null, null)
							);
						} else {
							m_logger.error(
								24, 
								"URLDownload.pullFile()",
								m_logger.getTranslatedMessage("ERROR024", m_from, null, null)
							);
						}
						return false;
					}
				} catch (IOException ex) { }
				// For any other mismatch, error 20 is logged, and the result is true only when
				// mismatching sizes are tolerated.
				String customMsg = m_logger.getTranslatedMessage("ERROR020", m_from, m_to, null);
				m_logger.error(20, "URLDownload.pullFile()", customMsg);
				return !excludeMismatchingSizes;
			}
		}
		// With no size from either caller or server there is nothing to check the written file
		// against, so the download counts as done.
		return true;
	}
	
	/*--------------------------------------------------------------------*/
	/*--------------------------- GET PROGRESS ---------------------------*/
	/*--------------------------------------------------------------------*/
	public int getProgress() {
		// Can be read while pullFile is running to follow how far the transfer has got.
		return m_progressCount;
	}

}
