/*
 * Swing panel for browsing spoiler entries. Radio buttons pick a mode, the search field is split
 * into selector tokens, and every entry of that mode that satisfies any token is listed. Picking a
 * row shows that entry's text, shaped by the checkboxes. Entry lists live in a static map filled
 * by infoLoaded, so populate lists nothing for a mode until that has run. Enter in the field or a
 * mode click reruns populate, and a selection or checkbox change re-renders the text.
 */
package calreto;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SpoilerPane extends JPanel
                         implements ListSelectionListener, ActionListener, Info.LoadListener {
	private static final long serialVersionUID = 42L;

	// ------------------------------------
	// types and constants (spoiler modes)
	// ------------------------------------
	private static final String[] modes = {
			"Objects", "Monsters", "Ego items",
			"Artifacts", "Alchemy", "Player info" };
	/**
	 * Static, so infoLoaded on any instance replaces the lists seen by all of them.
	 */
	private static final Map<String, List<SpoilerEntry>> entriesByMode =
			new HashMap<String, List<SpoilerEntry>>();
	/**
	 * Per-mode flags indexed by the SHOW_* constants; true enables that checkbox.
	 */
	private static final Map<String, boolean[]> modifiersByMode =
			new HashMap<String, boolean[]>();

	public final class ModifiersPanel extends JPanel
	                                  implements ItemListener, SpoilerEntry.Modifiers {
		private static final long serialVersionUID = 42L;

		/**
		 * One checkbox per modifiers label; the index of each equals its SHOW_* constant.
		 */
		private final JCheckBox[] settings;

		public ModifiersPanel() {
			super(new GridBagLayout());
			this.settings = new JCheckBox[modifiers.length];
			for (int i = 0; i < modifiers.length; ++i) {
				settings[i] = new JCheckBox(modifiers[i], false);
				settings[i].addItemListener(this);
				// Index i goes to column i % 2 and row i / 2, giving a 2x2 grid for four boxes.
				add(settings[i], GBC.xy(i % 2, i / 2).wgt(0.5, 0.5));
			}
		}

		/**
		 * A null array enables every box; otherwise enable needs at least modifiers.length
		 * elements. A disabled box keeps its checked state, which the show* getters still report.
		 */
		public void setModifiersEnabled(boolean[] enable) {
			for (int i = 0; i < modifiers.length; ++i) {
				settings[i].setEnabled(enable == null || enable[i]);
			}
		}

		public boolean showDescription() {
			return settings[SHOW_DESCR].isSelected();
		}

		public boolean showSetInfo() {
			return settings[SHOW_SET].isSelected();
		}

		public boolean showPossessorInfo() {
			return settings[SHOW_POSS].isSelected();
		}

		public boolean showTSval() {
			return settings[SHOW_TSVAL].isSelected();
		}

		/**
		 * Re-renders the selected entry each time a box is toggled, so the text follows the
		 * toggles without a new search.
		 */
		public void itemStateChanged(ItemEvent e) {
			SpoilerEntry entry = (SpoilerEntry) matches.getSelectedValue();
			if (entry != null) {
				descr.setText(entry.entryText(this));
			}
		}
	}

	private static final String[] modifiers = {
			"Show in-game description",
			"Show artifact set info",
			"Show possessor info",
			"Show tval/sval",
	};
	private static final int
			SHOW_DESCR = 0, SHOW_SET = 1, SHOW_POSS = 2, SHOW_TSVAL = 3;
	static {
		// Columns follow SHOW_DESCR, SHOW_SET, SHOW_POSS, SHOW_TSVAL; "Alchemy", for example,
		// disables all four.
		modifiersByMode.put("Objects", new boolean[] { true, false, false, true });
		modifiersByMode.put("Monsters", new boolean[] { true, false, true, false });
		modifiersByMode.put("Ego items", new boolean[] { true, false, false, false });
		modifiersByMode.put("Artifacts", new boolean[] { true, true, false, true });
		modifiersByMode.put("Alchemy", new boolean[] { false, false, false, false });
		modifiersByMode.put("Player info", new boolean[] { true, false, true, false });
	}

	/**
	 * Alternatives are tried left to right at the start of the trimmed text, so the prefixed keys
	 * win over the final bare \w+. Groups 1 and 2 capture quoted text without its quotes. For the
	 * input set:ring 'long sword' orc, the tokens are "set:ring", "long sword" and "orc". A
	 * "char:" key needs whitespace or the end of text after its one character.
	 */
	private static final Pattern patSelector =
			Pattern.compile("\\bflags:!?\\w+(?:,!?\\w+)*|" +
					"\\bchar:.(?!\\S)|" +
					"\\bset:\\w+|" +
					"\\bess:\\w*|" +
					"\\buse:\\w*|" +
					"\\btval:\\d+|" +
					"\\btsval:\\d+:\\d+(?:-\\d+)?|" +
					"'([^']+)'|\"([^\"]+)\"|" +
					"\\w+");

	// --------
	// the GUI
	// --------
	private String mode;
	private final JList matches;
	private final JScrollPane matchScroll;
	private final JTextField select;
	private final ModifiersPanel mods;
	private final JTextArea descr;

	public SpoilerPane() {
		super(new GridBagLayout());
		// Matches the radio button created with i == 0 as selected.
		mode = modes[0];
		matches = new JList();
		matchScroll = new JScrollPane(matches);
		select = new JTextField();
		mods = new ModifiersPanel();
		descr = new JTextArea();
		JPanel topbtn = new JPanel(new FlowLayout());
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < modes.length; ++i) {
			JRadioButton btn = new JRadioButton(modes[i], i == 0);
			btn.setActionCommand(modes[i]);
			btn.addActionListener(this);
			group.add(btn);
			topbtn.add(btn);
		}
		matches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		matches.setCellRenderer(new SpoilerEntryCellRender());
		matches.addListSelectionListener(this);
		select.addActionListener(this);
		descr.setEditable(false);
		descr.setLineWrap(true);
		descr.setWrapStyleWord(true);
		descr.setText("[No matches found]");
		add(topbtn, GBC.xy(0, 0).wh(2, 1).fl(GBC.HORIZONTAL));
		add(matchScroll, GBC.xy(0, 1).wh(2, 1).in(3,3).fl(GBC.HORIZONTAL));
		add(new JLabel("Search keys:"), GBC.xy(0, 2).in(3,3));
		add(select, GBC.xy(1, 2).wgt(1.0, 0.0).in(3,3).fl(GBC.HORIZONTAL));
		add(mods, GBC.xy(0, 3).wh(2, 1).in(3,3).fl(GBC.HORIZONTAL));
		add(new JScrollPane(descr), GBC.xy(0, 4).wh(2, 1).wgt(1.0, 1.0).in(3,3).fl(GBC.BOTH));
	}

	private void populate() {
		Vector<SpoilerEntry> hits = new Vector<SpoilerEntry>();
		LinkedList<SpoilerEntry.Selector> sels = new LinkedList<SpoilerEntry.Selector>();
		boolean[] active = modifiersByMode.get(mode);
		String line = select.getText();
		while (true) {
			line = line.trim();
			Matcher M = patSelector.matcher(line);
			// Parsing stops at the first text no alternative fits; in "orc - troll" only "orc" is
			// used and "troll" is dropped.
			if (!M.lookingAt()) {
				break;
			} else {
				// Quoted text is passed unquoted, so a quoted phrase with spaces becomes one
				// literal name search.
				String sel = M.group(1) != null ? M.group(1) :
					M.group(2) != null ? M.group(2) : M.group();
				sels.add(new SpoilerEntry.Selector(sel));
				line = line.substring(M.end());
			}
		}
		// Tokens are ORed: break keeps an entry from being added twice. With no tokens, nothing is
		// listed.
		if (entriesByMode.containsKey(mode)) {
			for (SpoilerEntry entry : entriesByMode.get(mode)) {
				for (SpoilerEntry.Selector sel : sels) {
					if (entry.matches(sel)) {
						hits.add(entry);
						break;
					}
				}
			}
		}
		mods.setModifiersEnabled(active);
		matches.setListData(hits);
		if (!hits.isEmpty()) {
			// Selecting row 0 fires valueChanged, which fills the text area.
			matches.setSelectedIndex(0);
			matches.requestFocus();
		} else {
			// Without this the text area would keep the previous entry's text.
			descr.setText("[No matches found]");
		}
	}

	private static class SpoilerEntryCellRender extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 42L;

		public SpoilerEntryCellRender() {
			// do nothing
		}

		public Component getListCellRendererComponent(
				JList list, Object value, int idx, boolean selected, boolean cellHasFocus) {
			// One label is reused for every cell, so text and colours are reset on each call.
			setText(((SpoilerEntry) value).entryName());
			if (selected) {
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setForeground(list.getForeground());
				setBackground(list.getBackground());
			}
			// A JLabel is not opaque by default, and its background colour would not be painted
			// otherwise.
			setOpaque(true);
			return this;
		}
	}

	// ---------------------------------------------
	// event handling (including resets on settings)
	// ---------------------------------------------
	public void valueChanged(ListSelectionEvent e) {
		SpoilerEntry entry = (SpoilerEntry) matches.getSelectedValue();
		if (entry != null) {
			descr.setText(entry.entryText(mods));
			// Puts the caret at the start so the view opens at the top of long text.
			descr.setCaretPosition(0);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The radio button's action command holds the mode name set in the constructor.
		if (e.getSource() instanceof JRadioButton) {
			mode = e.getActionCommand();
			populate();
		} else if (e.getSource() instanceof JTextField) {
			populate();
		}
	}

	/**
	 * Each list is built fresh from the loaded collections. The view is reset, but the mode stays
	 * and populate is not rerun.
	 */
	public void infoLoaded() {
		entriesByMode.put("Objects", new ArrayList<SpoilerEntry>(Item.OBJECTS));
		entriesByMode.put("Monsters", new ArrayList<SpoilerEntry>(Monster.ENTRIES));
		entriesByMode.put("Ego items", new ArrayList<SpoilerEntry>(Item.EGO_ITEMS));
		entriesByMode.put("Artifacts", new ArrayList<SpoilerEntry>(Item.ARTIFACTS));
		entriesByMode.put("Alchemy", new ArrayList<SpoilerEntry>(AlchemyRecipe.RECIPES));
		entriesByMode.put("Player info", new ArrayList<SpoilerEntry>(Player.ENTRIES));
		matches.setListData(new Vector<SpoilerEntry>());
		select.setText("");
		descr.setText("[No matches found]");
		// Fixes the list's minimum size at its preferred size, which GridBagLayout falls back to
		// when space is short.
		matchScroll.setMinimumSize(matchScroll.getPreferredSize());
	}
}
