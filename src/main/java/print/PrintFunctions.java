/*
 * Finds the system's print services and default printer, then sends raw bytes to a printer through
 * javax.print. The bytes are either a file's contents or a string's. The constructor first records
 * the default printer's name, then caches the array of all services and their names. printTo with
 * a printer name searches that cached array, so printers added after construction are not found,
 * while printTo without a name looks up the default service on each call. Documents use the
 * AUTOSENSE flavor, which leaves the data format to the service. Both printTo methods return true
 * once a job is submitted and false otherwise, writing a message to standard output.
 */
package print;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class PrintFunctions implements Serializable {

    /**
     * Filled once by the constructor's privileged lookup, and read by testMethod and
     * getServiceByPrinter.
     */
    PrintService[] printServices;

    /**
     * Holds the services' names in the same order as printServices.
     */
    List printerList;
    /**
     * Stays as this placeholder when no default service exists.
     */
    private String defaultPrinterName = "No Printer Availabale.";

    public PrintFunctions() {

        System.out.println("Hai....Welcome");
        // Runs before the service scan, so the default name is set even if no services are listed.
        setDefaultPrinterValue();

        // look up the available print services with privileged access
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {

                // A null flavor and null attributes ask for every service, whatever it supports.
                printServices = PrintServiceLookup.lookupPrintServices(null, null);
                printerList = new ArrayList();
                System.out.println("Number of print services: " + printServices.length);


                PrintService printService;
                for (int i = 0; i < printServices.length; i++) {
                    printService = printServices[i];
                    System.out.println("Printer: " + printService.getName());
                    printerList.add(printService.getName());
                }
                return null;
            }
        });
    }

    public String testMethod() {

        // Reports the count of services cached at construction, not a fresh lookup.
        return "success:" + printServices.length;
    }

    public List getPrinters() {
        return printerList;
    }

    public String getDefaultPrinter() {
        return this.defaultPrinterName;
    }

    /**
     * Matches names ignoring case and returns the first hit in the cached array, or null when none
     * matches.
     */
    private PrintService getServiceByPrinter(String printer) {

        PrintService printService;
        for (int i = 0; i < printServices.length; i++) {
            printService = printServices[i];
            if (printService.getName().equalsIgnoreCase(printer)) {
                return printService;
            }
        }

        return null;
    }

    /**
     * When isFile is true, what is a file path whose bytes are printed. Otherwise the string
     * itself is printed.
     */
    public boolean printTo(String printerName, String what, boolean isFile) {

        PrintService ps = getServiceByPrinter(printerName);
        if (isFile) {
            FileInputStream in = null;
            try {
                File f = new File(what);
                in = new FileInputStream(f);
                // The buffer is sized from the file length cast to int.
                byte[] printData = new byte[(int) f.length()];
                in.read(printData);
                // The printer is checked only after the file has been opened and read, so a
                // missing file is reported before a missing printer.
                if(ps==null){
                    System.out.println("Printer Not Found...");
                    return false;
                }
                DocPrintJob pj = ps.createPrintJob();
                Doc d = new SimpleDoc(printData, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                try {
                    // An empty attribute set leaves every print setting to the service's defaults.
                    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                    pj.print(d, aset);
                    return true;
                } catch (PrintException ex) {
                    System.out.println(ex);
                }

            } catch (FileNotFoundException ex) {
                System.out.println("File Not Found...");

            } catch (IOException ex) {
                System.out.println("File Read Error...");
            } finally {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }


            // Reached after any caught exception, so every failure path ends in false.
            return false;
        } else {
            if (ps != null) {
                DocPrintJob pj = ps.createPrintJob();
                // String.getBytes encodes with the platform default charset.
                Doc d = new SimpleDoc(what.getBytes(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                try {
                    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                    pj.print(d, aset);
                    return true;
                } catch (PrintException ex) {
                    System.out.println(ex);
                }
            } else {
                System.out.println("Printer Not Found...");
            }
            return false;
        }

    }

    public boolean printTo(String what, boolean isFile) {

        // Uses the system default service at call time instead of the cached list.
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        if (ps == null) {
            System.out.println("Printer Not Found...");
            return false;
        }
        DocPrintJob pj = ps.createPrintJob();
        if (isFile) {
            FileInputStream in = null;
            try {
                File f = new File(what);
                in = new FileInputStream(f);
                byte[] printData = new byte[(int) f.length()];
                in.read(printData);

                Doc d = new SimpleDoc(printData, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                try {
                    // Passing null attributes also leaves the settings to the service.
                    pj.print(d, null);
                    return true;
                } catch (PrintException ex) {
                    System.out.println(ex);
                }

            } catch (FileNotFoundException ex) {
                System.out.println("File Not Found...");

            } catch (IOException ex) {
                System.out.println("File Read Error...");
            } finally {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }


            return false;
        } else {

            Doc d = new SimpleDoc(what.getBytes(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            try {

                pj.print(d, null);
                return true;
            } catch (PrintException ex) {
                System.out.println(ex);
            }

            return false;
        }

    }

    /**
     * Prints the default printer name, and when a security manager is installed, checks print-job
     * permission.
     */
    public static void main(String args[]) {

        PrintFunctions obj = new PrintFunctions();
        System.out.println("aa:" + obj.getDefaultPrinter());



        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {

            // Throws SecurityException when print-job access is denied, so the message below
            // appears only if permission is granted.
            sm.checkPrintJobAccess();
            System.out.println("Permission Ok...");

        }
    }

    /**
     * Looks up the default printer with privileged access and stores its name,
     * or the error message if the lookup fails.
     */
    private void setDefaultPrinterValue() {
        // The value returned by doPrivileged is not used. The result reaches callers only through
        // defaultPrinterName.
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {

                try {
                    PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
                    if (ps == null) {
                        return null;  // keeps the placeholder name
                    }
                    defaultPrinterName = ps.getName();

                    return ps.getName();
                } catch (Exception e) {
                    // A failed lookup stores the exception's message as the printer name, which
                    // getDefaultPrinter then returns.
                    defaultPrinterName = e.getMessage();
                    return e.getMessage();
                }
            }
        });
    }
}
