/*
 * Checks the spoiler text built from the STUB info files for every kind of entry: objects,
 * monsters, ego items, artifacts, alchemy recipes and player races and classes. It finds the first
 * entry whose Selector matches a search key and renders it with every optional part turned on. The
 * last two tests drive the spoiler pane itself. They switch modes with the radio buttons, submit
 * keys from the text field and read back the hit list and the text area.
 */
package calreto;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpoilerTest
{
  /**
   * Turns on every optional section, so that entryText includes the description, set and possessor
   * details and the pair in braces.
   */
  static final SpoilerEntry.Modifiers ALL = new SpoilerEntry.Modifiers()
  {
    public boolean showDescription() { return true; }
    public boolean showSetInfo() { return true; }
    public boolean showPossessorInfo() { return true; }
    public boolean showTSval() { return true; }
  };

  @BeforeClass
  public static void load() throws Exception
  {
    Info.tryLoadFiles(InfoLoadTest.STUB);
  }

  private static String text(final List<? extends SpoilerEntry> entries, final String key)
  {
    // Only the first matching entry is returned; null means that nothing matched.
    final SpoilerEntry.Selector sel = new SpoilerEntry.Selector(key);
    for (final SpoilerEntry e : entries)
    {
      if (e.matches(sel)) { return e.entryText(ALL); }
    }
    return null;
  }

  @Test
  public void objectsNameTheirKindColourAndFlags()
  {
    final String ring = text(Item.OBJECTS, "Protection");
    // The header packs the name, braced pair, two bracketed values, dice, to-hit and to-dam
    // bonuses, and the colour and symbol into one line.
    assertTrue(ring, ring.startsWith("A Ring of Protection {45:4} [0,+0] (0d0) (+0,+0) (black =)"));
    assertTrue(ring, ring.contains("\nProvides free action, see invisible"));
    assertTrue(ring, ring.contains("\nDescription:  A plain band that guards its wearer."));
    final String torch = text(Item.OBJECTS, "Torch");
    assertTrue(torch, torch.contains("\nLight (radius 1), when fueled"));
    assertTrue(text(Item.OBJECTS, "Sling Trap").startsWith("A Sling Trap Kit"));
    assertTrue(text(Item.OBJECTS, "Mushroom").startsWith("A Mushroom of Blindness {80:1} [0,+0] (10d10) (+0,+0)"));
  }

  @Test
  public void monstersReadAsSentences()
  {
    final String drake = text(Monster.ENTRIES, "drake");
    assertTrue(drake, drake.startsWith("Young fire drake (red 'd', dragon)\n27d10 HP"));
    assertTrue(drake, drake.contains("\nAttacks:  claw for damage (1d8), bite for fire (2d8)"));
    assertTrue(drake, drake.contains("\nMonster is evil, from Angband\nCan't be slept\n"));
    assertTrue(drake, drake.contains("\nResists fire\nSusceptible to cold\n"));
    // Breaths are starred and given with their frequency, separately from spells; the drop count
    // follows.
    assertTrue(drake, drake.contains("\n*Breathes* (1/8) fire, poison\nSpells (1/8): scare\n1-2 items"));
    final String priestess = text(Monster.ENTRIES, "priestess");
    assertTrue(priestess, priestess.contains("\nMonster is female, evil, invisible\n"));
    // Flags that the renderer does not translate are listed at the end, in their raw form.
    assertTrue(priestess, priestess.endsWith("\nUnrecognized flags:  F:SHADOW_VEIL"));
    final String guardian = text(Monster.ENTRIES, "Ulbar");
    assertTrue(guardian, guardian.contains("\nAppears on level 12 of Lonely Deeps\n"));
    assertTrue(guardian, guardian.contains("\nAttacks:  touch for draining experience, hit for damage (3d6)"));
    assertTrue(guardian, guardian.contains("\n2-4 great items and The Set of Leather Gloves of the Deep"));
    assertTrue(text(Monster.ENTRIES, "Keeper").contains("\nAppears in Crypt\n"));
    assertTrue(text(Monster.ENTRIES, "dog").contains("\nCan appear in dungeon, in towns, in woods, on grassland, in wastelands\n"));
  }

  @Test
  public void egoItemsNameTheirBases()
  {
    // An ego item that can sit on any weapon is named "Weapon", and its bonuses are given as
    // ranges.
    assertTrue(text(Item.EGO_ITEMS, "Slay Evil").startsWith("Weapon of Slay Evil {-1:-1} (+1-6,+1-6) [+0]"));
    assertTrue(text(Item.EGO_ITEMS, "Seeing").startsWith("Headwear of Seeing"));
    assertTrue(text(Item.EGO_ITEMS, "Reflection").startsWith("Metal Shield of Reflection"));
    final String elven = text(Item.EGO_ITEMS, "Elven");
    assertTrue(elven, elven.startsWith("Elven Cloak/Body armor"));
    assertTrue(elven, elven.contains("\n+1-3 stealth\nResist (25%: Poison, one random high element)\nESP for orcs"));
    assertTrue(text(Item.EGO_ITEMS, "Holy").contains("\nForbidden on base object:  must be wielded two-handed"));
  }

  @Test
  public void artifactsSayWhereTheyAreFoundAndTheirSetBonuses()
  {
    final String blade = text(Item.ARTIFACTS, "Morgul");
    assertTrue(blade, blade.contains("\nActivates for spell 'Darkness'\n+2 strength, constitution\nSlays orcs\nPoison brand\n"));
    assertTrue(blade, blade.contains("\nAppears in Crypt\n"));
    // An artifact dropped by a unique names the monster, the dungeon level and the dungeon.
    assertTrue(text(Item.ARTIFACTS, "Deep").contains("\nDropped by Ulbar the Grim on level 12 of Lonely Deeps\n"));
    final String dagger = text(Item.ARTIFACTS, "Tinuviel");
    assertTrue(dagger, dagger.contains("\nMember of artifact set 'Gifts of Luthien'"));
    // Set bonuses are listed last, under the number of members that must be worn.
    assertTrue(dagger, dagger.endsWith("\nExtra flags if both set members equipped:  +2 stealth, regeneration"));
  }

  @Test
  public void alchemyNamesEssencesAndRemains()
  {
    // Essence counts are pluralised: 1 Essence, 2 Essences.
    assertEquals("A Potion of Cure Light Wounds\n   1 Essence of Poison, 2 Essences of Life",
                 text(AlchemyRecipe.RECIPES, "Cure Light"));
    // Some recipes end with an experience cost and the monster remains they need.
    assertTrue(text(AlchemyRecipe.RECIPES, "Lucky").endsWith("1000 exp, Remains of Plains wolf"));
    assertTrue(text(AlchemyRecipe.RECIPES, "Multiplies").endsWith("5000 exp, Corpse of a troll"));
    assertTrue(text(AlchemyRecipe.RECIPES, "Slay Evil").contains("Artifact flag:  Slay Evil (available at skill 15)"));
  }

  @Test
  public void playerInfoListsRacesSubracesAndClasses()
  {
    final String vampire = text(Player.ENTRIES, "Vampire");
    assertTrue(vampire, vampire.contains("\nUndead, needs no food, can't be cut\n"));
    assertTrue(vampire, vampire.contains("\nGains resist nether, resist poison, hold life at level 1\n"));
    assertTrue(vampire, vampire.contains("\nForbidden class groups:  Priest\n"));
    // the skipped subrace and class after Vampire and Dark-Priest leave them as they are
    assertTrue(vampire, vampire.contains("\n+2 STR, +0 INT, +0 WIS, +1 DEX, +1 CON, -2 CHR, -1 luck, +10% mana\n"));
    assertTrue(vampire, vampire.endsWith("\nDescription:  Undead who thirst for blood."));
    assertTrue(text(Player.ENTRIES, "Dark").contains("\nStarts with a Wooden Torch, a Potion of Speed\n"));
    // a class with no skill modifiers of its own shows its group's
    assertTrue(text(Player.ENTRIES, "Warrior").contains("\nSkill modifiers:\n  Combat                 +2.000 [0.800]\n"));
    final String dwarf = text(Player.ENTRIES, "Dwarf");
    assertTrue(dwarf, dwarf.contains("\nGains +2 constitution at level 20\nGains Perfect casting at level 30\n"));
    assertTrue(text(Player.ENTRIES, "Dark").contains("\nCan worship Melkor Bauglir"));
  }

  @Test
  public void theSpoilersTabSearchesByEveryKindOfKey()
  {
    final SpoilerPane pane = new SpoilerPane();
    pane.infoLoaded();
    final List<JRadioButton> modes = Components.all(pane, JRadioButton.class);
    final JTextField keys = Components.all(pane, JTextField.class).get(0);
    final JList hits = Components.all(pane, JList.class).get(0);
    final JTextArea text = Components.all(pane, JTextArea.class).get(0);
    // Mode indices are used as the hits show: 0 objects, 1 monsters, 3 artifacts, 4 alchemy, 5
    // player info. Space-separated keys match any one of them, so each row lists the union in list
    // order. A quoted phrase counts as one key, and ! excludes a flag. tsval takes a value, then a
    // range after a colon.
    final String[][] cases = {
      // mode, keys, names found
      {"0", "'Leather Armour' Lantern", "A Soft Leather Armour|A Lantern"},
      {"0", "flags:FUEL_LITE,!EASY_KNOW", "A Lantern"},
      {"0", "char:= tsval:71:1-2", "A Ring of Protection|A Ring of Resist Fire and Cold|A Potion of Cure Light Wounds|A Potion of Speed"},
      {"0", "tval:39", "A Wooden Torch|A Lantern|A Phial"},
      {"1", "char:C", "Farmer's dog|Plains wolf"},
      {"1", "flags:UNDEAD,!SPECIAL_GENE", "Ulbar the Grim"},
      {"3", "set:nightingale", "The Phial of Gilthoniel|The Dagger 'Tinuviel'"},
      {"4", "ess:TIME use:troll", "A Potion of Speed|Artifact flag:  Multiplies Life"},
      {"5", "flags:RES_BLIND Vamp", "Dwarf|Vampire"},
    };
    for (final String[] c : cases)
    {
      // doClick switches the mode, and postActionEvent fires the field's action as pressing Enter
      // would.
      modes.get(Integer.parseInt(c[0])).doClick();
      keys.setText(c[1]);
      keys.postActionEvent();
      final List<String> names = new ArrayList<String>();
      // Collects entry names in list order so that order is part of the comparison.
      for (int i = 0; i < hits.getModel().getSize(); ++i) { names.add(((SpoilerEntry) hits.getModel().getElementAt(i)).entryName()); }
      assertEquals(c[1], c[2], String.join("|", names));
    }
    keys.setText("zzz");
    keys.postActionEvent();
    // With no hits, the text area shows the message instead of an entry.
    assertEquals("[No matches found]", text.getText());
  }

  @Test
  public void theModifierBoxesAddTheirParts()
  {
    final SpoilerPane pane = new SpoilerPane();
    pane.infoLoaded();
    final List<JCheckBox> boxes = Components.all(pane, JCheckBox.class);
    final JTextField keys = Components.all(pane, JTextField.class).get(0);
    final JTextArea text = Components.all(pane, JTextArea.class).get(0);
    Components.all(pane, JRadioButton.class).get(1).doClick();
    keys.setText("wolf");
    keys.postActionEvent();
    assertFalse(text.getText().contains("Description:"));
    // In monster mode the second and fourth boxes are disabled.
    assertFalse(boxes.get(1).isEnabled() || boxes.get(3).isEnabled());
    boxes.get(0).setSelected(true);
    boxes.get(2).setSelected(true);
    // Ticking a box re-renders the shown entry straight away, without another search.
    assertTrue(text.getText().contains("\nDescription:  A lean grey wolf of the open plains."));
    assertTrue(text.getText().contains("\nCorpse weight 30.0 lbs."));
    Components.all(pane, JRadioButton.class).get(0).doClick();
    keys.setText("Dagger");
    keys.postActionEvent();
    boxes.get(3).setSelected(true);
    // Back in object mode, the fourth box adds the braced pair after the name.
    assertTrue(text.getText().startsWith("A Dagger {23:4} "));
  }
}
