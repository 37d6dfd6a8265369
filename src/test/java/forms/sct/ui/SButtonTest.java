/*
 * Tests SButton through a TestHandler. Each test stages settings with setProperty, using IDs from
 * registerProperty. ADD_BUTTON or ADD_LABEL then adds a component to the handler's applet, and the
 * last helper takes that newest child. The tests check text, bounds, action commands, enabling by
 * command, label alignment and colour, icon scaling from each image's own aspect, and fonts. They
 * also check that a click sends one custom event and sets what GET_BT_PRESSED answers.
 */
package forms.sct.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.TestHandler;
import oracle.forms.properties.ID;

class SButtonTest
{
  private TestHandler handler;
  private SButton bean;

  /**
   * A fresh handler and bean for each test, so staged settings and added components never carry
   * over between tests.
   */
  @BeforeEach
  void joinBean()
  {
    handler = new TestHandler();
    bean = new SButton();
    // The bean is added before init, so it is the applet's first child and every component added
    // later follows it.
    handler.applet.add(bean);
    bean.init(handler);
  }

  private boolean set(String name, String value)
  {
    return bean.setProperty(ID.registerProperty(name), value);
  }

  private <T extends Component> T last(Class<T> type)
  {
    // Relies on each add appending at the end of the applet's child list.
    Component[] all = handler.applet.getComponents();
    return type.cast(all[all.length - 1]);
  }

  @Test
  void addedButtonDispatchesItsPressAndAnswersItsCommand()
  {
    set("SET_LABEL", "Save");
    set("SET_X", "10");
    set("SET_Y", "20");
    set("SET_WIDTH", "90");
    set("SET_HEIGHT", "25");
    set("SET_ACTION", "SAVE");
    assertTrue(set("ADD_BUTTON", ""));

    JButton button = last(JButton.class);
    assertEquals("Save", button.getText());
    // The applet's null layout keeps the staged bounds exactly.
    assertEquals(new Rectangle(10, 20, 90, 25), button.getBounds());
    assertEquals("SAVE", button.getActionCommand());
    // Before any click the pressed command is empty.
    assertEquals("", bean.getProperty(SButton.GET_BT_PRESSED));

    button.doClick();
    // The click reaches the handler as one custom event named BUTTONPRESSED, and its command
    // becomes the value of GET_BT_PRESSED.
    assertEquals(java.util.List.of("BUTTONPRESSED"), handler.events);
    assertEquals("SAVE", bean.getProperty(SButton.GET_BT_PRESSED));
  }

  @Test
  void blankActionGeneratesNumberedCommand()
  {
    set("SET_ACTION", "   ");
    set("ADD_BUTTON", "");
    // A command of spaces only is replaced by "BTN_" plus BTN_NO, read after the add.
    assertEquals("BTN_" + SButton.BTN_NO, last(JButton.class).getActionCommand());
  }

  @Test
  void enableButtonFindsButtonByCommand()
  {
    set("SET_ENABLED", "false");
    set("SET_ACTION", "ONE");
    set("ADD_BUTTON", "");
    JButton one = last(JButton.class);
    set("SET_ACTION", "TWO");
    set("ADD_BUTTON", "");
    JButton two = last(JButton.class);

    // "one" finds the command "ONE", so the lookup ignores case, and only that button changes.
    assertTrue(set("ENABLE_BUTTON", "one"));
    assertTrue(one.isEnabled());
    assertFalse(two.isEnabled());
    // A command with no button still answers true and changes nothing.
    assertTrue(set("ENABLE_BUTTON", "NONE"));
    assertFalse(two.isEnabled());
  }

  @Test
  void labelTakesAlignmentAndVisibleBackground()
  {
    set("SET_LBLTEXT", "Name");
    set("SET_ALIGNMENT_LABEL", "right");
    set("SET_BG_COLOR_LABEL", "255,200,0");
    set("SET_WIDTH_LABEL", "80");
    set("SET_HEIGHT_LABEL", "20");
    assertTrue(set("ADD_LABEL", ""));

    JLabel label = last(JLabel.class);
    assertEquals("Name", label.getText());
    assertEquals(SwingConstants.RIGHT, label.getHorizontalAlignment());
    // A background colour also makes the label opaque; otherwise Swing would not paint it.
    assertTrue(label.isOpaque());
    assertEquals(new Color(255, 200, 0), label.getBackground());
    assertEquals(80, label.getWidth());
  }

  @Test
  void iconKeepsItsOwnAspectAtStagedWidth(@TempDir Path dir) throws Exception
  {
    File wide = dir.resolve("wide.png").toFile();
    File tall = dir.resolve("tall.png").toFile();
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", wide);
    ImageIO.write(new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB), "png", tall);
    set("SET_IMAGE_WIDTH", "32");
    set("SET_ICON", wide.getPath());
    set("ADD_BUTTON", "");
    // Wide image 64x48 at width 32: 32 * 48 / 64 = 24.
    assertEquals(24, last(JButton.class).getIcon().getIconHeight());
    set("SET_ICON", tall.getPath());
    set("ADD_BUTTON", "");
    // The tall image 20x40 gets 32 * 40 / 20 = 64, so the aspect is taken from each image, not
    // kept from the previous icon.
    assertEquals(32, last(JButton.class).getIcon().getIconWidth());
    assertEquals(64, last(JButton.class).getIcon().getIconHeight());
  }

  @Test
  void fontIsNameStyleSize()
  {
    set("SET_FONT", "Serif,1,14");
    set("ADD_BUTTON", "");
    Font font = last(JButton.class).getFont();
    assertEquals("Serif", font.getName());
    assertEquals(Font.BOLD, font.getStyle());
    assertEquals(14, font.getSize());
  }
}
