/*
 * Forms VBean that prints either a text string or a local file or http/https URL to a named or
 * default print service. It is configured by property IDs set one at a time, and DO_PRINT starts
 * the job. setProperty stores each setting; DO_PRINT replaces an empty printer name with the
 * system default and calls printTo. printTo finds the printer among the services looked up when
 * the bean was created. In file mode, PDFs go to printPDF, which either launches an external
 * reader executable once per copy or renders with PDFBox through a PrinterJob; other files and
 * URLs are sent as raw autosensed documents. The settings printPDF reads are static, so they are
 * shared by every bean in the JVM.
 */
package print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.RequestingUserName;

import oracle.forms.properties.ID;
import oracle.forms.ui.VBean;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class DirectPrintBean extends VBean
{
    // Constants
    
    protected static final ID DEFAULT_PRINTER = ID.registerProperty("DEFAULT_PRINTER");
    /**
     * setProperty compares these IDs by reference. DEFAULT_PRINTER, declared just above, is the
     * only one answered by getProperty, and DO_PRINT is a command rather than a stored value.
     */
    protected static final ID SET_PRINT_MATTER = ID.registerProperty("SET_PRINT_MATTER");
    protected static final ID SET_ORIENTATION = ID.registerProperty("SET_ORIENTATION");
    protected static final ID SET_ACROBAT_PATH = ID.registerProperty("SET_ACROBAT_PATH");
    protected static final ID SET_PAGE_WIDTH = ID.registerProperty("SET_PAGE_WIDTH");
    protected static final ID SET_PAGE_HEIGHT = ID.registerProperty("SET_PAGE_HEIGHT");
    protected static final ID SET_NO_OF_COPIES = ID.registerProperty("SET_NO_OF_COPIES");
    protected static final ID SET_SHOW_PRINT_DIALOG = ID.registerProperty("SET_SHOW_PRINT_DIALOG");
    protected static final ID SET_PRINTER = ID.registerProperty("SET_PRINTER");
    protected static final ID IS_ACROBAT_PRINT = ID.registerProperty("IS_ACROBAT_PRINT");
    protected static final ID IS_FILE_PRINT = ID.registerProperty("IS_FILE_PRINT");
    protected static final ID DO_PRINT = ID.registerProperty("DO_PRINT");
    
    // Variables
    
    private String print_matter;
    private String printer;
    /**
     * Written only by getProperty when the default printer is requested.
     */
    private String default_printer;
    private String extension ;
    private String fileName;
    /**
     * These statics are shared across instances, and each constructor call resets all of them
     * except pageLayout and process.
     */
    private static String orientation;
    private static String acrobatPath;
    private static int noOfCopies;
    private static double pageWidth;
    private static double pageHeight;
    private boolean is_file;
    private static boolean isAcrobatPrint;
    private static boolean showPrintDialog;
    /**
     * Services are looked up once, when the bean is created, so a printer added later is not found
     * by getServiceByPrinter.
     */
    PrintService printServices[]= PrintServiceLookup.lookupPrintServices(null, null);
    /**
     * Holds only the most recently launched reader process.
     */
    private static Process process;
    /**
     * The PageFormat constant handed to MyPDPageable; only SET_ORIENTATION changes it.
     */
    private static int pageLayout =  PageFormat.PORTRAIT;
    
    // Constructors
    
    public DirectPrintBean()
    {
        // Instance settings start empty so that DO_PRINT can tell an unset printer or print matter
        // by comparing with the empty string.
        this.is_file= false;
        this.isAcrobatPrint= false;
        this.showPrintDialog= false;
        this.fileName= "";
        this.extension= "";
        this.printer= "";
        this.print_matter= "";

        // Because these are statics, creating a second bean discards settings already made on the
        // first.
        orientation= "portrait";
        acrobatPath= "C:\\Program Files\\Adobe\\Reader 10.0\\Reader\\AcroRd32.exe";
        pageWidth= 8.27;
        pageHeight= 11.69;
        noOfCopies= 1;
    }
    
    /**
     * Each if tests one ID, so a call changes at most one setting. Any ID other than DO_PRINT is
     * both handled here and forwarded to the superclass, whose answer becomes the result. DO_PRINT
     * returns true even when printing fails.
     */
    @Override
    public boolean setProperty(ID id, Object value)
    {
        boolean result = true;

        if(id == SET_PRINTER)
            this.printer= (String) value;
        
        if(id == SET_PRINT_MATTER)
            this.print_matter= (String) value;
            
        if(id == SET_ORIENTATION) {
			// The value must be a String or the cast throws ClassCastException. Any text other
			// than landscape, in any case, selects portrait: "Landscape" gives landscape, "land"
			// gives portrait.
			if((((String)value).equalsIgnoreCase("landscape")))
            {
                this.orientation= "landscape";
                this.pageLayout= PageFormat.LANDSCAPE;
            }
            else
            {
                this.orientation= "portrait";
                this.pageLayout= PageFormat.PORTRAIT;
            }
        }
        
        if(id == SET_ACROBAT_PATH)
            this.acrobatPath= (String) value;
            
        if(id == SET_PAGE_WIDTH)
            this.pageWidth= Double.parseDouble(""+value);
            
        if(id == SET_PAGE_HEIGHT)
            this.pageHeight= Double.parseDouble(""+value);
            
        if(id == SET_NO_OF_COPIES)
            this.noOfCopies= Integer.parseInt(""+value);
            
        if(id == SET_SHOW_PRINT_DIALOG) {
			// Only "true", in any case, sets the flag; "yes" or "1" clear it.
			if((((String)value).equalsIgnoreCase("true")))
                this.showPrintDialog= true;
            else
                this.showPrintDialog= false;
        }
            
        if(id == IS_FILE_PRINT) {
			if((((String)value).equalsIgnoreCase("true")))
                this.is_file= true;
            else
                this.is_file= false;
        }
        
        if(id == IS_ACROBAT_PRINT) {
			if((((String)value).equalsIgnoreCase("true")))
                this.isAcrobatPrint= true;
            else
                this.isAcrobatPrint= false;
				
        }
        
        if(id == DO_PRINT)
        {
            // An empty name falls back to the default service. With no default service the name
            // stays empty, and printTo looks up that empty name.
            if(printer.equals(""))
            {
                PrintService service= PrintServiceLookup.lookupDefaultPrintService();
                if(service != null)
                    printer= service.getName();
            }
            
            // With no print matter only a message is printed, and no job is created.
            if(print_matter.equals(""))
                System.out.println("Set Matter To Print...");
            else
            {
                System.out.println("Printer : "+printer);
                System.out.println("Is File : "+is_file);
                printTo(printer, print_matter, is_file);
            }
        }
        else
            result= super.setProperty(id, value);
            
        return result;
    }
    
    @Override
    public Object getProperty(ID key)
    {
        Object result = null;
        if(key == DEFAULT_PRINTER)
        {
            try
            {
                // With no default service, service is null and getName throws
                // NullPointerException. The catch then returns that exception's message as the
                // property value.
                PrintService service= PrintServiceLookup.lookupDefaultPrintService();
                default_printer= service.getName();
                result= default_printer;
            }
            catch(Exception exc)
            {
                result= exc.getMessage();
            }
        }
        else
            result= super.getProperty(key);
        
        return result;
    }
    
    /**
     * In file mode matter is a local path or an http/https URL; otherwise matter is the text
     * itself, sent as bytes. Returns false on the failures caught here. Errors inside printPDF are
     * only printed, so a PDF job returns true.
     */
    private boolean printTo(String printername, String matter, boolean isfile)
    {
        PrintService printService= getServiceByPrinter(printername);
        
        if(isfile)
        {
            // fileName must be set first, because getExtension reads it.
            fileName= matter;
            // For a name such as report.PDF this gives pdf.
            extension= getExtension().toLowerCase();
            System.out.println("Extension - "+extension);
            FileInputStream psStream = null;
            try
            {
                File file=null;
                URL urlFile=null;
                // A local file is opened at once, so a missing file fails with
                // FileNotFoundException before the printer check below.
                if(!matter.startsWith("http://") && !matter.startsWith("https://"))
                {
                    file = new File(matter);
                    psStream= new FileInputStream(file);
                }
                else
                    urlFile= new URL(matter);

                // The early return still runs the finally block, which closes the stream.
                if(printService == null)
                {
                    System.out.println("Printer Not Found...");
                    return false;
                }

                DocFlavor psInFormat= null;
                Doc myDoc= null;
                
                // A PDF URL gets no Doc here; it is downloaded to a temporary file in the PDF
                // branch below.
                if((matter.startsWith("http://") || matter.startsWith("https://")) && !extension.equals("pdf"))
                {
                    System.out.println("URL : "+matter);
                    psInFormat= DocFlavor.URL.AUTOSENSE;
                    myDoc= new SimpleDoc(urlFile, psInFormat, null);
                }
                else if(!matter.startsWith("http://") && !matter.startsWith("https://")) {
                    byte[] myFileBytes;
                    // The array is sized to the file length, cast to int, and filled by a single
                    // read.
                    myFileBytes= new byte[(int) file.length()];
                    psStream.read(myFileBytes);
                    psInFormat= DocFlavor.BYTE_ARRAY.AUTOSENSE;
                    myDoc= new SimpleDoc(myFileBytes, psInFormat, null);
                }
                
                try
                {
                    if(extension.equals("pdf") || matter.toUpperCase().contains("DESFORMAT=PDF"))
                    {
                        if(!matter.startsWith("http://") && !matter.startsWith("https://"))
                        {
                            System.out.println("Print PDF File...");
                            // printPDF loads the file again from its path.
                            printPDF(new File(matter), printService);
                        }
                        else {
                            URL newUrl= new URL(matter);
                            // The temporary copy is deleted only when the JVM exits, so it still
                            // exists while an external reader process started by printPDF is
                            // reading it.
                            File newFile= File.createTempFile("tmpFileToPrint", ".pdf");
                            newFile.deleteOnExit();
                            // try-with-resources closes both streams, completing the download
                            // before printPDF opens the file.
                            try (InputStream is= newUrl.openStream(); OutputStream outputStream = new FileOutputStream(newFile))
                            {
                                IOUtils.copy(is, outputStream);
                            }
                            System.out.println("Print PDF URL...");
                            printPDF(newFile, printService);
                        }
                    }
                    else
                    {
                        // Print Raw Data
                        
                        DocPrintJob job= printService.createPrintJob();
                        // Raw jobs get an empty attribute set, so the copy count and orientation
                        // settings have no effect here.
                        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                        System.out.println("Printing Started...1");
                        job.print(myDoc, aset);
                    }
                }
                catch (PrintException ex)
                {
                    System.out.println("Print Error-.");
                    return false;
                }
            }
            catch (FileNotFoundException ex)
            {
                System.out.println("File Not Found...");
                return false;
            }
            catch(IOException ex) {
                System.out.println("File Read Error...");
                return false;
            }
            finally
            {
                try
                {
                    // For URLs psStream is null, and the resulting NullPointerException is
                    // swallowed by the empty catch.
                    psStream.close();
                }
                catch(Exception exc) {}
            }
        }
        else
        {
            // Text mode sends matter's bytes in the default charset and lets the printer autosense
            // the format.
            if (printService != null)
            {
                System.out.println("Creating Print Job.");
                DocPrintJob job= printService.createPrintJob();
                System.out.println("Print Job Created...");
                System.out.println("Setting Document Flavor");
                DocFlavor flavor= DocFlavor.BYTE_ARRAY.AUTOSENSE;
                System.out.println("Document Flavor ok...");
                System.out.println("Creating Document");
                Doc myDoc= new SimpleDoc(matter.getBytes(), flavor, null);
                System.out.println("Document Created...");

                try
                {
                    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                    System.out.println("Printing Started...2");
                    job.print(myDoc, aset);
                }
                catch (PrintException ex)
                {
                    System.out.println(ex);
                    return false;
                }
                catch(Exception exc) {
                    System.out.println(exc);
                    return false;
                }
            }
            else {
                System.out.println("Printer Not Found...");
                return false;
            }
        }

        return true;
    }
    
    /**
     * Matches names without regard to case and returns the first match, or null when no service
     * has that name.
     */
    private PrintService getServiceByPrinter(String printName)
    {
        System.out.println("Printer Count : "+printServices.length);
        for(int index=0; index<printServices.length; index++)
        {
            PrintService printerObj= printServices[index];
            if(printerObj.getName().equalsIgnoreCase(printName))
                return printerObj;
        }
        
        return null;
    }
    
    /**
     * The extension is the text after the last dot. The test i > 0 ignores a dot in first
     * position: ".pdf" gives an empty extension, "a.tar.gz" gives gz, and a name with no dot gives
     * an empty extension.
     */
    private String getExtension()
    {
        String ext = "";
        int i = fileName.lastIndexOf('.');

        if (i > 0)
            ext = fileName.substring(i+1);

        return ext;
    }
    
    /**
     * Catches and prints its failures instead of throwing. It reads the static settings, so the
     * last values set on any bean apply.
     */
    public static void printPDF(File file, PrintService printService) 
    {
        if(isAcrobatPrint)
        {
            // One reader process is started per copy without waiting for it, so a copy count of 3
            // starts three processes.
            try
            {
                // Acrobat's /t prints the file to the printer and closes; it has no copies option
                for(int copy = 0; copy < noOfCopies; copy++)
                    process = Runtime.getRuntime().exec(new String[] {acrobatPath, "/t", file.getAbsolutePath(), printService.getName()});
            }
            catch (IOException ex)
            {
                System.out.println("Acrobat Print Exception : " + ex);
            }
        }
        else
        {
            PDDocument doc = null;
            try
            {
                PrinterJob pjob = PrinterJob.getPrinterJob();
                // setPrintService throws PrinterException for a service that cannot take 2D jobs;
                // the PrinterException catch below handles it.
                pjob.setPrintService(printService);
                pjob.setJobName(file.getName());
                doc = PDDocument.load(file);

                // print pdf file
                if(printService!=null)
                {
                    // The static layout and page size are passed to MyPDPageable, which becomes
                    // the job's pageable.
                    MyPDPageable pageable= new MyPDPageable(doc, pjob, pageLayout, pageWidth, pageHeight);
                    pjob.setPageable(pageable);
                    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                    // The copy count travels as a Copies attribute because the pageable is printed
                    // as a single job.
                    aset.add(new Copies(noOfCopies));
                    aset.add(new RequestingUserName("Administrator",null));
                    // with the dialog, only a confirmed dialog prints
                    if(!showPrintDialog)
                        pjob.print(aset);
                    else if(pjob.printDialog())
                    {
                        try
                        {
                            // This path calls print() without aset, so the copies and user-name
                            // attributes built above are not passed; the dialog's own settings
                            // apply instead.
                            pjob.print();
                        }
                        catch (PrinterException exc)
                        {
                            System.out.println(exc);
                        } 
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                System.out.println("File Not Found.......");
            }
            catch(IOException ex)	
            {
                System.out.println("IO Error......." + ex);
            }
            catch(PrinterException ex)
            {
                System.out.println("Printer Error.......");
            }
            catch(Exception ex)
            {
                System.out.println("Exception....... : " + ex);
            }    
            finally
            {
                try
                {
                    // The document is closed whether or not printing succeeded, and a failure
                    // while closing is ignored.
                    if(doc != null)
                        doc.close();
                }
                catch(IOException ex) {}
            }
        }
    }
    
    /**
     * Calls printTo directly with a fixed printer name and local PDF path, bypassing setProperty.
     * printPDF therefore uses the defaults set by the constructor.
     */
    public static void main(String args[])
    {
        DirectPrintBean obj= new DirectPrintBean();
        obj.printTo("HP LaserJet P1008", "D:\\3.pdf", true);
    }
}
