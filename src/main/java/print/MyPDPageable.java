/*
 * Supplies PDFBox printing with a PageFormat for each page that starts from the printer job's
 * default page, then applies a fixed orientation and a paper size with no margins. The paper size
 * has three sources. If pageWidth and pageHeight are both -1 (the default), the page's own media
 * box is used. If both are 0, it is 8.3 by 11.7 inches. Otherwise it is the given width and height
 * in inches, converted at 72 points per inch.
 */
package print;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageable;

public class MyPDPageable extends PDPageable {

    PrinterJob myJob;

    PDDocument myDocument;

    private int orientation = PageFormat.PORTRAIT;

    /**
     * Width in inches. The value -1 together with pageHeight -1 selects the media box size, and 0
     * together with pageHeight 0 selects 8.3 by 11.7 inches.
     */
    private double pageWidth = -1;

    private double pageHeight = -1;

    /**
     * general constructor.
     */
    public MyPDPageable() throws PrinterException {
        super((PDDocument) null);
    }

    public MyPDPageable(PDDocument myDocument)  throws PrinterException {
        super(myDocument);
        this.myDocument = myDocument;
    }

    public MyPDPageable(PDDocument myDocument, PrinterJob myJob)  throws PrinterException {
        super(myDocument, myJob);
        this.myJob = myJob;
        this.myDocument = myDocument;
    }
    public MyPDPageable(PDDocument myDocument, PrinterJob myJob, int orientation)  throws PrinterException {
        super(myDocument, myJob);
        this.myJob = myJob;
        this.myDocument = myDocument;
        this.orientation = orientation;
    }
    public MyPDPageable(PDDocument myDocument, PrinterJob myJob, int orientation,double pageWidth,double pageHeight)  throws PrinterException {
        super(myDocument, myJob);
        this.myJob = myJob;
        this.myDocument = myDocument;
        this.orientation = orientation;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * This will get the PageFormat for a specific page.
     *
     * @param pageIndex The page to get the format.
     *
     * @return The PageFormat.
     */
    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {

        // Starts from the job's default page so that every setting not overwritten below comes
        // from the printer job.
        PageFormat pf = getPrinterJob().defaultPage();
        List allPages = myDocument.getDocumentCatalog().getAllPages();
        // An index outside the document's pages makes List.get throw IndexOutOfBoundsException, as
        // the method declares.
        PDPage currentPage = (PDPage) allPages.get(pageIndex);
        Dimension size=currentPage.findMediaBox().createDimension();
        pf.setOrientation(orientation);
        Paper paper = pf.getPaper();
        
        System.err.println("Size : " + size.getWidth() + " - " + size.getHeight());
        
        // Both fields must be -1 for this branch, and any other pair falls to the last branch. A
        // media box of 612 by 792 gives paper 612 by 792.
        if(pageWidth == -1 && pageHeight == -1) { // default behaviour: use the media box size
            paper.setSize(size.getWidth(), size.getHeight());
            paper.setImageableArea(0, 0, size.getWidth(), size.getHeight());
        }
        else if(pageWidth == 0 && pageHeight == 0) { // A4
            // Writing the fields means later calls skip this branch and reach the last one with
            // the same values. 8.3*72 = 597.6 rounds to 598 and 11.7*72 = 842.4 rounds to 842.
            pageWidth = 8.3;
            pageHeight = 11.7;
            paper.setSize(Math.round(pageWidth * 72), Math.round(pageHeight * 72));
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        }
        else { // some other size that the user specified
            paper.setSize(Math.round(pageWidth * 72), Math.round(pageHeight * 72));
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        }
            
        // PageFormat.getPaper returns a copy, so the size changes apply only once the paper is
        // stored back.
        pf.setPaper(paper);

        return pf;
    }
}
