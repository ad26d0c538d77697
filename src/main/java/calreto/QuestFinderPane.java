/*
 * Shows the loaded map as styled monospaced text in a Swing panel and highlights the cells that
 * fit two distance-and-direction clues, each measured from one of a pair of towns. infoLoaded
 * copies the shared static MAP lines into the text pane's document and then calls updateMap.
 * updateMap resets every cell to the default style, colours terrain runs, then colours the cells
 * that fit both clues, then marks the two towns. Changing a combo box, or toggling the checkbox
 * that switches to the second town pair, reruns updateMap. MAP and its size fields must be filled
 * before infoLoaded is called.
 */
package calreto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class QuestFinderPane extends JPanel implements ActionListener, ItemListener, Info.LoadListener {
	private static final long serialVersionUID = 42L;

	// ------------------------------
	// types and constants (map info)
	// ------------------------------
	private interface MapRegionMatcher {
		/**
		 * Gets the cell's coordinates and its map character, so a matcher can test by position, by
		 * terrain symbol, or by both.
		 */
		public abstract boolean matches(int x, int y, char mapChar);
	}

	private static class HighlightedMapRegion {
		private final String style;
		private final MapRegionMatcher matcher;

		public HighlightedMapRegion(String style, MapRegionMatcher matcher) {
			this.style = style;
			this.matcher = matcher;
		}

		public String getStyle() {
			return style;
		}

		public boolean matches(int x, int y, char mapChar) {
			return matcher.matches(x, y, mapChar);
		}
	}

	private static class MapFeatureType extends HighlightedMapRegion {
		public MapFeatureType(String style, final char symbol) {
			super(style, new MapRegionMatcher() {
				public boolean matches(int x, int y, char mapChar) {
					return mapChar == symbol;
				}
			});
		}

		public MapFeatureType(String style, final String symbols) {
			super(style, new MapRegionMatcher() {
				public boolean matches(int x, int y, char mapChar) {
					// Matches if the character appears anywhere in the string, so ".," marks both
					// '.' and ',' cells as grass.
					return symbols.indexOf(mapChar) >= 0;
				}
			});
		}
	}

	/**
	 * Ignores the map character and tests only position: a cell matches only when both clues hold,
	 * one clue for each chosen town.
	 */
	private static class InRangeOfTowns implements MapRegionMatcher {
		private final int[] distIdx;
		private final int[] dirIdx;
		private final int[] townIdx;

		public InRangeOfTowns(int distIdx1, int dirIdx1, int townIdx1,
				int distIdx2, int dirIdx2, int townIdx2) {
			this.distIdx = new int[] { distIdx1, distIdx2 };
			this.dirIdx = new int[] { dirIdx1, dirIdx2 };
			this.townIdx = new int[] { townIdx1, townIdx2 };
		}

		public boolean matches(int x, int y, char mapChar) {
			for (int i = 0; i < 2; i++) {
				int dx = x - TOWN_X[townIdx[i]];
				int dy = y - TOWN_Y[townIdx[i]];
				// Distance is the larger of the two axis offsets, so diagonal steps count the same
				// as straight ones.
				int dist = Math.max(Math.abs(dx), Math.abs(dy));
				// An axis offset below 3 counts as zero. Example with Bree at (34,21) and cell
				// (36,10): dx=2 gives fudge 0 and dy=-11 gives fudge -1. That equals "north" (DX
				// 0, DY -1), and distance 11 lies in "quite some way".
				int dxFudge = Math.abs(dx) < 3 ? 0 : dx > 0 ? +1 : -1;
				int dyFudge = Math.abs(dy) < 3 ? 0 : dy > 0 ? +1 : -1;
				// The direction must match exactly after the fudge, so a cell three or more
				// columns off a due-north line fails the "north" clue.
				if (dx * DX[dirIdx[i]] < 0 || DX[dirIdx[i]] != dxFudge
						|| dy * DY[dirIdx[i]] < 0 || DY[dirIdx[i]] != dyFudge) {
					return false;
				}
				// Both band limits are inclusive, matching the adjacent MIN_DIST/MAX_DIST pairs.
				if (dist < MIN_DIST[distIdx[i]] || dist > MAX_DIST[distIdx[i]]) {
					return false;
				}
			}
			return true;
		}
	}

	// --------------------------
	// constants (quest selector)
	// --------------------------
	private static final String[] DIST = { "not very far", "quite some way",
			"a long way", "a very long way" };
	private static final String[] DIRS = { "north", "south", "east", "west",
			"northeast", "northwest", "southeast", "southwest" };
	/**
	 * Bands are indexed like DIST: 0–7, 8–24, 25–40, and 41 or more.
	 */
	private static final int[] MIN_DIST = { 0, 8, 25, 41 };
	private static final int[] MAX_DIST = { 7, 24, 40, 99999 };
	/**
	 * Unit steps for each DIRS entry; y grows southward, so north is DY -1.
	 */
	private static final int[] DX = { 0, 0, 1, -1, 1, -1, 1, -1 };
	private static final int[] DY = { -1, 1, 0, 0, -1, -1, 1, 1 };
	private static final String[] TOWN = { "Bree", "Minas Anor", "Angband",
			"Mordor" };
	/**
	 * Coordinates are paired by index with TOWN. Indices 0 and 1 form the default pair, 2 and 3
	 * the Melkor-based pair.
	 */
	private static final int[] TOWN_X = { 34, 60, 34, 65 };
	private static final int[] TOWN_Y = { 21, 56, 7, 58 };

	// ---------------------------------
	// current in-game map (shared statically)
	// ---------------------------------
	public static final List<String> MAP = new ArrayList<String>();
	/**
	 * Largest map coordinates. Scans cover only 1 to MAX-1 on each axis, so row and column 0 and
	 * MAX are never highlighted.
	 */
	public static int MAP_XMAX = 0;
	public static int MAP_YMAX = 0;
	/**
	 * Each entry's style name must exist among the styles added in the constructor. Entries are
	 * painted in this order with replace set, so a later entry wins on any overlapping cell.
	 */
	private static final HighlightedMapRegion[] REGIONS = {
			new MapFeatureType("grass", ".,"), new MapFeatureType("trees", "Tt"),
			new MapFeatureType("mountain", "^&M"), new MapFeatureType("water", "_="),
			new MapFeatureType("ice", 'g'), new MapFeatureType("desert", 'D') };

	// --------
	// the GUI
	// --------
	private JComboBox[] selectors = new JComboBox[4];
	private JLabel[] town_lbls;
	private JCheckBox melkor_mode;
	private JTextPane map;

	public QuestFinderPane() {
		super(new GridBagLayout());
		for (int i = 0; i < 4; ++i) {
			// Even slots choose a distance and odd slots a direction, in the order updateMap
			// passes them to InRangeOfTowns.
			selectors[i] = new JComboBox(i % 2 == 0 ? DIST : DIRS);
			selectors[i].setEditable(false);
			selectors[i].addActionListener(this);
		}
		town_lbls = new JLabel[2];
		town_lbls[0] = new JLabel(" of Bree");
		town_lbls[1] = new JLabel(" of Minas Anor");
		melkor_mode = new JCheckBox("Melkor-based");
		melkor_mode.addItemListener(this);
		map = new JTextPane();
		map.setEditable(false);
		Style root = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);
		// Every style derives from this monospaced one, so column offsets line up with map
		// coordinates.
		Style dflt = map.addStyle("default", root);
		StyleConstants.setFontFamily(dflt, Font.MONOSPACED);
		Style live = map.addStyle("live", dflt);
		StyleConstants.setBackground(live, Color.GREEN);
		Style town = map.addStyle("town", dflt);
		StyleConstants.setBackground(town, Color.YELLOW);
		Style water = map.addStyle("water", dflt);
		StyleConstants.setForeground(water, Color.blue);
		StyleConstants.setBackground(water, Color.cyan);
		Style mntn = map.addStyle("mountain", dflt);
		StyleConstants.setForeground(mntn, new Color(0xA5, 0x2A, 0x2A));
		Style grass = map.addStyle("grass", dflt);
		StyleConstants.setForeground(grass, Color.GREEN);
		Style tree = map.addStyle("trees", dflt);
		StyleConstants.setForeground(tree, new Color(0, 0xCD, 0));
		Style ice = map.addStyle("ice", dflt);
		StyleConstants.setForeground(ice, Color.WHITE);
		StyleConstants.setBackground(ice, Color.LIGHT_GRAY);
		Style dsrt = map.addStyle("desert", dflt);
		StyleConstants.setForeground(dsrt, Color.YELLOW);

		JPanel dummyPanel = new JPanel(new BorderLayout());
		dummyPanel.add(map);

		add(selectors[0], GBC.xy(0, 0).wh(2, 1).anc(GBC.EAST));
		add(new JLabel(" to the "), GBC.xy(2, 0));
		add(selectors[1], GBC.xy(3, 0));
		add(town_lbls[0], GBC.xy(4, 0).wgt(1.0, 0.0).anc(GBC.WEST));
		add(new JLabel(" and "), GBC.xy(0, 1));
		add(selectors[2], GBC.xy(1, 1));
		add(new JLabel(" to the "), GBC.xy(2, 1));
		add(selectors[3], GBC.xy(3, 1));
		add(town_lbls[1], GBC.xy(4, 1).wgt(1.0, 0.0).anc(GBC.WEST));
		add(melkor_mode, GBC.xy(0, 2).wh(5, 1).wgt(1.0, 0.0).anc(GBC.EAST));
		add(new JScrollPane(dummyPanel), GBC.xy(0, 3).wh(5, 1).wgt(1.0, 1.0)
				.fl(GBC.BOTH));
	}

	// ------------------------------------------
	// main function to update highlighted areas
	// ------------------------------------------
	/* helper method to access map character data */
	private int mapOffset(int x, int y) {
		// Row stride is MAP_XMAX + 2, which assumes each line holds MAP_XMAX + 1 characters plus a
		// newline. With MAP_XMAX 66, cell (34,21) sits at 21*68+34 = 1462.
		return y * (MAP_XMAX + 2) + x;
	}

	private char mapCharAt(int x, int y) {
		try {
			// An out-of-range offset yields '?', which no terrain symbol set contains.
			return map.getStyledDocument().getText(mapOffset(x, y), 1).charAt(0);
		} catch (BadLocationException xx) {
			return '?';
		}
	}

	/* helper method to mark up the map document */
	private void markMap(int xBegin, int xLen, int y, String style,
			boolean replace) {
		StyledDocument doc = map.getStyledDocument();
		int pos = mapOffset(xBegin, y);
		doc.setCharacterAttributes(pos, xLen, doc.getStyle(style), replace);
	}

	/* scan the map to find interesting regions */
	private void highlightMapRegion(HighlightedMapRegion rgn) {
		for (int y = 1; y < MAP_YMAX; ++y) {
			int xBegin = -1;
			for (int x = 1; x < MAP_XMAX; ++x) {
				// Finds runs of matching cells so that each run is styled with one call rather
				// than one cell at a time.
				boolean candidate = rgn.matches(x, y, mapCharAt(x, y));
				if (candidate && xBegin < 0) {
					xBegin = x;
				} else if (!candidate && xBegin >= 0) {
					markMap(xBegin, x - xBegin, y, rgn.getStyle(), true);
					xBegin = -1;
				}
			}
			if (xBegin >= 0) {
				// Closes a run still open at the row's last scanned column; the length MAP_XMAX -
				// xBegin ends at column MAP_XMAX-1.
				markMap(xBegin, MAP_XMAX - xBegin, y, rgn.getStyle(), true);
			}
		}
	}

	/* re-compute all highlighted regions */
	private void updateMap() {
		int dist1 = selectors[0].getSelectedIndex();
		int dir1 = selectors[1].getSelectedIndex();
		int dist2 = selectors[2].getSelectedIndex();
		int dir2 = selectors[3].getSelectedIndex();
		// The checkbox switches from towns 0 and 1 to towns 2 and 3.
		int townIdx = melkor_mode.isSelected() ? 2 : 0;
		HighlightedMapRegion liveRegion = new HighlightedMapRegion("live",
				new InRangeOfTowns(dist1, dir1, townIdx, dist2, dir2,
						townIdx + 1));
		// Clears every earlier style from the whole document, so highlights from a previous
		// selection do not linger.
		markMap(0, map.getStyledDocument().getLength(), 0, "default", true);
		for (int i = 0; i < REGIONS.length; ++i) {
			highlightMapRegion(REGIONS[i]);
		}
		// Painted after terrain so it replaces terrain colours on matching cells; the towns come
		// last so they stay visible inside the live area.
		highlightMapRegion(liveRegion);
		markMap(TOWN_X[townIdx], 1, TOWN_Y[townIdx], "town", true);
		markMap(TOWN_X[townIdx + 1], 1, TOWN_Y[townIdx + 1], "town", true);
	}

	// ---------------------------------------------
	// event handling (including resets on settings)
	// ---------------------------------------------
	public void itemStateChanged(ItemEvent e) {
		// Uses the same index rule as updateMap, so the labels always name the towns being
		// measured from.
		int idx = melkor_mode.isSelected() ? 2 : 0;
		town_lbls[0].setText(" of " + TOWN[idx]);
		town_lbls[1].setText(" of " + TOWN[idx + 1]);
		updateMap();
	}

	public void actionPerformed(ActionEvent e) {
		updateMap();
	}

	public void infoLoaded() {
		StyledDocument doc = map.getStyledDocument();
		try {
			// Rebuilds the document from MAP, joining lines with "\n" and adding no trailing
			// newline, which gives the layout mapOffset expects.
			doc.remove(0, doc.getLength());
			for (int i = 0; i < MAP.size(); ++i) {
				doc.insertString(doc.getLength(), (i == 0 ? "" : "\n") + MAP.get(i),
						doc.getStyle("default"));
			}
		} catch (BadLocationException x) {
			// should never happen
		}
		// Reapplies the highlights, since the fresh text carries only the default style.
		updateMap();
	}
}
