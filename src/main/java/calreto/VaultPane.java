/*
 * Shows vault layouts read from a line-based data file. The static load method parses N:, X: and
 * D: lines into a static list shared by every instance, and infoLoaded then copies that list into
 * the name list. Choosing a name shows its size and rating line and its map as monospaced text;
 * clicking a map character shows that symbol's meaning from the SYMBOLS table. Clicking one of the
 * digits 0 to 7 also highlights every occurrence of that digit in the map. load must finish before
 * infoLoaded, or the list shows stale or no entries.
 */
package calreto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class VaultPane extends JPanel implements ListSelectionListener, Info.LoadListener
{
  private static final long serialVersionUID = 42L;


  /**
   * One vault: its name, its map rows joined with newlines, and the four numbers from its X: line.
   */
  private static final class Entry
  {
    private final String name;
    private String map = "";
    /**
     * These stay 0 until an X: line arrives, and a type of 0 is named "[Unknown type]".
     */
    private int type, rating, height, width;

    public Entry(final String name) { this.name = name; }

    private void setInfo(final int type, final int rating, final int height, final int width)
    {
      this.type = type;
      this.rating = rating;
      this.height = height;
      this.width = width;
    }

    /**
     * Each D: line becomes one row ending in "\n", so rows line up in the monospaced map view.
     */
    private void addMapLine(final String line) { this.map += line + "\n"; }

    /**
     * Type 7, 8 and 10 get a label and any other value gets "[Unknown type]"; type 8 with name
     * "Pit" gives "Greater vault:  Pit".
     */
    public String getName()
    {
      final StringBuilder buf = new StringBuilder();
      switch (this.type)
      {
        case  7: buf.append("Lesser");     break;
        case  8: buf.append("Greater");    break;
        case 10: buf.append("Wilderness"); break;
        default: buf.append("[Unknown type]");
      }
      buf.append(" vault:  ").append(this.name);
      return buf.toString();
    }

    /**
     * The X: line gives height before width, but the text shows width first: width 20, height 10
     * and rating 5 append " (20x10, rating 5)".
     */
    public String getDescription()
    {
      final StringBuilder buf = new StringBuilder(this.getName());
      buf.append(" (").append(this.width).append('x').append(this.height).append(", rating ")
         .append(this.rating).append(')');
      return buf.toString();
    }

    public String getMap() { return this.map; }
  }


  /**
   * Hands the default renderer the entry's label text instead of the Entry itself, so the list
   * shows getName rather than toString.
   */
  private static final class VaultEntryCellRenderer extends DefaultListCellRenderer
  {
    private static final long serialVersionUID = 42L;

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int idx,
                                                  final boolean selected, final boolean cellHasFocus)
    {
      final Entry entry = (Entry) value;
      return super.getListCellRendererComponent(list, entry.getName(), idx, selected, cellHasFocus);
    }
  }


  /**
   * Static, so load fills it once for all panes; each infoLoaded takes its own Vector copy for the
   * list model.
   */
  private static final List<Entry> ENTRIES = new ArrayList<Entry>();

  private final JList names       = new JList();
  private final JLabel descr      = new JLabel();
  private final JLabel legend     = new JLabel();
  private final JTextPane map    = new JTextPane();
  private final JScrollPane nameScroll = new JScrollPane(this.names);

  /**
   * Keyed by the exact map character; any character missing here, a line break included, is shown
   * as "Unknown symbol".
   */
  private static final Map<Character, String> SYMBOLS = new HashMap<Character, String>();
  static
  {
    SYMBOLS.put(' ', "Not part of vault");
    SYMBOLS.put('.', "Floor");
    SYMBOLS.put('%', "Wall (outer)");
    SYMBOLS.put('#', "Wall (inner)");
    SYMBOLS.put('X', "Permanent wall");
    SYMBOLS.put('*', "In-depth item (75%) or trap (25%)");
    SYMBOLS.put('+', "Secret door");
    SYMBOLS.put('^', "Trap");
    SYMBOLS.put('G', "Glass wall");
    SYMBOLS.put('I', "Illusory wall");

    SYMBOLS.put('&', "OOD+5 monster");
    SYMBOLS.put('@', "OOD+11 monster");
    SYMBOLS.put('9', "OOD+9 monster and OOD+7 item");
    SYMBOLS.put('8', "OOD+40 monster and OOD+20 item");
    SYMBOLS.put(',', "OOD+3 monster (50%) and OOD+7 item (50%)");

    SYMBOLS.put('p', "Pattern start");
    SYMBOLS.put('a', "Pattern (type 1)");
    SYMBOLS.put('b', "Pattern (type 2)");
    SYMBOLS.put('c', "Pattern (type 3)");
    SYMBOLS.put('d', "Pattern (type 4)");
    SYMBOLS.put('P', "Pattern end");
    SYMBOLS.put('A', "OOD+12 item");
    SYMBOLS.put('B', "Pattern teleporter");

    SYMBOLS.put('0', "Void gate");
    SYMBOLS.put('1', "Void gate");
    SYMBOLS.put('2', "Void gate");
    SYMBOLS.put('3', "Void gate");
    SYMBOLS.put('4', "Void gate");
    SYMBOLS.put('5', "Void gate");
    SYMBOLS.put('6', "Void gate");
    SYMBOLS.put('7', "Void gate");
  }

  public VaultPane()
  {
    super(new GridBagLayout());

    this.names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.names.setCellRenderer(new VaultEntryCellRenderer());
    this.names.addListSelectionListener(this);

    // Monospaced, so map columns line up; the size is kept from the pane's current font.
    this.map.setFont(new Font(Font.MONOSPACED, Font.PLAIN, this.map.getFont().getSize()));
    this.map.setEditable(false);
    this.map.setText("[No vault selected]");
    this.map.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent e)
      {
        // Converts the click point to a text offset; clicks past the last character are ignored by
        // the check below.
        final int idx = VaultPane.this.map.viewToModel(new Point(e.getX(), e.getY()));
        final String mapText = VaultPane.this.map.getText();
        // clicks past the end of the text have no symbol
        if (idx < 0 || idx >= mapText.length()) { return; }
        final char sym = mapText.charAt(idx);
        final StringBuilder buf = new StringBuilder().append(sym).append(" - ");
        final String def = SYMBOLS.get(sym);
        buf.append(def!=null ? def : "Unknown symbol");
        VaultPane.this.legend.setText(buf.toString());

        // Called on every click, so clicking any non-gate symbol also clears an earlier gate
        // highlight.
        highlightVoidGates(sym);
      }
    });

    // The "voidgate" style inherits the default style and only adds a magenta background.
    final Style root = StyleContext.getDefaultStyleContext().getStyle("default");
    final Style voidgate = this.map.addStyle("voidgate", root);
    StyleConstants.setBackground(voidgate, Color.MAGENTA);

    // Putting the text pane in a BorderLayout panel stops it tracking the viewport width, so long
    // map rows scroll sideways instead of wrapping.
    final JPanel dummyPanel = new JPanel(new BorderLayout());
    dummyPanel.add(this.map);

    this.add(this.nameScroll,              GBC.xy(0,0).in(3,3).fl(GridBagConstraints.HORIZONTAL));
    this.add(this.descr,                   GBC.xy(0,1).in(3,3).anc(GridBagConstraints.WEST));
    this.add(this.legend,                  GBC.xy(0,2).in(3,3).anc(GridBagConstraints.WEST));
    this.add(new JScrollPane(dummyPanel), GBC.xy(0,3).wgt(1.0,1.0).in(3,3).fl(GridBagConstraints.BOTH));
  }


  /**
   * First resets every character to the default style, with replace set, which removes earlier
   * highlights. Then, only for '0' to '7', it restyles each occurrence found by stepping indexOf
   * from one past the last match.
   */
  private void highlightVoidGates(final char sym)
  {
    final StyledDocument doc = this.map.getStyledDocument();
    final Style root = StyleContext.getDefaultStyleContext().getStyle("default");
    doc.setCharacterAttributes(0, doc.getLength(), root, true);

    if (sym >= '0' && sym <= '7')
    {
      final String mapTxt = this.map.getText();
      for (int i = mapTxt.indexOf(sym); i >= 0; i = mapTxt.indexOf(sym, i+1))
      {
        doc.setCharacterAttributes(i, 1, doc.getStyle("voidgate"), true);
      }
    }
  }


  /**
   * getSelectedValue is null when the selection is cleared, as when infoLoaded replaces the list
   * data; the panel then keeps its current text.
   */
  public void valueChanged(final ListSelectionEvent e)
  {
    final Entry entry = (Entry) this.names.getSelectedValue();
    if (entry != null)
    {
      this.descr.setText(entry.getDescription());
      this.legend.setText("[Click on map symbol to see definition]");
      this.map.setText(entry.getMap());
      // Moves the caret to the start so the scroll pane shows the top of a new map.
      this.map.setCaretPosition(0);
    }
  }


  public void infoLoaded()
  {
    this.names.setListData(new Vector(ENTRIES));
    this.descr.setText("");
    this.map.setText("[No vault selected]");
    // Fixes the list's minimum size at its preferred size for the new entries so the layout does
    // not shrink it to nothing when space is short.
    this.nameScroll.setMinimumSize(this.nameScroll.getPreferredSize());
  }


  /**
   * Reads until end of input, replacing the previous ENTRIES. An X: or D: line applies to the most
   * recent N: line, so each vault must begin with an N: line. Lines that match no pattern are
   * skipped.
   */
  public static void load(final BufferedReader in) throws IOException
  {
    // The number after N: is dropped and trailing spaces are trimmed: "N:12:Old fort  " gives the
    // name "Old fort".
    final Pattern patNew = Pattern.compile("^N:\\d+:(.*\\S)\\s*$");
    // Exactly four unsigned integers; a value too large for an int makes parseInt throw
    // NumberFormatException out of load.
    final Pattern patInfo = Pattern.compile("^X:(\\d+):(\\d+):(\\d+):(\\d+)\\s*$");
    // Everything after "D:" is kept as is, including inner and trailing spaces, and a line must
    // have at least one such character.
    final Pattern patMapLine = Pattern.compile("^D:(.+)$");

    Entry current = null;
    String line;
    ENTRIES.clear();
    while ((line = in.readLine()) != null)
    {
      Matcher M;
      if      ((M = patNew.matcher(line)).matches())
      {
        current = new Entry(M.group(1));
        ENTRIES.add(current);
      }
      else if ((M = patInfo.matcher(line)).matches())
      {
        final int type   = Integer.parseInt(M.group(1));
        final int rating = Integer.parseInt(M.group(2));
        final int height = Integer.parseInt(M.group(3));
        final int width  = Integer.parseInt(M.group(4));
        current.setInfo(type, rating, height, width);
      }
      else if ((M = patMapLine.matcher(line)).matches())
      {
        current.addMapLine(M.group(1));
      }
    }
    // Closes the reader only when the loop ends normally; if an exception is thrown, it is left
    // open.
    in.close();
  }
}
