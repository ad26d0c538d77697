/*
 * Checks the vault browser on the STUB info files. The loaded vaults appear in one list, labelled
 * by vault type. Selecting a vault fills a header label and a map text pane, and clicking a map
 * character names its symbol in another label. A click on a void gate also turns its twin magenta.
 * The pane and its parts are static and shared, so every test selects the vault it needs first.
 */
package calreto;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

public class VaultPaneTest
{
  private static VaultPane pane;
  private static JList names;
  private static JTextPane map;

  @BeforeClass
  public static void load() throws Exception
  {
    Info.tryLoadFiles(InfoLoadTest.STUB);
    pane = new VaultPane();
    pane.infoLoaded();
    names = Components.all(pane, JList.class).get(0);
    map = Components.all(pane, JTextPane.class).get(0);
    // Gives the text pane a size so that modelToView returns real rectangles for the clicks.
    map.setSize(600, 400);
  }

  private static String click(final int offset) throws Exception
  {
    // Builds a click 1 px inside the left edge of the character's box, at half its height, and
    // calls each mouse listener directly; the symbol text is read from the pane's third child.
    final Rectangle r = map.modelToView(offset);
    final MouseEvent e = new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + r.height / 2, 1, false);
    for (final MouseListener l : map.getMouseListeners()) { l.mouseClicked(e); }
    return ((JLabel) pane.getComponent(2)).getText();
  }

  private static boolean highlighted(final int offset)
  {
    final StyledDocument doc = map.getStyledDocument();
    return Color.MAGENTA.equals(StyleConstants.getBackground(doc.getCharacterElement(offset).getAttributes()));
  }

  @Test
  public void listsEachVaultByTypeWithItsSizeRatingAndMap() throws Exception
  {
    final String[] kinds = {"Lesser vault:  ", "Greater vault:  ", "Wilderness vault:  "};
    assertEquals(3, names.getModel().getSize());
    for (int i = 0; i < 3; ++i)
    {
      // The renderer component's toString includes its text property, which starts with the vault
      // type.
      final String shown = names.getCellRenderer()
        .getListCellRendererComponent(names, names.getModel().getElementAt(i), i, false, false).toString();
      assertTrue(shown, shown.contains("text=" + kinds[i]));
    }
    names.setSelectedIndex(1);
    // The header gives the type, name, width × height and rating.
    assertEquals("Greater vault:  Greater vault (gates) (19x9, rating 30)", ((JLabel) pane.getComponent(1)).getText());
    assertTrue(map.getText().startsWith("XXXXXXXXXXXXXXXXXXX\nX0..X1..X2..X3..*.X\n"));
  }

  @Test
  public void aClickNamesTheSymbolAndHighlightsTheTwinsOfAVoidGate() throws Exception
  {
    names.setSelectedIndex(1);
    final String text = map.getText();
    // The digit 1 occurs twice on this map; the first occurrence is taken as the gate and the last
    // as its twin.
    final int gate = text.indexOf('1'), twin = text.lastIndexOf('1');
    assertEquals("1 - Void gate", click(gate));
    assertTrue(highlighted(gate) && highlighted(twin));
    assertFalse(highlighted(text.indexOf('2')));

    // Clicking elsewhere, here the wall at offset 0, clears the previous highlight.
    assertEquals("X - Permanent wall", click(0));
    assertFalse(highlighted(gate));
    assertEquals("& - OOD+5 monster", click(text.indexOf('&')));
  }
}
