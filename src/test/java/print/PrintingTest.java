/*
 * Prints through the direct-print bean and the print functions to a CUPS queue named PDF, then
 * checks the PDF files that queue leaves under ~/PDF. landing snapshots that folder, runs a job
 * and waits for a new file, so each check assumes nothing else writes there meanwhile. bean turns
 * name/value pairs into property sets followed by DO_PRINT, and twoPagePdf builds a two-page
 * document in the temporary directory. Other tests cover a cancelled print dialog, a shell script
 * given as the Acrobat path, the printer list and page formats built by MyPDPageable.
 */
package print;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oracle.forms.properties.ID;

/** Jobs land as PDF files under ~/PDF, from the CUPS queue "PDF" that stands in for the printer. */
class PrintingTest
{
  static final Path LANDED = Path.of(System.getProperty("user.home"), "PDF");
  @TempDir Path dir;

  private static Set<Path> landed() throws Exception
  {
    // Creates the folder if needed, so listing works before the first job ever lands.
    Files.createDirectories(LANDED);
    try (var files = Files.list(LANDED)) { return Set.copyOf(files.toList()); }
  }

  /** Runs the job and answers the PDF file it landed, or null when none lands in the given time. */
  private static Path landing(Runnable job, long waitMillis) throws Exception
  {
    Set<Path> before = landed();
    job.run();
    // Checks every 250 ms until the deadline; the first path not in the snapshot counts as the
    // job's output.
    for (long end = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < end; Thread.sleep(250))
      for (Path p : landed())
        if (!before.contains(p))
        {
          // A further second passes before returning, giving a file still being written time to
          // complete before it is read.
          Thread.sleep(1000);
          return p;
        }
    return null;
  }

  private static int pages(Path pdf) throws Exception
  {
    try (PDDocument doc = PDDocument.load(pdf.toFile())) { return doc.getNumberOfPages(); }
  }

  private File twoPagePdf() throws Exception
  {
    File f = dir.resolve("two.pdf").toFile();
    try (PDDocument doc = new PDDocument())
    {
      // PDPage() defaults to US Letter, 612 by 792 points, the size the page-format test expects.
      doc.addPage(new PDPage());
      doc.addPage(new PDPage());
      doc.save(f);
    }
    return f;
  }

  private static Runnable bean(String... props)
  {
    return () -> {
      DirectPrintBean bean = new DirectPrintBean();
      // Names and values alternate, so props must have an even length.
      for (int i = 0; i < props.length; i += 2)
        bean.setProperty(ID.registerProperty(props[i]), props[i + 1]);
      // DO_PRINT comes last, after every option is in place.
      bean.setProperty(ID.registerProperty("DO_PRINT"), "");
    };
  }

  @Test
  void beanPrintsTextFileAndPdf() throws Exception
  {
    DirectPrintBean probe = new DirectPrintBean();
    assertEquals("PDF", probe.getProperty(ID.registerProperty("DEFAULT_PRINTER")));

    assertNotNull(landing(bean("SET_PRINT_MATTER", "hello"), 20000));
    Path text = Files.writeString(dir.resolve("t.txt"), "file text");
    // The lower-case printer name still reaches the PDF queue.
    assertNotNull(landing(bean("SET_PRINTER", "pdf", "IS_FILE_PRINT", "true",
                               "SET_PRINT_MATTER", text.toString()), 20000));
    String pdf = twoPagePdf().toString();
    Path printed = landing(bean("IS_FILE_PRINT", "true", "SET_PRINT_MATTER", pdf,
                                "SET_ORIENTATION", "landscape", "SET_NO_OF_COPIES", "1"), 20000);
    assertEquals(2, pages(printed));
  }

  @Test
  void beanPrintsPdfByUrl() throws Exception
  {
    byte[] pdf = Files.readAllBytes(twoPagePdf().toPath());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path answers with the same PDF bytes, so both URL shapes below are served.
    server.createContext("/", ex -> {
      ex.sendResponseHeaders(200, pdf.length);
      ex.getResponseBody().write(pdf);
      ex.close();
    });
    server.start();
    try
    {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      assertEquals(2, pages(landing(bean("IS_FILE_PRINT", "true", "SET_PRINT_MATTER", base + "/r.pdf"), 20000)));
      // A URL with a query string and no .pdf suffix is printed as a PDF too.
      assertEquals(2, pages(landing(bean("IS_FILE_PRINT", "true",
                                         "SET_PRINT_MATTER", base + "/reports?report=x&desformat=PDF"), 20000)));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  void cancelledPrintDialogPrintsNothing() throws Exception
  {
    // Closes the job's dialog until the job returns: a close that comes while the dialog is still opening is lost.
    Set<Window> before = Set.of(Window.getWindows());
    Thread closer = new Thread(() -> {
      try
      {
        // Every 200 ms, each dialog that was not open before the test gets a window-closing event
        // on the event thread, until this thread is interrupted.
        for (;; Thread.sleep(200))
          for (Window w : Window.getWindows())
            if (w instanceof Dialog && !before.contains(w))
              EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
      }
      catch (InterruptedException e) { }
    });
    closer.start();
    try
    {
      // The whole job is cut off after 120 seconds, and null means no file landed within five
      // seconds of the job returning.
      assertNull(assertTimeoutPreemptively(Duration.ofSeconds(120), () -> landing(
          bean("IS_FILE_PRINT", "true", "SET_PRINT_MATTER", twoPagePdf().toString(), "SET_SHOW_PRINT_DIALOG", "true"),
          5000)));
    }
    finally
    {
      closer.interrupt();
    }
  }

  @Test
  void acrobatPrintRunsAcrobatOncePerCopy() throws Exception
  {
    Path calls = dir.resolve("calls.txt");
    // Each run of the script appends its arguments as one line to calls.txt.
    Path acrobat = Files.writeString(dir.resolve("acrobat.sh"), "#!/bin/sh\necho \"$@\" >> " + calls + "\n");
    assertTrue(acrobat.toFile().setExecutable(true));
    String pdf = twoPagePdf().toString();
    bean("IS_ACROBAT_PRINT", "true", "SET_ACROBAT_PATH", acrobat.toString(), "SET_NO_OF_COPIES", "2",
         "IS_FILE_PRINT", "true", "SET_PRINT_MATTER", pdf).run();
    for (int i = 0; i < 100 && (!Files.exists(calls) || Files.readAllLines(calls).size() < 2); i++)
      Thread.sleep(100);
    // Two copies give two runs, each passing /t, the file and the printer name.
    assertEquals(List.of("/t " + pdf + " PDF", "/t " + pdf + " PDF"), Files.readAllLines(calls));
  }

  @Test
  void printFunctionsPrintToNamedAndDefaultPrinter() throws Exception
  {
    PrintFunctions pf = new PrintFunctions();
    // The PDF queue is the only printer and also the default.
    assertEquals(List.of("PDF"), pf.getPrinters());
    assertEquals("PDF", pf.getDefaultPrinter());
    boolean[] answer = new boolean[1];
    assertNotNull(landing(() -> answer[0] = pf.printTo("PDF", "hello", false), 20000));
    assertTrue(answer[0]);
    Path text = Files.writeString(dir.resolve("t.txt"), "file text");
    assertNotNull(landing(() -> answer[0] = pf.printTo(text.toString(), true), 20000));
    assertTrue(answer[0]);
  }

  @Test
  void unknownPrinterPrintsNothing() throws Exception
  {
    PrintFunctions pf = new PrintFunctions();
    boolean[] answer = {true};
    assertNull(landing(() -> answer[0] = pf.printTo("NoSuchPrinter", "hello", false), 3000));
    // printTo answers false for a printer that does not exist.
    assertFalse(answer[0]);
    assertNull(landing(bean("SET_PRINTER", "NoSuchPrinter", "SET_PRINT_MATTER", "hello"), 3000));
  }

  @Test
  void pageFormatFromMediaBoxA4OrGivenInches() throws Exception
  {
    try (PDDocument doc = PDDocument.load(twoPagePdf()))
    {
      PrinterJob job = PrinterJob.getPrinterJob();
      PageFormat media = new MyPDPageable(doc, job, PageFormat.PORTRAIT).getPageFormat(0);
      // Without sizes, the paper comes from the page's media box, 612 by 792 points.
      assertEquals(612, media.getPaper().getWidth(), 0.5);
      assertEquals(792, media.getPaper().getHeight(), 0.5);
      assertEquals(PageFormat.PORTRAIT, media.getOrientation());
      assertEquals(792, new MyPDPageable(doc).getPageFormat(0).getPaper().getHeight(), 0.5);

      // Zero sizes give A4, 598 by 842 points here, with the landscape orientation kept.
      PageFormat a4 = new MyPDPageable(doc, job, PageFormat.LANDSCAPE, 0, 0).getPageFormat(1);
      assertEquals(598, a4.getPaper().getWidth(), 0.5);
      assertEquals(842, a4.getPaper().getHeight(), 0.5);
      assertEquals(PageFormat.LANDSCAPE, a4.getOrientation());

      PageFormat given = new MyPDPageable(doc, job, PageFormat.PORTRAIT, 4, 6).getPageFormat(0);
      // Given sizes are inches at 72 points each, so 4 by 6 gives 288 by 432.
      assertEquals(288, given.getPaper().getWidth(), 0.5);
      assertEquals(432, given.getPaper().getHeight(), 0.5);
    }
  }
}
