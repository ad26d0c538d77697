/*
 * Builds a Swing window where the user picks one candidate item per equipment slot from combo
 * boxes, next to a monospaced text grid of flags with one column per slot and a player column. The
 * grid compares the current picks against the state loaded at construction. Changing a combo
 * stores the pick in the shared CharSheetData and calls populateGrid, which rebuilds the whole
 * grid text, records style ranges through accumStyles and then paints them with applyStyles.
 * Clicking a grid row lists the candidates that carry that row's flag, and picking one opens a
 * CandidateWindow. ScrollbarLocker pins the grid's scroll position while its text is replaced.
 */
package calreto.optimizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import calreto.GBC;
import calreto.Item;
import calreto.optimizer.CharSheetData.Candidate;
import calreto.optimizer.CharSheetData.EquipSlot;
import calreto.optimizer.CharSheetData.SlotType;

public class EquipmentOptimizerWindow extends JFrame
{
    private static final long serialVersionUID = 42L;

    /**
     * Background for the zebra-striped slot columns; applyStyles applies it last and merges it, so
     * it never replaces a foreground colour.
     */
    private static final Color ALT_ROW_COLOR = new Color(248, 248, 248);
    /**
     * Green shared by highlighted rows, gained flag labels and non-negative pval or light totals.
     */
    private static final Color POS_COLOR     = new Color(0, 232, 0);

    /**
     * Null when loading failed in the constructor; in that case flagsGrid is also null and the
     * grid is never populated.
     */
    private final CharSheetData sheetData;
    private final JTextPane flagsGrid;
    private final ScrollbarLocker locker;
    /**
     * Snapshot of the combined flags taken right after loading, before any combo change; each
     * populateGrid compares a fresh CombinedFlags against it to colour gains, losses and old
     * values.
     */
    private final CombinedFlags initialState;

    // ------------------------------------------------------------
    @SuppressWarnings("unchecked")  // for JComboBox
    private class EquipSlotListener implements ItemListener
    {
        /**
         * Key of the slot whose combo this listener serves, passed to setCurrentEquipment so the
         * pick lands in the right slot.
         */
        private final char slotKey;

        EquipSlotListener(char slotKey)
        {
            this.slotKey = slotKey;
        }

        public void itemStateChanged(ItemEvent e)
        {
            // A combo fires one event for the item being deselected and one for the new item;
            // acting only on SELECTED stores the pick and rebuilds the grid once per change.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                Candidate item = (Candidate)e.getItem();
                sheetData.setCurrentEquipment(slotKey, item);
                populateGrid(null);
            }
        }
    }

    // ------------------------------------------------------------
    private static class ScrollbarLocker implements AdjustmentListener
    {
        private final JScrollBar scrollbar;
        private boolean locked = false;
        /**
         * Value captured by setLocked; while locked, any scroll away from it is pushed back, so
         * replacing the grid text leaves the view where it was.
         */
        private int lockPos = 0;

        ScrollbarLocker(JScrollBar scrollbar)
        {
            this.scrollbar = scrollbar;
            this.scrollbar.addAdjustmentListener(this);
        }

        public void setLocked(boolean locked)
        {
            this.locked = locked;
            this.lockPos = scrollbar.getValue();
        }

        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            // setValue fires another event whose value equals lockPos, which this test ignores, so
            // the listener does not loop.
            if (locked && e.getValue() != lockPos)
            {
                scrollbar.setValue(lockPos);
            }
        }
    }

    // ------------------------------------------------------------
    private class GridLineListener implements CaretListener
    {
        public void caretUpdate(CaretEvent e)
        {
            // Selecting and unselecting the line moves the caret, so the listener removes itself
            // first and is re-added afterwards; otherwise each step would re-enter caretUpdate.
            flagsGrid.removeCaretListener(this);
            // The standard "select-line" action selects the line under the caret so its text can
            // be read, and "unselect" clears that selection again.
            flagsGrid.getActionMap().get("select-line").actionPerformed(null);
            String line = flagsGrid.getSelectedText();
            flagsGrid.getActionMap().get("unselect").actionPerformed(null);
            flagsGrid.addCaretListener(this);
            if (line != null)
            {
                // populateGrid pads every row label to 10 characters with "%-10s", so the first 10
                // characters, trimmed, give the label text that maps back to a flag name.
                String flagTxt = line.substring(0, 10).trim();
                String flag = CharSheetData.getGridFlag(flagTxt);
                // Only rows whose label maps to a flag open a list.
                if (flag != null)
                    showCandidateList(flag);
            }
        }

        @SuppressWarnings("unchecked")  // for new Vector(), new JList()
        private void showCandidateList(String flag)
        {
            // One stanza per slot type: the slot type header followed by its matching items
            Vector list = new Vector();
            // Builds one flat list in which each slot type with at least one matching candidate
            // appears as a header entry followed by its hits; types without hits are left out,
            // e.g. [TypeA, a1, a2, TypeB, b1].
            for (SlotType slotType : SlotType.values())
            {
                List<Candidate> slotCands = sheetData.getCandidatesBySlotType(slotType);
                List<Candidate> hits = new LinkedList<Candidate>();
                for (Candidate item : slotCands)
                    if (item.hasFlag(flag))
                        hits.add(item);
                if (!hits.isEmpty())
                {
                    list.add(slotType);
                    list.addAll(hits);
                }
            }
            // A placeholder string keeps the window from being empty; the renderer prints it
            // through toString, and the selection listener ignores it because it is not a
            // Candidate.
            if (list.isEmpty())
            {
                list.add("No matches");
            }

            final JList matches = new JList(list);
            matches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            matches.setCellRenderer(new ListCellRenderer()
            {
                private final JLabel cell = new JLabel();

                public Component getListCellRendererComponent(
                        JList list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus)
                {
                    // A single JLabel is reused for every cell, so the font is reset to plain on
                    // each call; otherwise the bold of a header would carry over to the rows drawn
                    // after it.
                    cell.setFont(cell.getFont().deriveFont(Font.PLAIN));
                    if (value instanceof Candidate)
                    {
                        cell.setText("  " + value.toString());
                    }
                    else if (value instanceof SlotType)
                    {
                        cell.setFont(cell.getFont().deriveFont(Font.BOLD));
                        cell.setText(((SlotType)value).getTitle());
                    }
                    else
                        cell.setText(value.toString());

                    return cell;
                }
            });

            matches.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    Object sel = matches.getSelectedValue();
                    // Waits until the selection has settled and skips header and placeholder
                    // entries, so only a Candidate opens a details window.
                    if (!e.getValueIsAdjusting() && sel instanceof Candidate)
                        new CandidateWindow((Candidate)sel);
                }
            });

            // The flag is described with a pval of 0 because the title is about the flag itself,
            // not any one item.
            JFrame win = new JFrame("Items that confer " + Item.describeFlag(flag, 0));
            win.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            win.getContentPane().setLayout(new GridBagLayout());
            win.getContentPane().add(matches, GBC.xy(0, 0).fl(GridBagConstraints.BOTH).in(5, 5));
            win.pack();
            win.setVisible(true);
        }
    }

    // ------------------------------------------------------------
    private static final class CandidateWindow extends JFrame
    {
        private static final long serialVersionUID = 42L;

        public CandidateWindow(Candidate item)
        {
            super(item.toString());
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Item name first, detail lines appended below it
            int N = item.toString().length();
            StringBuilder buf = new StringBuilder(item.toString());

            // Sum the light radius from the LITE1..LITE3 flags
            int liteRadius = 0;
            // The radius adds up the numbers of the LITE flags the item has, e.g. LITE1 plus LITE2
            // gives 3.
            for (int r = 1; r <= 3; r++)
            {
                if (item.hasFlag("LITE" + r))
                    liteRadius += r;
            }
            if (liteRadius > 0)
            {
                buf.append("\n  radius-" + liteRadius + " light");
                if (item.hasFlag("FUEL_LITE"))
                    buf.append(" (fueled)");
            }

            // Append descriptions of the configured flags the item has
            String[] flags = CharSheetData.RES.getString("item_window.show_flags").split("\\s*,\\s*");
            for (String flag : flags)
            {
                if (item.hasFlag(flag))
                    buf.append("\n  ").append(Item.describeFlag(flag, item.getPval()));
            }

            JTextPane text = new JTextPane();
            text.setText(buf.toString());
            text.setEditable(false);
            text.setFont(Font.decode("Monospaced"));
            Style root = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            Style bold = text.addStyle("bold", root);
            StyleConstants.setBold(bold, true);
            // The replace argument is true, so the name prefix of N characters gets exactly the
            // bold style.
            text.getStyledDocument().setCharacterAttributes(0, N, bold, true);

            getContentPane().setLayout(new GridBagLayout());
            getContentPane().add(new JScrollPane(text), GBC.xy(0, 0).fl(GridBagConstraints.BOTH));
            pack();
            setVisible(true);
        }
    }

    // ------------------------------------------------------------
    @SuppressWarnings("unchecked")  // for JComboBox
    public EquipmentOptimizerWindow(File file, Rectangle2D charBounds)
    {
        Container pane = getContentPane();

        pane.setLayout(new GridBagLayout());

        // The final fields can only be assigned once, so values are built in locals and copied
        // after the try; if loading fails, every local not yet created stays null.
        CharSheetData tmpData = null;
        JTextPane tmpGrid = null;
        ScrollbarLocker tmpLocker = null;
        CombinedFlags tmpState = null;

        try
        {
            tmpData = new CharSheetData(file);
            tmpState = new CombinedFlags(tmpData);

            List<EquipSlot> equipSlots = tmpData.getAvailSlots();
            int N = equipSlots.size();
            Font font = Font.decode("Monospaced");

            int i = 0;
            for (final EquipSlot slot : equipSlots)
            {
                // b is 0 for the first slot row and 5 for the rows after it; it is passed as the
                // third inset value.
                int b = i == 0 ? 0 : 5;
                List<Candidate> candidates = tmpData.getCandidatesBySlotType(slot.getSlotType());
                JLabel slotLbl = new JLabel(slot.getKey() + ")");
                slotLbl.setFont(font);
                final JComboBox slotCombo = new JComboBox(candidates.toArray());
                slotCombo.setFont(font);
                slotCombo.setEditable(false);
                // The current item is selected before the listener is attached, so this first
                // selection reaches neither setCurrentEquipment nor populateGrid while the grid is
                // still unbuilt.
                slotCombo.setSelectedItem(tmpData.getCurrentEquipment(slot.getKey()));
                slotCombo.addItemListener(new EquipSlotListener(slot.getKey()));
                slotCombo.addMouseListener(new MouseAdapter()
                {
                    public void mouseReleased(MouseEvent e)
                    {
                        // A right click on a combo opens the details of its selected item, but
                        // only when isValid accepts that item.
                        if (e.getButton() == MouseEvent.BUTTON3)
                        {
                            Candidate item = (Candidate)slotCombo.getSelectedItem();
                            if (item.isValid())
                                new CandidateWindow(item);
                        }
                    }
                });

                pane.add(slotLbl, GBC.xy(0, i).anc(GridBagConstraints.EAST).in(5, 5, b, 0));
                pane.add(slotCombo, GBC.xy(1, i).wgt(1, 0).fl(GridBagConstraints.HORIZONTAL).in(5, 5, b, 5));
                i++;
            }

            tmpGrid = new JTextPane();
            tmpGrid.setEditable(false);
            tmpGrid.setFont(Font.decode("Monospaced"));

            Box box = Box.createVerticalBox();
            JScrollPane scroller = new JScrollPane(tmpGrid,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            if (charBounds != null)
            {
                // The widest grid row holds 11 label characters, N slot characters, one player
                // character and two 4-character value fields, that is N+20 characters; N+24
                // character widths leaves a margin, e.g. 12 slots give 36 widths.
                int w = (int)((N + 24) * charBounds.getWidth());
                box.add(Box.createHorizontalStrut(w));
            }

            box.add(scroller);
            tmpLocker = new ScrollbarLocker(scroller.getVerticalScrollBar());
            // The grid sits in column 2 and spans all N slot rows, so it stands beside the whole
            // stack of combos.
            pane.add(box, GBC.xy(2, 0).wh(1, N).wgt(0, 0).fl(GridBagConstraints.BOTH).in(5, 0, 5, 5));

            // Define document styles
            Style root = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

            // applyStyles looks these styles up by name; each derives from "default", so each
            // keeps the monospaced family.
            Style dflt = tmpGrid.addStyle("default", root);
            StyleConstants.setFontFamily(dflt, "Monospaced");

            Style altRows = tmpGrid.addStyle("alt_rows", dflt);
            StyleConstants.setBackground(altRows, ALT_ROW_COLOR);

            Style hasFlag = tmpGrid.addStyle("has_flag", dflt);
            StyleConstants.setForeground(hasFlag, Color.BLUE);

            Style hasFlagRow = tmpGrid.addStyle("has_flag_row", dflt);
            StyleConstants.setForeground(hasFlagRow, POS_COLOR);

            Style gainedFlag = tmpGrid.addStyle("gained_flag", dflt);
            StyleConstants.setForeground(gainedFlag, POS_COLOR);

            Style lostFlag = tmpGrid.addStyle("lost_flag", dflt);
            StyleConstants.setForeground(lostFlag, Color.RED);

            Style posPval = tmpGrid.addStyle("pos_pval", dflt);
            StyleConstants.setForeground(posPval, POS_COLOR);

            Style negPval = tmpGrid.addStyle("neg_pval", dflt);
            StyleConstants.setForeground(negPval, Color.RED);

            Style oldPval = tmpGrid.addStyle("old_pval", dflt);
            StyleConstants.setForeground(oldPval, Color.ORANGE);
        }
        catch (Exception x)
        {
            // Any failure while loading or building replaces the whole content with the stack
            // trace; the fields left null stop populateGrid from running.
            StringWriter sw = new StringWriter();
            JTextPane errTxt = new JTextPane();
            x.printStackTrace(new PrintWriter(sw));
            errTxt.setText(sw.toString());
            pane.removeAll();
            pane.add(errTxt, GBC.xy(0, 0).wgt(1, 1).fl(GridBagConstraints.BOTH));
        }

        sheetData = tmpData;
        flagsGrid = tmpGrid;
        locker = tmpLocker;
        initialState = tmpState;

        pack();

        // The caret listener is attached on a later event-dispatch turn, after the first fill, so
        // filling the grid does not open a candidate list.
        if (flagsGrid != null)
        {
            populateGrid(charBounds);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    flagsGrid.addCaretListener(new GridLineListener());
                }
            });
        }
    }

    /**
     * Each branch writes exactly 4 characters, so callers can style the value with accumStyles(-4,
     * 4): a light radius 3 gives "  r3", capped at r5; a pval of 7 gives "  +7"; -42 gives " -42";
     * values beyond ±99 give " +**" or " -**".
     */
    private static void fmtPvalTo(Formatter fmt, int pval, boolean isLite)
    {
        try
        {
            if (isLite)
                fmt.format("  r%d", Math.min(5, pval));
            else if (pval > 99)
                fmt.out().append(" +**");
            else if (pval < -99)
                fmt.out().append(" -**");
            else
                fmt.format("%+4d", pval);
        }
        catch (IOException x)
        {
            // Should not happen
        }
    }

    /**
     * Records a [start, length] range under the style name and creates that style's list on first
     * use. A negative start counts back from the current end of buf, e.g. -11 with a length of 50
     * gives 39, so it must be called right after the covered text is appended.
     */
    private static void accumStyles(
        Map<String, List<int[]>> styles,
        StringBuilder buf, String styleName,
        int start, int len)
    {
        List<int[]> ranges = styles.get(styleName);
        if (ranges == null)
        {
            ranges = new LinkedList<int[]>();
            styles.put(styleName, ranges);
        }
        start = start < 0 ? buf.length() + start : start;
        ranges.add(new int[]{start, len});
    }

    private void applyStyles(Map<String, List<int[]>> styles, StringBuilder buf)
    {
        StyledDocument doc = flagsGrid.getStyledDocument();
        // The whole document is first reset to "default". Within a row, label styles, row
        // highlight and value styles cover separate ranges, so the order of the map's iteration
        // does not matter for them.
        doc.setCharacterAttributes(0, buf.length(), doc.getStyle("default"), true);
        for (Map.Entry<String, List<int[]>> entry : styles.entrySet())
        {
            if (entry.getKey().equals("alt_rows"))
                continue;
            Style style = doc.getStyle(entry.getKey());
            for (int[] range : entry.getValue())
                doc.setCharacterAttributes(range[0], range[1], style, true);
        }

        // Do alt_rows last so they don't clobber other effects
        if (styles.containsKey("alt_rows"))
        {
            Style style = doc.getStyle("alt_rows");
            for (int[] range : styles.get("alt_rows"))
                doc.setCharacterAttributes(range[0], range[1], style, false);
        }
    }

    private void populateGrid(Rectangle2D charBounds)
    {
        // Eleven leading spaces line the header's slot keys up over the slot columns, which start
        // after each row's 10-character label and one space.
        StringBuilder buf = new StringBuilder("           ");
        Formatter fmt = new Formatter(buf);
        Map<String, List<int[]>> styles = new HashMap<String, List<int[]>>();
        List<EquipSlot> equipSlots = sheetData.getAvailSlots();
        int N = equipSlots.size();

        CombinedFlags curState = new CombinedFlags(sheetData);
        CombinedFlags.Delta delta = new CombinedFlags.Delta(initialState, curState);

        // Header line
        for (EquipSlot slot : equipSlots)
            buf.append(slot.getKey());
        // '@' heads the player column that each row ends with, filled from hasPlayerFlag.
        buf.append('@');

        for (String txt : CharSheetData.getGridFlagsText())
        {
            String flag = CharSheetData.getGridFlag(txt);
            boolean isPvalFlag = CharSheetData.isPvalFlag(flag);
            // The LITE1 row shows each slot's light radius as a digit instead of a flag marker and
            // totals the radius.
            boolean isLite = flag.equals("LITE1");
            int pvalTotal = 0;

            // Label colour priority is gained, then lost, then simply present; otherwise the label
            // keeps the default style.
            String labelStyle = delta.gainedFlag(flag) ? "gained_flag" :
                                delta.lostFlag(flag)   ? "lost_flag"   :
                                curState.hasFlag(flag) ? "has_flag"    : null;

            // Each row starts on a new line with the label padded to 10 characters plus a space,
            // so (-11, 10) covers the label but not the space.
            fmt.format("%n%-10s ", txt);
            if (labelStyle != null)
                accumStyles(styles, buf, labelStyle, -11, 10);

            for (EquipSlot slot : equipSlots)
            {
                Candidate item = sheetData.getCurrentEquipment(slot.getKey());
                if (isLite)
                {
                    int rad = item.getLiteRadius();
                    pvalTotal += rad;
                    if (rad > 0)
                        buf.append(rad);
                    else
                        buf.append('.');
                    continue;
                }

                // Cell symbols: '.' when the flag is absent, '+' for a flag without pval, and for
                // a pval flag '-' when negative, '*' from 10 up, otherwise the single digit.
                if (!item.hasFlag(flag))
                    buf.append('.');
                else if (!isPvalFlag)
                    buf.append('+');
                else
                {
                    pvalTotal += item.getPval();
                    if (item.getPval() < 0)
                        buf.append('-');
                    else if (item.getPval() >= 10)
                        buf.append('*');
                    else
                        buf.append(item.getPval());
                }
            }
            buf.append(sheetData.hasPlayerFlag(flag) ? '+' : '.');

            // Indicate zebra stripes
            for (int i = 2; i < N; i += 4)
                accumStyles(styles, buf, "alt_rows", -N - 1 + i, Math.min(2, N - i));

            // Indicate a highlighted row
            if (curState.hasFlag(flag))
                accumStyles(styles, buf, "has_flag_row", -N - 1, N + 1);

            // Append pval delta
            if (isPvalFlag && (curState.getPvalOf(flag) != 0 || initialState.getPvalOf(flag) != 0))
            {
                String style = curState.getPvalOf(flag) >= 0 ? "pos_pval" : "neg_pval";
                fmtPvalTo(fmt, curState.getPvalOf(flag), false);
                accumStyles(styles, buf, style, -4, 4);
                if (delta.getPvalDelta(flag) != 0)
                {
                    fmtPvalTo(fmt, initialState.getPvalOf(flag), false);
                    accumStyles(styles, buf, "old_pval", -4, 4);
                }
            }

            // Sneak in the light radius for LITE1 row
            if (isLite && (curState.getLiteRadius() > 0 || initialState.getLiteRadius() > 0))
            {
                fmtPvalTo(fmt, curState.getLiteRadius(), true);
                accumStyles(styles, buf, "pos_pval", -4, 4);
                if (delta.getLiteDelta() != 0)
                {
                    fmtPvalTo(fmt, initialState.getLiteRadius(), true);
                    accumStyles(styles, buf, "old_pval", -4, 4);
                }
            }
        }

        // The scroll position is locked before setText and unlocked only on a later event-dispatch
        // turn, so scroll events caused by replacing the text are undone.
        locker.setLocked(true);
        flagsGrid.setText(buf.toString());
        applyStyles(styles, buf);

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                locker.setLocked(false);
            }
        });
    }
}
