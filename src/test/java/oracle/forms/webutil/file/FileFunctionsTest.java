/*
 * Drives a file-functions bean the way a form would: set writes a property and get reads one, each
 * keyed by a name registered through ID. Every test starts from a fresh bean that is added to the
 * TestHandler's applet and then initialised with that handler. For text files the open helper sets
 * the name, mode and charset. It then reads WUF_TEXTIO_OPEN for a handle and sets that handle
 * before any writes or reads. Errors are read from WUC_CHECK_ERROR, where "0" means none. The file
 * dialogs run apart from the caller and report through a message the handler records, which the
 * dialog helper waits for.
 */
package oracle.forms.webutil.file;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.TestHandler;
import oracle.forms.properties.ID;

class FileFunctionsTest
{
  @TempDir Path dir;
  private TestHandler handler;
  private FileFunctions bean;

  @BeforeEach
  void joinBean()
  {
    handler = new TestHandler();
    bean = new FileFunctions();
    handler.applet.add(bean);
    bean.init(handler);
  }

  private boolean set(String name, Object value)
  {
    return bean.setProperty(ID.registerProperty(name), value);
  }

  private Object get(String name)
  {
    return bean.getProperty(ID.registerProperty(name));
  }

  /**
   * An empty handle means the open failed, as the missing-file case shows.
   */
  private String open(Path file, String mode, String charset)
  {
    set("WUF_FILENAME", file.toString());
    set("WUF_TEXTIO_FILEMODE", mode);
    set("WUF_TEXTIO_CHARSET", charset);
    String handle = (String) get("WUF_TEXTIO_OPEN");
    set("WUF_TEXTIO_HANDLE", handle);
    return handle;
  }

  @Test
  void textFileWrittenAndReadByHandle() throws Exception
  {
    Path file = dir.resolve("a.txt");
    String h = open(file, "w", null);
    set("WUF_TEXTIO_PUT", "one");
    set("WUF_TEXTIO_NEWLINE", "1");
    set("WUF_TEXTIO_ARG", "x");
    set("WUF_TEXTIO_ARG", "y");
    set("WUF_TEXTIO_PUTF", "%s-%s\\nend");
    set("WUF_TEXTIO_CLOSE", h);
    assertEquals("0", get("WUC_CHECK_ERROR"));
    // NEWLINE "1" adds one separator after "one" and PUT adds none of its own, so the file has no
    // trailing separator.
    assertEquals(String.join(System.lineSeparator(), "one", "x-y", "end"), Files.readString(file));

    // Append mode continues the last line, which has no separator, so "!" lands right after "end".
    h = open(file, "a", null);
    set("WUF_TEXTIO_PUT", "!");
    set("WUF_TEXTIO_CLOSE", h);
    h = open(file, "r", null);
    assertEquals("one", get("WUF_TEXTIO_GETLINE"));
    assertEquals("x-y", get("WUF_TEXTIO_GETLINE"));
    assertEquals("end!", get("WUF_TEXTIO_GETLINE"));
    // Once the lines are used up, GETLINE answers a single line feed rather than an empty string.
    assertEquals("\n", get("WUF_TEXTIO_GETLINE"));
    set("WUF_TEXTIO_CLOSE", h);
    assertEquals("0", get("WUC_CHECK_ERROR"));
  }

  @Test
  void putfTakesAtMostFiveArguments() throws Exception
  {
    Path file = dir.resolve("f.txt");
    String h = open(file, "w", null);
    for (int i = 1; i <= 5; i++)
      set("WUF_TEXTIO_ARG", "" + i);
    assertEquals("0", get("WUC_CHECK_ERROR"));
    set("WUF_TEXTIO_ARG", "6");
    // A sixth argument is refused with error 208 and does not displace the five already queued, as
    // the file contents below show.
    assertEquals("208", get("WUC_CHECK_ERROR"));
    set("WUF_TEXTIO_PUTF", "%s%s%s%s%s");
    set("WUF_TEXTIO_CLOSE", h);
    assertEquals("12345", Files.readString(file));
  }

  @Test
  void errorConditionTellsFailedCallUntilNextCall() throws Exception
  {
    set("WUF_FILENAME", dir.resolve("missing").toString());
    set("WUF_TEXTIO_FILEMODE", "r");
    // Opening a missing file for reading answers an empty handle and sets error 200.
    assertEquals("", get("WUF_TEXTIO_OPEN"));
    assertEquals("200", get("WUC_CHECK_ERROR"));
    // Reading the error does not clear it; the next call of any kind, here setting the file name,
    // resets it to "0".
    assertEquals("200", get("WUC_CHECK_ERROR"));
    set("WUF_FILENAME", "x");
    assertEquals("0", get("WUC_CHECK_ERROR"));

    String h = open(dir.resolve("w.txt"), "w", null);
    // Reading from a handle opened for writing answers an empty string with error 12.
    assertEquals("", get("WUF_TEXTIO_GETLINE"));
    assertEquals("12", get("WUC_CHECK_ERROR"));
    set("WUF_TEXTIO_HANDLE", "abc");
    // A handle string that names no open file sets error 206.
    assertEquals("206", get("WUC_CHECK_ERROR"));
    set("WUF_TEXTIO_CLOSE", h);
  }

  @Test
  void databaseCharsetIsMappedAndUnknownFallsBack() throws Exception
  {
    Path latin = dir.resolve("latin.txt");
    String h = open(latin, "w", "we8iso8859p1");
    set("WUF_TEXTIO_PUT", "\u00e9");
    set("WUF_TEXTIO_CLOSE", h);
    // The database charset name maps to ISO-8859-1, so é is written as the single byte 0xE9.
    assertArrayEquals(new byte[] {(byte) 0xe9}, Files.readAllBytes(latin));

    Path other = dir.resolve("other.txt");
    h = open(other, "w", "NO_SUCH_SET");
    set("WUF_TEXTIO_PUT", "\u00e9");
    set("WUF_TEXTIO_CLOSE", h);
    // An unknown charset name falls back to the platform's native encoding, taken from
    // native.encoding, or UTF-8 when that property is absent.
    assertArrayEquals("\u00e9".getBytes(System.getProperty("native.encoding", "UTF-8")),
                      Files.readAllBytes(other));
  }

  @Test
  void fileOperations() throws Exception
  {
    Path a = dir.resolve("a.txt");
    Files.writeString(a, "12345");
    set("WUF_FILENAME", a.toString());
    // Attribute 6 answers the length, 5 for "12345". Attribute 4 is FALSE for this plain file and
    // TRUE for the directory made further down.
    String[] expected = {"TRUE", "TRUE", "TRUE", "FALSE", "FALSE", "5"};
    for (int attr = 1; attr <= 6; attr++)
    {
      set("WUF_FILE_ATTRIBUTE", "" + attr);
      assertEquals(expected[attr - 1], get("WUF_FILE_ATTRIBUTE"), "attribute " + attr);
    }

    set("WUF_COPY_FILE", dir.resolve("b.txt").toString());
    // The copy target goes in as the property value while WUF_FILENAME stays the source; reading
    // the same property answers the outcome.
    assertEquals("TRUE", get("WUF_COPY_FILE"));
    assertEquals("12345", Files.readString(dir.resolve("b.txt")));
    set("WUF_RENAME_FILE", dir.resolve("c.txt").toString());
    assertEquals("TRUE", get("WUF_RENAME_FILE"));
    assertFalse(Files.exists(a));
    // WUF_FILENAME still names a.txt, which the rename moved away, so there is nothing to delete.
    assertEquals("FALSE", get("WUF_DELETE_FILE"));

    set("WUF_FILENAME", dir.resolve("c.txt").toString());
    assertEquals("TRUE", get("WUF_DELETE_FILE"));
    assertFalse(Files.exists(dir.resolve("c.txt")));

    set("WUF_FILENAME", dir.resolve("x/y").toString());
    // The missing parent x is made along with y. Asking again answers FALSE because the directory
    // now exists.
    assertEquals("TRUE", get("WUF_CREATE_DIRECTORY"));
    assertEquals("FALSE", get("WUF_CREATE_DIRECTORY"));
    set("WUF_FILE_ATTRIBUTE", "4");
    assertEquals("TRUE", get("WUF_FILE_ATTRIBUTE"));

    set("WUF_FILENAME", dir.resolve("missing").toString());
    set("WUF_COPY_FILE", dir.resolve("d.txt").toString());
    assertEquals("FALSE", get("WUF_COPY_FILE"));
    // A failed copy answers FALSE and leaves error 106.
    assertEquals("106", get("WUC_CHECK_ERROR"));
  }

  @Test
  void directoryListFiltersNamesAndDirectories() throws Exception
  {
    Files.createFile(dir.resolve("a.txt"));
    Files.createFile(dir.resolve("B.TXT"));
    Files.createFile(dir.resolve("c.log"));
    Files.createDirectory(dir.resolve("d.txt"));
    set("WUF_FILENAME", dir.toString());
    assertEquals(4, ((String) get("WUF_DIRECTORY_LIST")).split("\n").length);

    set("WUF_FILTER", "?.txt");
    // ? matches exactly one character and case is ignored, so B.TXT and the directory d.txt are
    // kept while c.log is not.
    assertEquals(java.util.Set.of("a.txt", "B.TXT", "d.txt"),
                 java.util.Set.of(((String) get("WUF_DIRECTORY_LIST")).split("\n")));
    // The form sends whether directories are listed: "Y" keeps them, anything else drops them.
    set("WUF_NO_DIRECTORIES", "N");
    assertEquals(java.util.Set.of("a.txt", "B.TXT"),
                 java.util.Set.of(((String) get("WUF_DIRECTORY_LIST")).split("\n")));

    String roots = (String) get("WUF_DIRECTORY_ROOT_LIST");
    assertEquals(File.listRoots()[0].getPath() + "\n", roots.substring(0, roots.indexOf('\n') + 1));
  }

  /** Opens the dialog, lets the user's part act on the chooser, and answers what the form got. */
  private String dialog(String mode, Consumer<JFileChooser> user) throws Exception
  {
    set(mode, "");
    JFileChooser chooser = null;
    Window dialog = null;
    // Polls up to 200 times at 50 ms, about ten seconds, for a showing JDialog that holds a
    // JFileChooser. The dialog itself is kept so it can be disposed later.
    for (int i = 0; i < 200 && chooser == null; i++)
    {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (chooser == null && w.isShowing() && w instanceof JDialog)
          chooser = TestHandler.find((JDialog) (dialog = w), JFileChooser.class);
    }
    assertNotNull(chooser, "no dialog shown");
    JFileChooser c = chooser;
    // The chooser is a Swing component, so the user's part runs on the event dispatch thread and
    // the test waits for it to finish.
    SwingUtilities.invokeAndWait(() -> user.accept(c));
    synchronized (handler)
    {
      // An answer given while the dialog is still opening leaves it waiting; closing it once more ends that wait.
      for (int i = 0; i < 60 && handler.messages.isEmpty(); i++)
      {
        // Each of up to 60 passes waits at most a second on the handler's monitor, then queues
        // another dispose.
        handler.wait(1000);
        SwingUtilities.invokeLater(dialog::dispose);
      }
    }
    // Only the first recorded message is used: the answer is its text after the first = up to, but
    // not including, its last character.
    String msg = handler.messages.get(0).toString();
    return msg.substring(msg.indexOf('=') + 1, msg.length() - 1);
  }

  @Test
  void saveDialogAddsSuffixOfChosenFilter() throws Exception
  {
    set("WUF_FILTER", "Text|*.txt|Any|*.*");
    // Descriptions and patterns alternate in the filter value, and the first pair, Text, is the
    // filter selected when the dialog opens.
    String answer = dialog("WUF_GFN_SAVEFILE", c -> {
      assertEquals("Text", c.getFileFilter().getDescription());
      c.setSelectedFile(dir.resolve("report").toFile());
      c.approveSelection();
    });
    // The chosen name "report" has no suffix, so the selected filter's .txt is appended.
    assertEquals(dir.resolve("report.txt").toString(), answer);
    assertEquals("TRUE", get("WUF_GFN_SELECTION_MADE"));
  }

  @Test
  void multiSelectAnswersDirectoryThenNames() throws Exception
  {
    set("WUF_FILTER", "Logs|*.log");
    set("WUF_GFN_MULTISELECT", "TRUE");
    String answer = dialog("WUF_GFN_OPENFILE", c -> {
      c.setSelectedFiles(new File[] {dir.resolve("a").toFile(), dir.resolve("b.txt").toFile()});
      c.approveSelection();
    });
    // The directory comes first with a trailing separator, then each name, every part ending in a
    // line feed. "a" gains .log from the filter, while "b.txt" already has a suffix and keeps it.
    assertEquals(dir + File.separator + "\na.log\nb.txt\n", answer);
  }

  @Test
  void cancelledDialogAnswersEmpty() throws Exception
  {
    set("WUF_GFN_DIRNAME", dir.toString());
    String answer = dialog("WUF_GFN_OPENDIR", c -> {
      assertEquals(JFileChooser.DIRECTORIES_ONLY, c.getFileSelectionMode());
      assertEquals("Select Directory", c.getDialogTitle());
      c.cancelSelection();
    });
    // Cancelling answers an empty string and makes WUF_GFN_SELECTION_MADE read FALSE.
    assertEquals("", answer);
    assertEquals("FALSE", get("WUF_GFN_SELECTION_MADE"));
  }
}
