/*
 * Checks how CharSheetData reads a character dump into equipment slots, the item worn in each slot
 * and the candidate items for each slot type. Item flags and pvals are taken from the info files,
 * the item descriptions and the dump's flag grid, so the info files are loaded once first. It then
 * checks that CombinedFlags adds up everything worn and that Delta compares two such totals after
 * items are swapped. Each test parses a new sheet, because swaps change it.
 */
package calreto.optimizer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import calreto.Info;
import calreto.optimizer.CharSheetData.Candidate;
import calreto.optimizer.CharSheetData.EquipSlot;
import calreto.optimizer.CharSheetData.SlotType;

public class EquipTest
{
  private static CharSheetData sheet()
  {
    // A new parse per call keeps one test's swaps from leaking into another.
    return new CharSheetData(new File("stubs/tome/dump.txt"));
  }

  private static Candidate pick(final CharSheetData data, final SlotType type, final String name)
  {
    for (final Candidate c : data.getCandidatesBySlotType(type))
    {
      if (c.toString().contains(name)) { return c; }
    }
    return null;
  }

  @BeforeClass
  public static void load() throws Exception
  {
    Info.tryLoadFiles("stubs/tome/edit");
  }

  @Test
  public void readsTheSlotsWornItemsAndCandidatesOfADump()
  {
    final CharSheetData data = sheet();
    final StringBuilder keys = new StringBuilder();
    // Slot keys are concatenated in the order getAvailSlots returns them.
    for (final EquipSlot slot : data.getAvailSlots()) { keys.append(slot.getKey()); }
    // the symbiote slot z is left out
    assertEquals("adefkmnopsux{|", keys.toString());
    // Index 3 is slot 'f', the ring slot.
    assertEquals(SlotType.INVEN_RING, data.getAvailSlots().get(3).getSlotType());
    assertEquals("a Jade Ring of Resist Fire and Cold", data.getCurrentEquipment('f').toString());
    assertEquals("(nothing)", data.getCurrentEquipment('u').toString());

    final List<String> weapons = new ArrayList<String>();
    for (final Candidate c : data.getCandidatesBySlotType(SlotType.INVEN_WIELD)) { weapons.add(c.toString()); }
    // The first candidate is always "(nothing)", so a slot can be left empty; the worn and carried
    // weapons follow.
    assertEquals("[(nothing), The Dagger 'Tinuviel' (1d4) (+7,+8) (+3), a Long Sword of Slay Evil (2d5) (+6,+5) (+2),"
                 + " a Battle Axe (2d8) (+0,+0)]", weapons.toString());
    assertNotNull(pick(data, SlotType.INVEN_HANDS, "of the Deep"));
    assertNotNull(pick(data, SlotType.INVEN_OUTER, "Mouse Fur"));
    // potions have no slot
    assertEquals(1, data.getCandidatesBySlotType(SlotType.INVEN_ERROR).size());
  }

  @Test
  public void flagsAndPvalsComeFromTheInfoFilesTheDescriptionsAndTheGrid()
  {
    final CharSheetData data = sheet();
    final Candidate dagger = data.getCurrentEquipment('a');
    // The dagger's pval of 3 applies to each pval flag it has, such as STEALTH and SPEED.
    assertEquals(3, dagger.getPval());
    for (final String flag : new String[]{"STEALTH", "SPEED", "BRAND_COLD", "SLAY_UNDEAD", "SLAY_EVIL", "FREE_ACT",
                                          "RES_LITE", "SEE_INVIS", "IGNORE_ACID"})
    {
      assertTrue(flag, dagger.hasFlag(flag));
    }
    final Candidate ring = data.getCurrentEquipment('f');
    assertTrue(ring.hasFlag("RES_FIRE") && ring.hasFlag("RES_COLD") && ring.hasFlag("IGNORE_COLD"));
    final Candidate gloves = pick(data, SlotType.INVEN_HANDS, "of the Deep");
    assertTrue(gloves.hasFlag("IM_ACID") && gloves.hasFlag("ESP_TROLL"));
    // "and" and "or" split a list only as whole words, not inside "orcs", "thunderlords" or "score"
    final Candidate cloak = pick(data, SlotType.INVEN_OUTER, "Nimloth");
    for (final String flag : new String[]{"ESP_ORC", "ESP_THUNDERLORD", "CRIT", "RES_FIRE", "RES_COLD"})
    {
      assertTrue(flag, cloak.hasFlag(flag));
    }
    // The worn light has radius 1, and the Lantern candidate has radius 2.
    assertEquals(1, data.getCurrentEquipment('m').getLiteRadius());
    assertEquals(2, pick(data, SlotType.INVEN_LITE, "Lantern").getLiteRadius());
    // the @ column of the grid gives the character's own flags
    assertTrue(data.hasPlayerFlag("RES_NETHER") && data.hasPlayerFlag("HOLD_LIFE"));
    assertFalse(data.hasPlayerFlag("RES_FIRE"));

    final CombinedFlags worn = new CombinedFlags(data);
    // Pvals add up across the worn items: the dagger's 3 plus 2 more.
    assertEquals(3 + 2, worn.getPvalOf("STEALTH"));
    assertEquals(4, worn.getPvalOf("SEARCH"));
    assertTrue(worn.hasFlag("RES_NETHER") && worn.hasFlag("ESP_ORC") && worn.hasFlag("REFLECT"));
    // The total light radius is the radius of the worn light.
    assertEquals(1, worn.getLiteRadius());
  }

  @Test
  public void swappingAnItemGivesTheGainedAndLostFlagsAndPvals()
  {
    final CharSheetData data = sheet();
    final CombinedFlags before = new CombinedFlags(data);
    data.setCurrentEquipment('m', pick(data, SlotType.INVEN_LITE, "Lantern"));
    data.setCurrentEquipment('o', pick(data, SlotType.INVEN_OUTER, "Mouse Fur"));
    data.setCurrentEquipment('u', pick(data, SlotType.INVEN_HANDS, "of the Deep"));
    final CombinedFlags after = new CombinedFlags(data);
    // Delta compares the totals after the swaps with the totals before them.
    final CombinedFlags.Delta delta = new CombinedFlags.Delta(before, after);

    assertEquals(2, after.getLiteRadius());
    // Light radius goes from 1 to 2, a delta of 1.
    assertEquals(1, delta.getLiteDelta());
    // The Lantern still gives light, so the light flag is not lost.
    assertFalse(delta.lostFlag("LITE1"));
    // The swaps lose 2 stealth and gain 2 DEX.
    assertEquals(-2, delta.getPvalDelta("STEALTH"));
    assertEquals(2, delta.getPvalDelta("DEX"));
    assertTrue(delta.gainedFlag("IM_ACID") && delta.gainedFlag("ESP_TROLL"));
    assertFalse(delta.lostFlag("ESP_ORC"));
    // RES_NETHER belongs to the character itself, not to gear, so swapping equipment never changes
    // it.
    assertFalse(delta.gainedFlag("RES_NETHER") || delta.lostFlag("RES_NETHER"));
  }
}
