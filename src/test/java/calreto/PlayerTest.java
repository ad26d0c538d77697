/*
 * Checks skill planning in Player, the shared instance that is reloaded from the STUB info files
 * before each test. plan sets race, subrace, class, two quest flags and a relic count, then
 * rebuilds the name-to-skill map. The map must be rebuilt because the skills offered depend on
 * those choices. Levels are integers in thousandths: 2000 is level 2.000, and the export prints
 * 15000 as 15.000. Further tests parse a character dump and refuse dumps that lack a required
 * line. The last test exports a plan as text and as CSV through the skill allocation pane's
 * private methods.
 */
package calreto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest
{
  private static final File DUMP = new File("stubs/tome/dump.txt");
  private Player player;
  private Map<String, Player.Skill> skills;

  @Before
  public void load() throws Exception
  {
    Info.tryLoadFiles(InfoLoadTest.STUB);
    player = Player.getInstance();
  }

  private void plan(final String race, final String subrace, final String cls, final boolean udun, final boolean ff,
                    final int relics)
  {
    // Replaces the whole character, so earlier allocations and bought abilities belong to the old
    // plan.
    player.setPlayer(Player.Race.get(race), Player.Subrace.get(subrace), Player.Class.get(cls), udun, ff, relics);
    readSkills();
  }

  private void readSkills()
  {
    skills = new HashMap<String, Player.Skill>();
    // Keyed by name so that tests can look skills up; only the skills currently available are
    // included.
    for (int i = 0; i < player.getSkillAvailCount(); ++i) { skills.put(player.getSkillAvail(i).getName(), player.getSkillAvail(i)); }
  }

  /**
   * Returns the computed level, in thousandths, of the named skill in the current plan.
   */
  private int level(final String skill) { return player.getSkillLevel(skills.get(skill)); }

  @Test
  public void planFromRaceSubraceAndClass()
  {
    plan("Human", "(Classical)", "Warrior", false, false, 0);
    assertEquals("Human Warrior", player.getDescription());
    assertEquals("[Combat, Weaponmastery, Sword-mastery, Axe-mastery, Archery, Antimagic, Magic, Prayer, Sneakiness, Stealth]",
                 skills.keySet().stream().sorted((a, b) -> skills.get(a).compareTo(skills.get(b))).toList().toString());
    assertEquals(2000, level("Combat"));
    // The multiplier is in thousandths too: 800 is 0.800 level per point.
    assertEquals(800, player.getSkillMult(skills.get("Combat")));
    assertEquals(294, player.getMaxSkillPoints());

    // points ripple from Sword-mastery to its parent Weaponmastery (25%)
    player.setSkillPointAllocation(skills.get("Sword-mastery"), 10);
    assertEquals(4000, level("Sword-mastery"));
    // A quarter of 10 × 850 is 2125, added to Weaponmastery's 1000, giving 3125.
    assertEquals(1000 + 10 * 850 / 4, level("Weaponmastery"));
    assertEquals(10, player.getUsedSkillPoints());
    // Spending 10 points requires character level 3.
    assertEquals(3, player.getLevel());

    // a level target buys the points it needs; levels stop at 50
    player.applySkillLevelTarget(skills.get("Combat"), 12000);
    // The fewest points that reach the target: 2000 + 13 × 800 = 12400 reaches 12000, while 12
    // points give only 11600.
    assertEquals(13, player.getSkillPointAllocation(skills.get("Combat")));
    assertEquals(12400, level("Combat"));
    player.setSkillPointAllocation(skills.get("Stealth"), 200);
    // 200 points would go far past 50 levels, so the level is capped at 50000.
    assertEquals(50000, level("Stealth"));

    player.clearSkillPointAllocation();
    assertEquals(0, player.getUsedSkillPoints());
    assertEquals(0, level("Sword-mastery"));
    assertEquals(1, player.getLevel());
  }

  @Test
  public void abilitiesNeedTheirSkillAndAbilityPrerequisites()
  {
    plan("Human", "", "Warrior", false, false, 0);
    final Player.Ability blow1 = Player.Ability.get("Extra Max Blow(1)"), blow2 = Player.Ability.get("Extra Max Blow(2)");
    assertEquals("Combat skill level 10", player.prereqNeededForAbil(blow1));
    player.applySkillLevelTarget(skills.get("Combat"), 20000);
    assertNull(player.prereqNeededForAbil(blow1));
    assertEquals("Extra Max Blow(1) ability", player.prereqNeededForAbil(blow2));
    player.setBoughtAbil(blow1, true);
    assertTrue(player.hasAbilPrereqs(blow2));
    // The bought Extra Max Blow(1) costs 7 points on top of those spent on Combat.
    assertEquals(player.getSkillPointAllocation(skills.get("Combat")) + 7, player.getUsedSkillPoints());
    // gained by level-up, not bought
    assertEquals(25, player.getLevelOfGainAbil(Player.Ability.get("Spread blows")));
  }

  @Test
  public void udunQuestRewardsAndRelicQuestsChangeTheSkills()
  {
    plan("Dwarf", "Vampire", "Warrior", false, false, 0);
    assertFalse(skills.containsKey("Udun"));
    assertFalse(skills.containsKey("Spirituality"));
    plan("Dwarf", "Vampire", "Warrior", true, true, 0);
    assertTrue(skills.containsKey("Udun"));
    // a random quest reward raises the multiplier to 0.5 and gives a head start
    player.setExposeQuestRewardSkill(skills.get("Stealth"), true);
    // Stealth's multiplier becomes 500, that is 0.5 per point.
    assertEquals(500, player.getSkillMult(skills.get("Stealth")));
    assertEquals(1000 + 400, level("Stealth"));
    // a class whose only god is Melkor always sees Udun; relic quests raise Prayer
    plan("Human", "", "Dark-Priest", false, true, 2);
    assertTrue(skills.containsKey("Udun"));
    // With two relic quests Prayer reaches 8000, i.e. 800 × 5 × 2.
    assertEquals(800 * 5 * 2, level("Prayer"));
    assertEquals(0, player.getSkillMult(skills.get("Combat")));
    player.setExposeQuestRewardSkill(skills.get("Combat"), true);
    // Combat starts with a multiplier of 0, so the reward alone lifts its level to 1700.
    assertEquals(1700, level("Combat"));
  }

  @Test
  public void planFromACharacterDump() throws Exception
  {
    // Description, name, level, skills, allocation and abilities all come from the dump.
    player.parseCharacterSheet(DUMP);
    assertEquals("Tarnil, the level-20 Vampire Human Swordmaster", player.getDescription());
    readSkills();
    assertEquals(16100, level("Weaponmastery"));
    assertEquals(700, player.getSkillMult(skills.get("Sword-mastery")));
    assertFalse(skills.containsKey("Spirituality"));
    // 184 points for a level-20 character from this dump.
    assertEquals(4 + 30 * 6, player.getMaxSkillPoints());
    assertTrue(player.hasAbil(Player.Ability.get("Spread blows")));
    // Edit afterwards plans a new character
    plan("Human", "", "Warrior", false, false, 0);
    assertEquals("Human Warrior", player.getDescription());
    assertEquals(294, player.getMaxSkillPoints());
  }

  @Test
  public void aDumpWithoutNameRaceClassOrLevelIsRefused() throws Exception
  {
    // the name comes last: the sheets before it leave Tarnil's name behind
    final String[][] cases = {{" Class :", "class"}, {" Race  :", "race/subrace"}, {" + To Melee Hit", "level"}, {" Name  :", "name"}};
    // For each case a temporary copy of the dump is written without the lines that start with the
    // case's prefix, and parsing it must fail with "Cannot find character" followed by the missing
    // part.
    for (final String[] c : cases)
    {
      final File sheet = File.createTempFile("dump", ".txt");
      final FileWriter out = new FileWriter(sheet);
      for (final String line : Files.readAllLines(DUMP.toPath()))
      {
        if (!line.startsWith(c[0])) { out.write(line + "\n"); }
      }
      out.close();
      try
      {
        player.parseCharacterSheet(sheet);
        fail("parsed without its " + c[1]);
      }
      catch (final Player.CharSheetParseException x)
      {
        assertEquals("Cannot find character " + c[1], x.getMessage());
      }
    }
  }

  @Test
  public void exportWritesTheSkillsPointsLevelsAndAbilities() throws Exception
  {
    final SkillAllocationPane pane = new SkillAllocationPane();
    plan("Human", "", "Swordmaster", false, false, 0);
    player.setSkillPointAllocation(skills.get("Sword-mastery"), 20);
    player.setBoughtAbil(Player.Ability.get("Ammo creation"), true);
    final File txt = File.createTempFile("plan", ".txt"), csv = File.createTempFile("plan", ".csv");
    for (final String name : new String[]{"exportAllocAsText", "exportAllocAsCSV"})
    {
      // The export methods are private and take the target file; each writes one format.
      final Method export = SkillAllocationPane.class.getDeclaredMethod(name, File.class);
      export.setAccessible(true);
      export.invoke(pane, name.endsWith("Text") ? txt : csv);
    }
    final String text = new String(Files.readAllBytes(txt.toPath()));
    // 25 points are used: 20 on Sword-mastery and 5 for Ammo creation, which requires level 11.
    assertTrue(text, text.startsWith("Based on Human Swordmaster\n  Used 25 of 294 points [req. level 11]\n"));
    // The row shows the points in parentheses, the level 15000 printed as 15.000, and the
    // multiplier 700 printed as 0.700.
    assertTrue(text, text.contains("\n        Sword-mastery                              (20)  15.000 [0.700]\n"));
    assertTrue(text, text.contains("\n    Ammo creation                                   (5)    (*)  [5]\n"));
    final String table = new String(Files.readAllBytes(csv.toPath()));
    assertTrue(table, table.contains("\n\"Sword-mastery\",20,15.000,0,0\n"));
    // The CSV ends with an ability table: name, point cost, and 0 for not bought.
    assertTrue(table, table.endsWith("\"Ability\",\"Point Cost\",\"Bought\"\n\"Ammo creation\",5,0\n"));
  }
}
