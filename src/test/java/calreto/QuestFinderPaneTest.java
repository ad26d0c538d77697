package calreto;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Before;
import org.junit.Test;

public class QuestFinderPaneTest
{
  private QuestFinderPane pane;
  private List<JComboBox> choices;
  private JTextPane map;

  @Before
  public void load() throws Exception
  {
    Info.tryLoadFiles(InfoLoadTest.STUB);
    pane = new QuestFinderPane();
    pane.infoLoaded();
    choices = Components.all(pane, JComboBox.class);
    map = Components.all(pane, JTextPane.class).get(0);
  }

  private AttributeSet at(final int x, final int y)
  {
    // Each row is MAP_XMAX + 1 characters plus a newline, so with 79 the cell (34, 21) is at
    // offset 21 × 81 + 34 = 1735.
    return map.getStyledDocument().getCharacterElement(y * (QuestFinderPane.MAP_XMAX + 2) + x).getAttributes();
  }

  /**
   * The area matching the chosen distances and directions is painted green.
   */
  private boolean live(final int x, final int y) { return Color.GREEN.equals(StyleConstants.getBackground(at(x, y))); }

  private void choose(final int dist1, final int dir1, final int dist2, final int dir2)
  {
    // The four boxes are distance and direction for the first town, then for the second, in layout
    // order.
    choices.get(0).setSelectedIndex(dist1);
    choices.get(1).setSelectedIndex(dir1);
    choices.get(2).setSelectedIndex(dist2);
    choices.get(3).setSelectedIndex(dir2);
  }

  @Test
  public void showsTheMapColouredByTerrainWithTheTowns()
  {
    // The pane shows the map rows joined by newlines, unchanged.
    assertEquals(QuestFinderPane.MAP.get(10), map.getText().split("\n")[10]);
    // The yellow cell at (34, 21) is the '1' that InfoLoadTest finds in the map.
    assertEquals(Color.YELLOW, StyleConstants.getBackground(at(34, 21)));
    assertEquals(Color.LIGHT_GRAY, StyleConstants.getBackground(at(10, 2)));
    assertEquals(new Color(0xA5, 0x2A, 0x2A), StyleConstants.getForeground(at(10, 8)));
    assertEquals(Color.cyan, StyleConstants.getBackground(at(25, 30)));
  }

  @Test
  public void highlightsTheAreaAtTheChosenDistanceAndDirectionOfBothTowns()
  {
    // quite some way southeast of Bree and quite some way northwest of Minas Anor
    choose(1, 6, 1, 5);
    assertTrue(live(40, 35));
    assertTrue(live(54, 45));
    // less than 3 squares east of Bree counts as due south, not southeast
    assertFalse(live(36, 35));
    // 7 squares from Bree is "not very far", 14 is "quite some way"
    choose(0, 6, 2, 5);
    assertTrue(live(41, 28));
    assertFalse(live(40, 35));
  }

  @Test
  public void melkorBasedMeasuresFromAngbandAndMordor()
  {
    // The first checkbox switches both reference points, and labels 1 and 4 follow.
    Components.all(pane, JCheckBox.class).get(0).setSelected(true);
    final List<JLabel> labels = Components.all(pane, JLabel.class);
    assertEquals(" of Angband", labels.get(1).getText());
    assertEquals(" of Mordor", labels.get(4).getText());
    assertEquals(Color.YELLOW, StyleConstants.getBackground(at(34, 7)));
    assertEquals(Color.YELLOW, StyleConstants.getBackground(at(65, 58)));
    // quite some way south of Angband and quite some way northwest of Mordor
    choose(1, 1, 2, 5);
    assertTrue(live(34, 25));
    // 42 squares from Mordor is "a very long way"
    assertFalse(live(34, 16));
  }
}
