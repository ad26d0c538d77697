/*
 * Lets the user pick a race, subrace and class (or load a character sheet) on a setup card, then
 * allocate skill points and buy abilities on an edit card inside the same CardLayout. Every table
 * model, renderer and editor reads and writes the Player singleton on each call and caches
 * nothing. Edits go to Player setters, and Player calls back skillAllocChanged on this pane,
 * registered in the constructor, to refresh the usage label and the tables. infoLoaded fills the
 * setup combo boxes. The two exports write text or CSV from the same Player queries.
 */
package calreto;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A class for allocating available skill points at the player's
 * current level for all races/subraces/classes, along with allocating
 * abilities.  Uses a Player object to track available points, cost of
 * improving skills, etc.
 */
public class SkillAllocationPane extends JPanel
  implements ActionListener, Info.LoadListener,
	     Player.SkillAllocListener
{
  private static final long serialVersionUID = 42L;

  /**
   * Rows mirror the player's available skills. Every column except FF returns the Skill object
   * itself, so the renderer and the editors choose which figure to show by column index.
   */
  private static class SkillTableModel
    extends AbstractTableModel
  {
    /**
     * Column indices shared by the renderer, the editors and skillAllocChanged; they must match
     * the order of names in getColumnName.
     */
    public static final int COL_FF   = 0;
    public static final int COL_NAME = 1;
    public static final int COL_PTS  = 2;
    public static final int COL_LEV  = 3;
    public static final int COL_MULT = 4;
    public static final int N_COLS   = 5;

    private static final long serialVersionUID = 42L;

    /**
     * The row count is read live from Player, so a change in the set of available skills only
     * shows after fireTableDataChanged, as infoLoaded and the CLEAR_ALL path do.
     */
    public int getRowCount() {
      return Player.getInstance().getSkillAvailCount();
    }

    public int getColumnCount() {
      return N_COLS;
    }

    public String getColumnName(int col) {
      switch (col) {
      case COL_FF:   return "FF";
      case COL_NAME: return "Skill";
      case COL_PTS:  return "Points";
      case COL_LEV:  return "Level";
      case COL_MULT: return "Mult";
      default:       return "ERROR";
      }
    }

    /**
     * Reporting Player.Skill.class for every non-FF column is what makes JTable route those cells
     * to the SkillCellRenderer registered as the default renderer for that class.
     */
    public Class<?> getColumnClass(int col) {
      if (col == COL_FF) {
	return Boolean.class;
      }

      return Player.Skill.class;
    }

    public Object getValueAt(int row, int col) {
      Player player = Player.getInstance();
      Player.Skill skill = player.getSkillAvail(row);

      if (col == COL_FF) {
	return player.isExposeQuestRewardSkill(skill);
      }

      return skill;
    }

    /**
     * FF is editable only for quest-gainable skills whose multiplier, queried with the true flag,
     * is below 500; SkillFFSelRenderer applies the same test to enable its checkbox, so change
     * both together. Points and Level are editable only when the skill's multiplier is positive.
     */
    public boolean isCellEditable(int row, int col) {
      Player player = Player.getInstance();
      Player.Skill skill = player.getSkillAvail(row);

      if (col == COL_FF) {
	return skill.canGainFromRandomQuest() &&
	  player.getSkillMult(skill,true) < 500;
      }

      return (col == COL_PTS || col == COL_LEV) && 
             player.getSkillMult(skill) > 0;
    }

    /**
     * Converts the incoming value to an int. An Integer from the spinner is used as is. A String
     * from the level editor is read as a decimal level and scaled to thousandths, e.g. "12.5"
     * gives 12500 and "1.2345" truncates to 1234. Text that is not a number makes the method
     * return without changing anything. A Boolean becomes 1 or 0.
     */
    public void setValueAt(Object value, int row, int col) {
      Player player = Player.getInstance();
      Player.Skill skill = player.getSkillAvail(row);
      // Stays 0 when the value is none of the handled types.
      int val = 0;
      
      if (value instanceof Integer) {
	val = (Integer)value;
      } if (value instanceof String) {
	try { val = (int)(Double.parseDouble(((String)value)) * 1000); }
	catch (NumberFormatException x) { return; }
      } if (value instanceof Boolean) {
	val = ((Boolean)value).booleanValue() ? 1 : 0;
      }

      // Points receives a raw point count, while Level receives a level target in thousandths that
      // Player turns into a point allocation.
      switch (col) {
      case COL_FF:
	player.setExposeQuestRewardSkill(skill,val!=0);
	break;

      case COL_PTS:
	player.setSkillPointAllocation(skill,val);
	break;

      case COL_LEV:
	player.applySkillLevelTarget(skill,val);
	break;
      }

      // Repaints only this row; changes to other rows and to the ability table arrive through
      // skillAllocChanged.
      fireTableRowsUpdated(row,row);
    }
  }

  /**
   * One row per Player.Ability with three columns: name, points spent and whether the player has
   * it.
   */
  private static class AbilityTableModel
    extends AbstractTableModel
  {
    private static final long serialVersionUID = 42L;

    public int getRowCount() {
      return Player.Ability.size();
    }

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int col) {
      switch (col) {
      case 0: return "Ability";
      case 1: return "Points";
      case 2: return "Sel.";
      default: return "ERROR";
      }
    }

    public Class<?> getColumnClass(int col) {
      switch (col) {
      case 0: return Player.Ability.class;
      case 1: return Integer.class;
      case 2: return Boolean.class;
      default: return null;
      }
    }

    public Object getValueAt(int row, int col)
    {
      Player player = Player.getInstance();
      Player.Ability abil = Player.Ability.get(row);
      boolean bought = player.isBoughtAbil(abil);

      switch (col) {
      case 0:
	return abil.getName();
      case 1:
	// Shows the cost only for bought abilities; one the player holds without buying shows 0.
	return bought ? abil.getCost() : 0;
      case 2:
	// hasAbil can be true without a purchase, which is the '+' case in the text export.
	return player.hasAbil(abil);
      default:
	return null;
      }
    }

    public boolean isCellEditable(int row, int col) {
      Player player = Player.getInstance();
      Player.Ability abil = Player.Ability.get(row);

      // Only the selection column can be edited.
      if (col != 2) {
	return false;
      }

      // Abilities may only be bought if:
      //  1. there are sufficient unused points
      //  2.  The ability is gained after level 50
      //  3.  All prerequisite abilities have been bought
      if (abil.getCost() <= player.getUnusedSkillPoints() &&
	  player.getLevelOfGainAbil(abil) > 50            &&
	  player.hasAbilPrereqs(abil)) {
	return true;
      } else {
	return false;
      }
    }

    /**
     * The cast to Boolean holds because only column 2 is editable and its class is Boolean, so the
     * table's checkbox editor supplies the value.
     */
    public void setValueAt(Object value, int row, int col)
    {
      Player player = Player.getInstance();
      Player.Ability abil = Player.Ability.get(row);

      player.setBoughtAbil(abil, (Boolean)value);
    }
  }

  /**
   * Renders every Player.Skill column, choosing the figure from the column index: the indented
   * name, the raw points, or the level or multiplier in thousandths.
   */
  private static class SkillCellRenderer
    extends DefaultTableCellRenderer
  {
    private static final long serialVersionUID = 42L;
    /**
     * Pads the fractional part to three digits.
     */
    private static final DecimalFormat fmt = new DecimalFormat("000");

    public SkillCellRenderer() {
      super();
    }

    /**
     * Values are in thousandths. For example, 12045 gives "12.045" and -500 gives "-0.500". With
     * fullPad the result is left-padded to seven characters, so "1.500" becomes "  1.500" and
     * columns line up in the text export; longer results stay as they are.
     */
    public static String formatSkill(int val, boolean fullPad) {
      StringBuffer buf = new StringBuffer((val < 0) ? "-" : "");

      val = Math.abs(val);
      buf.append(val / 1000).append('.').append(fmt.format(val % 1000));

      if (fullPad) {
	while (buf.length() < 7) {
	  buf.insert(0, ' ');
	}
      }

      return buf.toString();
    }

    public Component getTableCellRendererComponent(JTable table,
						   Object value,
						   boolean isSelected,
						   boolean hasFocus,
						   int row, int column) 
    {
      Player.Skill skill = (Player.Skill)value;
      Player player = Player.getInstance();
      String fmtVal;
      StringBuffer buf = new StringBuffer();

      switch (column) {
      case SkillTableModel.COL_NAME:
	// Five spaces per depth level above 1: depth 1 is flush left and depth 3 gets ten spaces.
	for (int i=1; i<skill.getDepth(); i++) {
	  buf.append("     ");
	}
	buf.append(skill.getName());
	fmtVal = buf.toString();
	break;
      case SkillTableModel.COL_PTS:
	buf.append(player.getSkillPointAllocation(skill));
	fmtVal = buf.toString();
	break;
      case SkillTableModel.COL_LEV:
	fmtVal = formatSkill(player.getSkillLevel(skill),false);
	break;
      case SkillTableModel.COL_MULT:
	fmtVal = formatSkill(player.getSkillMult(skill),false);
	break;
      default:
	fmtVal = null;
      }

      // Format the label
      JLabel cell = (JLabel)
	super.getTableCellRendererComponent(table,
					    fmtVal,
					    isSelected,
					    hasFocus,
					    row, column);
      // The name is left-aligned and the numeric columns are right-aligned.
      if (column == SkillTableModel.COL_NAME) {
	cell.setHorizontalAlignment(LEFT);
      } else {
	cell.setHorizontalAlignment(RIGHT);
      }

      // Gray out the label if this skill has a multiplier of zero.
      cell.setEnabled(player.getSkillMult(skill) > 0);

      return cell;
    }
  }

  /**
   * Used for the ability Points column. It shows the value's toString right-aligned, so the value
   * must not be null.
   */
  private static class AllocationRenderer
    extends DefaultTableCellRenderer
  {
    private static final long serialVersionUID = 42L;

    public AllocationRenderer() {
      super();
    }

    public void setValue(Object value) {
      setText(value.toString());
      setHorizontalAlignment(RIGHT);
    }
  }

  /**
   * Spinner model whose upper bound is recomputed from Player each time it is asked, so the bound
   * follows the unused points of the moment.
   */
  private static class SkillAllocationSpinnerModel
    extends SpinnerNumberModel
  {
    private static final long serialVersionUID = 42L;

    // The skill whose point allocation is being edited currently
    private Player.Skill curSkill = null;

    /**
     * Starts at 0 with minimum 0 and step 1; the 5000 passed as the maximum is superseded by the
     * getMaximum override.
     */
    SkillAllocationSpinnerModel() {
      super(0,0,5000,1);
    }

    public void setSkill(Player.Skill skill) {
      curSkill = skill;
    }

    /**
     * The bound is the skill's current points plus the smaller of the unused points and the points
     * still needed to reach level 50.000. For example, 20 allocated, 30 unused and 12 needed to
     * reach 50000 gives 32. With no skill set, the bound is just the unused points.
     */
    public Comparable<Integer> getMaximum() {
      Player player = Player.getInstance();
      int curSkillPts = 0;
      int maxAdd = player.getUnusedSkillPoints();

      if (curSkill != null) {
	curSkillPts = player.getSkillPointAllocation(curSkill);
	maxAdd = Math.min(maxAdd,
			  player.getSkillPointDeltaForLevelTarget(curSkill,
								  50000));
      }

      return curSkillPts + maxAdd;
    }

    /**
     * Returning null at the bound tells JSpinner not to step further. The step is always 1 here,
     * whatever step size the model holds.
     */
    public Object getNextValue() {
      Integer val = (Integer)getValue();
      Integer maxVal = (Integer)getMaximum();

      if (val.compareTo(maxVal) >= 0) {
	return null;
      }

      return val + 1;
    }

    /**
     * Returns null at the minimum so the spinner cannot go below 0.
     */
    public Object getPreviousValue() {
      Integer val = (Integer)getValue();
      Integer minVal = (Integer)getMinimum();
      
      if (val.compareTo(minVal) <= 0) {
	return null;
      }

      return val - 1;
    }
  }

  /**
   * Spinner editor for the Points column. Every spinner change is pushed to Player at once through
   * stateChanged, not only when editing stops.
   */
  private static class SkillAllocationCellEditor
    extends AbstractCellEditor
      implements TableCellEditor, ChangeListener
  {
    private static final long serialVersionUID = 42L;

    private JSpinner spinner;
    private SkillAllocationSpinnerModel model;
    private Player.Skill curSkill = null;

    SkillAllocationCellEditor() {
      super();

      model = new SkillAllocationSpinnerModel();
      spinner = new JSpinner(model);
      spinner.addChangeListener(this);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
						 boolean isSelected,
						 int row, int column)
    {
      // The model returns the Skill object for COL_PTS, so value is the row's skill.
      curSkill = (Player.Skill)value;
      Integer intVal = Player.getInstance().getSkillPointAllocation(curSkill);
      // curSkill is assigned before setValue because setValue fires stateChanged, which writes the
      // value to curSkill. If curSkill still pointed at the previously edited skill, that skill
      // would receive this row's points.
      spinner.setValue(intVal);
      model.setSkill(curSkill);

      return spinner;
    }

    /**
     * Returns an Integer, so SkillTableModel.setValueAt takes its Integer branch and writes the
     * same allocation again.
     */
    public Object getCellEditorValue() {
      return spinner.getValue();
    }

    public void stateChanged(ChangeEvent e) {
      int pts = (Integer)spinner.getValue();
      Player.getInstance().setSkillPointAllocation(curSkill,pts);
    }
  }

  /**
   * A text field that starts on a single click and is seeded with the formatted level, e.g.
   * "12.045". The edited text returns as a String that SkillTableModel.setValueAt parses and
   * multiplies by 1000.
   */
  private static class SkillLevelCellEditor
    extends DefaultCellEditor
  {
    private static final long serialVersionUID = 42L;

    public SkillLevelCellEditor() {
      super(new JTextField());
      setClickCountToStart(1);
    }

    public Component getTableCellEditorComponent(JTable table,
						 Object value,
						 boolean isSelected,
						 int row, int column)
    {
      Player.Skill skill = (Player.Skill)value;
      int lvl = Player.getInstance().getSkillLevel(skill);
      String fmtLvl = SkillCellRenderer.formatSkill(lvl,false);
      JTextField editor =
	(JTextField)super.getTableCellEditorComponent(table,
						      fmtLvl,
						      isSelected,
						      row,column);
      editor.setHorizontalAlignment(JTextField.RIGHT);
      return editor;
    }
  }

  /**
   * One shared checkbox is reconfigured for each FF cell. It is enabled by the same test
   * SkillTableModel.isCellEditable uses for that column.
   */
  private static class SkillFFSelRenderer
    implements TableCellRenderer
  {
    private JCheckBox render = new JCheckBox();

    public SkillFFSelRenderer() {
      render.setHorizontalAlignment(JCheckBox.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) 
    {
      Player player = Player.getInstance();
      Player.Skill skill = player.getSkillAvail(row);

      render.setSelected((Boolean)value);

      render.setEnabled(skill.canGainFromRandomQuest()          &&
			player.getSkillMult(skill,true) < 500);

      return render;
    }
  }

  /**
   * One shared checkbox per table, whose tooltip, enabled state and background are set for each
   * ability. The cost check runs first; the level and prerequisite branches below can then
   * overwrite its settings. An unaffordable ability that is gained after level 50 and has its
   * prerequisites keeps the gray, disabled look from the first block. An ability gained by level
   * 50 shows green whatever its cost.
   */
  private static class AbilSelRenderer
    implements TableCellRenderer
  {
    private JCheckBox render = new JCheckBox();

    public AbilSelRenderer() {
      render.setHorizontalAlignment(JCheckBox.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) 
    {
      Player player = Player.getInstance();
      Player.Ability abil = Player.Ability.get(row);
      int levGain = player.getLevelOfGainAbil(abil);

      render.setSelected((Boolean)value);

      if (abil.getCost() > player.getUnusedSkillPoints()) {
	// No sense wasting the user's time if there aren't enough
	// points to buy this ability
	render.setToolTipText("Need " + player.getUnusedSkillPoints() +
			      " skill points");
	render.setEnabled(false);
	render.setBackground(Color.LIGHT_GRAY);
      }

      if (levGain <= 50) {
	// The ability is gained normally by level 50, so it can't be bought
	render.setToolTipText("Gained at level " + levGain);
	render.setEnabled(false);
	render.setBackground(Color.GREEN);
      } else if (!player.hasAbilPrereqs(abil)) {
	// If the prerequisite abilities have not been obtained yet,
	//  gray the cell out and disable editing
	render.setToolTipText("Need " + player.prereqNeededForAbil(abil));
	render.setEnabled(false);
	render.setBackground(Color.LIGHT_GRAY);
      } else if (abil.getCost() <= player.getUnusedSkillPoints()) {
	render.setToolTipText(null);
	render.setEnabled(true);
	render.setBackground(Color.WHITE);
      }

      return render;
    }
  }

  // Which type of character information are we using
  private JLabel playerType = new JLabel("");
  // How many skill points we're using out of the total allotment
  private JLabel pointUsage = new JLabel("");

  private SkillTableModel skillModel;
  private JTable skillTable;
  private AbilityTableModel abilModel;
  private JTable abilTable;

  // The setup combo boxes and check boxes
  private JComboBox races = new JComboBox();
  private JComboBox subraces = new JComboBox();
  private JComboBox classes = new JComboBox();
  private JCheckBox useUdun = 
    new JCheckBox("Expose Udun skill",false);
  private JCheckBox useFF =
    new JCheckBox("Expose quest reward skills",false);

  private JCheckBox doRelQsts =
    new JCheckBox("Include relic quest bonuses:",false);

  /**
   * The number of relic quests, from 0 to 5. It is read only when doRelQsts is ticked.
   */
  private JSpinner relQstNum =
    new JSpinner(new SpinnerNumberModel(0,0,5,1));
  
  /**
   * Set by the combo box actions and passed to Player.setPlayer when Edit is pressed. They stay
   * null until a combo fires an action.
   */
  private Player.Race curRace = null;
  private Player.Subrace curSubrace = null;
  private Player.Class curClass = null;

  /**
   * The setup card is added first, so it shows first; the buttons flip between the cards with next
   * and previous.
   */
  public SkillAllocationPane() {
    super(new CardLayout());

    JPanel setup = new JPanel(new GridBagLayout());
    JPanel edit = new JPanel(new GridBagLayout());

    // The setup panel
    races.addActionListener(this);
    races.setActionCommand("setrace");
    subraces.addActionListener(this);
    subraces.setActionCommand("setsubrace");
    classes.addActionListener(this);
    classes.setActionCommand("setclass");

    JButton begin = new JButton("Edit");
    begin.setActionCommand("edit");
    begin.addActionListener(this);

    JButton beginSheet = new JButton("Load character sheet");
    beginSheet.setActionCommand("loadsheet");
    beginSheet.addActionListener(this);

    // Disabled until the relic-quest box is ticked; the listener below keeps the spinner's enabled
    // state matching the box.
    relQstNum.setEnabled(false);
    doRelQsts.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  relQstNum.setEnabled(doRelQsts.isSelected());
	}
      });

    // Holds the relic checkbox and its spinner together on one row of the setup grid.
    JPanel dummy = new JPanel(new GridBagLayout());
    dummy.add(doRelQsts,GBC.xy(0,0).in(3,3).anc(GBC.NORTHWEST));
    dummy.add(relQstNum,GBC.xy(1,0).in(3,0,3,3).anc(GBC.NORTHWEST));

    setup.add(new JLabel("Race:",JLabel.RIGHT),GBC.xy(0,0).anc(GBC.EAST));
    setup.add(races,GBC.xy(1,0).wh(2,1).wgt(1.0,0.0).in(3,3).anc(GBC.WEST));
    setup.add(new JLabel("Subrace:",JLabel.RIGHT),GBC.xy(0,1).anc(GBC.EAST).in(0,3,0,0));
    setup.add(subraces,GBC.xy(1,1).wh(2,1).wgt(1.0,0.0).in(3,3).anc(GBC.WEST));
    setup.add(new JLabel("Class:",JLabel.RIGHT),GBC.xy(0,2).anc(GBC.EAST));
    setup.add(classes,GBC.xy(1,2).wh(2,1).wgt(1.0,0.0).in(3,3).anc(GBC.WEST));
    setup.add(begin,GBC.xy(1,3).in(3,3).anc(GBC.NORTH));
    setup.add(beginSheet,GBC.xy(2,3).wgt(1.0,0.0).in(3,3).anc(GBC.NORTHWEST));
    setup.add(useUdun,GBC.xy(1,4).wh(2,1).in(3,3).anc(GBC.NORTHWEST));
    setup.add(useFF,GBC.xy(1,5).wh(2,1).in(3,3).anc(GBC.NORTHWEST));
    setup.add(dummy,GBC.xy(1,6).wh(2,1).wgt(0.0,1.0).anc(GBC.NORTHWEST));

    // The edit panel
    skillModel = new SkillTableModel();
    skillTable = new JTable(skillModel);
    // The class-based default renderer covers all Skill columns, and FF gets its own renderer.
    // Columns are looked up by header text, so these strings must match getColumnName.
    skillTable.setDefaultRenderer(Player.Skill.class,new SkillCellRenderer());
    skillTable.getColumn("FF").setCellRenderer(new SkillFFSelRenderer());
    skillTable.getColumn("Points").setCellEditor(new SkillAllocationCellEditor());
    skillTable.getColumn("Level").setCellEditor(new SkillLevelCellEditor());
    skillTable.getColumn("FF").setPreferredWidth(10);
    skillTable.getColumn("Skill").setPreferredWidth(200);
    skillTable.getColumn("Points").setPreferredWidth(50);
    skillTable.getColumn("Level").setPreferredWidth(50);
    skillTable.getColumn("Mult").setPreferredWidth(50);
    skillTable.setColumnSelectionAllowed(false);
    skillTable.setRowSelectionAllowed(false);
    skillTable.setFocusable(false);
    skillTable.setDragEnabled(false);
    // Reordering is off because the renderers switch on the column index they are given; a moved
    // column would show the wrong figure.
    skillTable.getTableHeader().setReorderingAllowed(false);

    abilModel = new AbilityTableModel();
    abilTable = new JTable(abilModel);
    abilTable.getColumn("Points").setCellRenderer(new AllocationRenderer());
    abilTable.getColumn("Sel.").setCellRenderer(new AbilSelRenderer());
    abilTable.getColumnModel().getColumn(0).setPreferredWidth(250);
    for (int i=1; i<abilModel.getColumnCount(); ++i) {
      abilTable.getColumnModel().getColumn(i).setPreferredWidth(50);
    }
    abilTable.setColumnSelectionAllowed(false);
    abilTable.setRowSelectionAllowed(false);
    abilTable.setFocusable(false);
    abilTable.setDragEnabled(false);
    abilTable.getTableHeader().setReorderingAllowed(false);

    JButton change = new JButton("Change settings");
    change.setActionCommand("change R/S/C");
    change.addActionListener(this);

    JButton exportText = new JButton("Export as formatted text");
    exportText.setActionCommand("save text");
    exportText.addActionListener(this);

    JButton exportCSV = new JButton("Export as CSV");
    exportCSV.setActionCommand("save CSV");
    exportCSV.addActionListener(this);

    JButton reset = new JButton("Reset allocation");
    reset.setActionCommand("reset");
    reset.addActionListener(this);

    // The button row
    JPanel buttonRow = new JPanel(new GridBagLayout());

    buttonRow.add(change,GBC.xy(0,0).anc(GBC.WEST).in(5,5,5,5).wgt(1.0,0.0));
    buttonRow.add(exportText,GBC.xy(1,0).in(5,0,5,5));
    buttonRow.add(exportCSV,GBC.xy(2,0).in(5,0,5,5));

    edit.add(playerType,
	     GBC.xy(0,0).anc(GBC.WEST).in(5,0));
    edit.add(pointUsage,
             GBC.xy(0,1).anc(GBC.WEST).in(5,0));
    edit.add(reset,
             GBC.xy(1,0).wh(1,2).anc(GBC.EAST).wgt(1.0,0.0).in(5,5,5,5));
    edit.add(new JScrollPane(skillTable),
	     GBC.xy(0,2).wh(2,1).fl(GBC.BOTH).wgt(1.0,1.0));
    // The ability table sits outside a scroll pane, so its header has to be added as a separate
    // row.
    edit.add(abilTable.getTableHeader(),
             GBC.xy(0,3).wh(2,1).fl(GBC.HORIZONTAL).wgt(1.0,0.0));
    edit.add(abilTable,
             GBC.xy(0,4).wh(2,1).fl(GBC.BOTH).wgt(1.0,0.0));
    edit.add(buttonRow,
             GBC.xy(0,5).wh(2,1).fl(GBC.HORIZONTAL).wgt(1.0,0.0));
    
    add(setup,"setup");
    add(edit,"edit");

    // Registers for allocation changes; this is how the usage label and the tables refresh after
    // each edit.
    Player.getInstance().addSkillAllocListener(this);
  }

  /**
   * Rebuilds the setup combo boxes from Player's race, subrace and class lists. A subrace with an
   * empty name is listed as "(Classical)".
   */
  private void populateSetup() {
    races.removeAllItems();
    subraces.removeAllItems();
    classes.removeAllItems();

    for (int i=0; i<Player.Race.size(); i++) {
      races.addItem(Player.Race.get(i).getName());
    }

    for (int i=0; i<Player.Subrace.size(); i++) {
      String name = Player.Subrace.get(i).getName();
      name = name.equals("") ? "(Classical)" : name;
      subraces.addItem(name);
    }

    for (int i=0; i<Player.Class.size(); i++) {
      classes.addItem(Player.Class.get(i).getName());
    }

    // Leaves each combo on its first entry, whose action event sets the matching cur field before
    // Edit is pressed.
    boolean active = races.getItemCount() > 0;
    if (active) {
      races.setSelectedIndex(0);
      subraces.setSelectedIndex(0);
      classes.setSelectedIndex(0);
    }
  }

  private static final int EXPORT_TXT = 0;
  private static final int EXPORT_CSV = 1;

  /**
   * A cancelled dialog writes nothing. An IOException from either writer is reported in an error
   * dialog and the pane stays as it was.
   */
  private void exportAlloc(int exportType) {
    JFileChooser chooser = new JFileChooser();
    int ret = chooser.showSaveDialog(this);
    if (ret != JFileChooser.APPROVE_OPTION) { return; }

    try {
      switch (exportType) {
      case EXPORT_TXT:
	exportAllocAsText(chooser.getSelectedFile());
	break;

      case EXPORT_CSV:
	exportAllocAsCSV(chooser.getSelectedFile());
	break;
      }
    } catch (IOException x) {
      JOptionPane.showMessageDialog(this,
				    "Could not generate output file " +
				    chooser.getSelectedFile() + ":  " +
				    x.getMessage(),
				    "Output Failed",
				    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Writes the description line, a usage line, one line per skill with a nonzero multiplier, a
   * blank line, then one line per ability.
   */
  private void exportAllocAsText(File file)
    throws IOException
  {
    FileWriter out = new FileWriter(file);
    Player player = Player.getInstance();

    out.write("Based on " + player.getDescription() + "\n");
    
    out.write("  Used " + player.getUsedSkillPoints() + " of "
	      + player.getMaxSkillPoints() + " points"
	      + " [req. level " + player.getLevel() + "]\n");

    for (int i=0; i<player.getSkillAvailCount(); i++) {
      Player.Skill skill = player.getSkillAvail(i);
      int level = player.getSkillLevel(skill);
      int mult = player.getSkillMult(skill);
      int pts = player.getSkillPointAllocation(skill);

      StringBuffer buf = new StringBuffer(skill.getName());

      if (mult == 0) { continue; }

      // Runs depth+1 times, so a depth-1 skill is indented four spaces and each deeper level adds
      // two.
      for (int j=-1; j<skill.getDepth(); j++) {
	buf.insert(0,"  ");
      }

      // Pads the name to column 50 and appends the points in parentheses. Spaces inserted at
      // column 50 then right-align that group to end at column 55; e.g. "(7)" gets two spaces in
      // front.
      while (buf.length() < 50) { buf.append(' '); }
      buf.append('(').append(pts).append(')');
      while (buf.length() < 55) { buf.insert(50,' '); }
      buf.append(' ').append(SkillCellRenderer.formatSkill(level,true))
	.append(" [").append(SkillCellRenderer.formatSkill(mult,false))
	.append("]\n");

      out.write(buf.toString());
    }

    out.write("\n");
    for (int i=0; i<Player.Ability.size(); i++) {
      Player.Ability abil = Player.Ability.get(i);
      boolean has = player.hasAbil(abil);
      boolean bought = player.isBoughtAbil(abil);

      // Name indented four spaces and padded to column 51. The spent cost follows, right-aligned
      // to column 55, then a marker: '*' for bought, '+' for held without buying, blank otherwise.
      // The full cost comes last in brackets.
      StringBuffer buf = new StringBuffer("    " + abil.getName());
      while (buf.length() < 51) { buf.append(' '); }
      buf.append('(').append(bought ? abil.getCost() : 0).append(')');
      while (buf.length() < 55) { buf.insert(51,' '); }
      buf.append("    (")
	.append(bought ? '*' : (has ? '+' : ' '))
	.append(")  [")
	.append(abil.getCost())
	.append("]\n");
      
      out.write(buf.toString());
    }

    out.close();
  }

  /**
   * One header row, then one row per skill with a nonzero multiplier: quoted name, points,
   * formatted level and two zero columns. Bought abilities follow under their own header, written
   * once before the first of them. If no ability is bought, there is no ability section.
   */
  private void exportAllocAsCSV(File file)
    throws IOException
  {
    FileWriter out = new FileWriter(file);
    Player player = Player.getInstance();
    boolean wroteAbilHead = false;

    // Write out the header
    out.write("\"Skill\",\"Target Alloc\",\"Target Level\","
	      + "\"Cur Alloc\",\"Quest Bonuses\"\n");

    for (int i=0; i<player.getSkillAvailCount(); i++) {
      Player.Skill skill = player.getSkillAvail(i);
      int level = player.getSkillLevel(skill);
      int mult = player.getSkillMult(skill);
      int pts = player.getSkillPointAllocation(skill);

      StringBuffer buf = new StringBuffer();

      if (mult == 0) { continue; }

      buf.append('"').append(skill.getName()).append("\",")
	.append(pts).append(',')
	.append(SkillCellRenderer.formatSkill(level,false))
	.append(",0,0\n");
      
      out.write(buf.toString());
    }

    for (int i=0; i<Player.Ability.size(); i++) {
      Player.Ability abil = Player.Ability.get(i);

      StringBuffer buf = new StringBuffer();
      if (!player.isBoughtAbil(abil)) { continue; }
      
      if (!wroteAbilHead) {
	out.write("\"\"\n\"Ability\",\"Point Cost\",\"Bought\"\n");
	wroteAbilHead = true;
      }
      
      buf.append('"').append(abil.getName()).append("\",")
	.append(abil.getCost())
	.append(",0\n");
      
      out.write(buf.toString());
    }

    out.close();
  }

  // The action listener for the control buttons
  public void actionPerformed(ActionEvent e) {
    Player player = Player.getInstance();

    if (e.getSource() instanceof JComboBox) {
      // The combos hold names, so each selection is turned back into a Player object by name
      // lookup.
      String name = (String)((JComboBox)e.getSource()).getSelectedItem();

      if (e.getActionCommand().equals("setrace")) {
	curRace = Player.Race.get(name);
      } else if (e.getActionCommand().equals("setsubrace")) {
	curSubrace = Player.Subrace.get(name);
      } else if (e.getActionCommand().equals("setclass")) {
	curClass = Player.Class.get(name);
      }
    } else if (e.getActionCommand().equals("edit")) {
      // The relic quest count is 0 unless its checkbox is ticked.
      int relicQuests = 0;
      if (doRelQsts.isSelected()) {
	relicQuests = (Integer)relQstNum.getValue();
      }

      // The player must be set up before reading the description and showing the edit card,
      // because the tables read from Player.
      player.setPlayer(curRace,curSubrace,curClass,
		       useUdun.isSelected(),useFF.isSelected(),
		       relicQuests);

      playerType.setText(player.getDescription());

      ((CardLayout)getLayout()).next(this);
    } else if (e.getActionCommand().equals("loadsheet")) {
      JFileChooser chooser = new JFileChooser();
      int ret = chooser.showOpenDialog(this);
      if (ret != JFileChooser.APPROVE_OPTION) { return; }

      File sheet = chooser.getSelectedFile();
      try {
	// On success the same flip to the edit card happens. On an I/O or parse failure the pane stays
	// on the setup card and shows a dialog.
	player.parseCharacterSheet(sheet);
	playerType.setText(player.getDescription());
	((CardLayout)getLayout()).next(this);
      } catch (IOException x) {
	JOptionPane.showMessageDialog
	  (this,
	   "Error loading character sheet " + sheet + ":  " + x.getMessage(),
	   "Could not load character sheet",
	   JOptionPane.ERROR_MESSAGE);
      } catch (Player.CharSheetParseException x) {
	JOptionPane.showMessageDialog
	  (this,
	   "Error parsing character sheet " + sheet + ":  " + x.getMessage(),
	   "Could not parse character sheet",
	   JOptionPane.ERROR_MESSAGE);
      }
    } else if (e.getActionCommand().equals("change R/S/C")) {
      ((CardLayout)getLayout()).previous(this);
    } else if (e.getActionCommand().equals("save text")) {
      exportAlloc(EXPORT_TXT);
    } else if (e.getActionCommand().equals("save CSV")) {
      exportAlloc(EXPORT_CSV);
    } else if (e.getActionCommand().equals("reset")) {
      // Player then notifies its listeners, so the tables refresh through skillAllocChanged.
      player.clearSkillPointAllocation();
    }
  }

  /**
   * Refills the setup choices and refreshes the skill table, whose row count may have changed.
   */
  public void infoLoaded() {
    populateSetup();
    skillModel.fireTableDataChanged();
  }

  /**
   * Updates the usage label on every change, then refreshes the tables according to changeType.
   */
  public void skillAllocChanged(int changeType) {
    Player player = Player.getInstance();
    int max = player.getMaxSkillPoints();
    int used = player.getUsedSkillPoints();

    pointUsage.setText("Used " + used + " of " + max + 
		       " points" +
		       " (req lev " + player.getLevel() + ")");

    // A CLEAR_ALL change refreshes the whole tables; anything else only
    // the point and selection cells
    if (changeType == CLEAR_ALL) {
      skillModel.fireTableDataChanged();
      abilModel.fireTableDataChanged();
    } else {
      // Only the points and ability cells get change events here. Marking both tables completely
      // dirty then repaints every cell, so Level and Mult values that changed without their own
      // event are re-read from Player.
      for (int i=0; i<skillModel.getRowCount(); i++) {
	skillModel.fireTableCellUpdated(i,SkillTableModel.COL_PTS);
      }

      for (int i=0; i<abilModel.getRowCount(); i++) {
	abilModel.fireTableCellUpdated(i,1);
	abilModel.fireTableCellUpdated(i,2);
      }

      RepaintManager.currentManager(skillTable).markCompletelyDirty(skillTable);
      RepaintManager.currentManager(abilTable).markCompletelyDirty(abilTable);
    }
  }
}
