/*
 * Parses a line-oriented monster data file into Monster records and renders each record as a
 * plain-text spoiler entry. load reads the lines and matches each against prefixed patterns (N:,
 * G:, I:, W:, B:, D:, E:, O:, F:, S:). An N: line starts a new record, and the other lines go to
 * the current record's setters. Each record is finished before the next one begins, and the last
 * one after end of input. Flags are sorted into labelled groups in flagAccum, and treasure flags
 * go to a nested TreasureSpec; entryText later joins these into lines of text. Every record lives
 * in the static ENTRIES list, which load clears first.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Monster implements SpoilerEntry
{
	/**
	 * Shared registry of all parsed monsters; each constructor call appends to it, and load
	 * empties it before reading.
	 */
	public static final List<Monster> ENTRIES = new ArrayList<Monster>();

	private static final Util.FlagGroup ATTACK_TYPES   = new Util.FlagGroup("monster.ATTACK_TYPES");
	private static final Util.FlagGroup DAMAGE_TYPES   = new Util.FlagGroup("monster.DAMAGE_TYPES");
	private static final Util.FlagGroup MON_TYPE = new Util.FlagGroup("monster.MON_TYPE");

	private static final Util.FlagGroup APPEARS = new Util.FlagGroup("monster.APPEARS");
	private static final Util.FlagGroup IS = new Util.FlagGroup("monster.IS");
	private static final Util.FlagGroup DOESNT = new Util.FlagGroup("monster.DOESNT");
	private static final Util.FlagGroup CAN = new Util.FlagGroup("monster.CAN");
	private static final Util.FlagGroup CANT = new Util.FlagGroup("monster.CANT");
	private static final Util.FlagGroup HURT = new Util.FlagGroup("monster.HURT");
	private static final Util.FlagGroup RESISTS = new Util.FlagGroup("monster.RESISTS");
	private static final Util.FlagGroup SUSCEP = new Util.FlagGroup("monster.SUSCEP");
	private static final Util.FlagGroup HIDE = new Util.FlagGroup("monster.HIDE");
	private static final Util.FlagGroup GENERAL = new Util.FlagGroup("monster.GENERAL");
	private static final Util.FlagGroup FIRES = new Util.FlagGroup("monster.FIRES");
	private static final Util.FlagGroup BREATHES = new Util.FlagGroup("monster.BREATHES");
	private static final Util.FlagGroup SPELLS = new Util.FlagGroup("monster.SPELLS");

	/**
	 * Parallel to FLAG_GRP_PFX: index j pairs a flag group with its output label. The null at
	 * index 4 pairs with "Attacks: ", which addAttack fills directly, so addFlag skips that slot.
	 * Index 0, "Can appear", is printed separately by entryText.
	 */
	private static final Util.FlagGroup[] FLAG_GRPS =
		new Util.FlagGroup[]{ APPEARS, IS, DOESNT, CANT, null,
			CAN, HURT, RESISTS, SUSCEP, HIDE, GENERAL, FIRES, BREATHES, SPELLS };
	private static final String[] FLAG_GRP_PFX =
		new String[]{ "Can appear", "Monster is", "Doesn't", "Can't be", "Attacks: ",
			"Can", "Hurt by", "Resists", "Susceptible to", "Concealed by", "", "Fires", "Breathes", "Spells" };

	/**
	 * Indexed by randMove: flags RAND_25 and RAND_50 add 1 and 2, so a monster with both gets 3
	 * and " (very random)".
	 */
	private static final String[] RAND_MOVES =
		new String[]{"", " (slightly random)", " (random)", " (very random)"};

	/**
	 * Collects drop-related flags and O: ratios for one monster and turns them into a single drops
	 * sentence.
	 */
	private static final class TreasureSpec
	{
		private static final String[] categories = new String[]{"treasure", "combat", "magic", "tools"};
		private static final String[] worth_flags = new String[]{"DROP_GOOD","DROP_GREAT","DROP_USEFUL","DROP_CHOSEN"};
		private static final String[] amt_flags = new String[]{"DROP_60","DROP_90","DROP_1D2","DROP_2D2","DROP_3D2","DROP_4D2"};
		/**
		 * Pairs by index with amt_flags; each matched flag adds its range to min and max, so
		 * DROP_1D2 plus DROP_2D2 gives 3-6.
		 */
		private static final int[][] amt_range = new int[][]{{0,1},{0,1},{1,2},{2,4},{3,6},{4,8}};

		private int min = 0, max = 0;
		private boolean onlyGold = false;
		private boolean onlyItem = false;
		private String worth = "";
		private int[] ratios = new int[]{0,0,0,0};
		private boolean hasRatios = false;
		private boolean andRandart = false;
		private SpecialGenLocation loc = null;

		/**
		 * Returns true when the flag was consumed here, so addFlags does not also file it under a
		 * display group. For a worth flag, substring(5) drops "DROP_", so DROP_GREAT becomes "
		 * great".
		 */
		public boolean applyFlag(String flag)
		{
			for (int i = 0; i < worth_flags.length; i++)
				if (worth_flags[i].equals(flag)) {
					worth = " " + flag.substring(5).toLowerCase();
					return true;
				}
			for (int i = 0; i < amt_flags.length; i++)
				if (amt_flags[i].equals(flag)) {
					min += amt_range[i][0];
					max += amt_range[i][1];
					return true;
				}
			if (flag.equals("ONLY_GOLD")) {
				onlyGold = true;
				return true;
			}
			if (flag.equals("ONLY_ITEM")) {
				onlyItem = true;
				return true;
			}
			if (flag.equals("DROP_RANDART")) {
				andRandart = true;
				return true;
			}
			return false;
		}
		/**
		 * Replaces the four category percentages; hasRatios becomes true as soon as any entry is
		 * positive, and the loop stops there.
		 */
		public void addRatios(String line)
		{
			ratios = Util.intArray(line, 4);
			for (int i = 0; !hasRatios && i < ratios.length; i++)
				hasRatios = hasRatios || ratios[i] > 0;
		}
		public void addSpecialGen(SpecialGenLocation loc)
		{ this.loc = loc; }
		/**
		 * A monster has drops if any amount flag set max, it drops a randart, or its
		 * special-generation location carries a prize.
		 */
		public boolean hasDrops()
		{ return max > 0 || andRandart || (loc != null && loc.getPrize() != null); }
		/**
		 * Example: DROP_1D2, DROP_GOOD and ratios 50:0:50:0 give "1-2 good drops (50% treasure,
		 * 50% magic)". The randart joins with " and" when there is no prize, or with "," when a
		 * prize follows it as " and <prize>". When max is 0, "Drops " is put in front.
		 */
		public String description()
		{
			if (!hasDrops())
				return "";
			Item prize = loc == null ? null : loc.getPrize();
			StringBuilder buf = new StringBuilder();
			if (max > 0) {
				buf.append(min).append('-').append(max).append(worth)
					.append(onlyGold ? " treasures" : (onlyItem ? " items" : " drops"));
				if (hasRatios) {
					boolean first = true;
					for (int i = 0; i < ratios.length; i++)
						if (ratios[i] > 0) {
							buf.append(first ? " (" : ", ").append(ratios[i]).append("% ").append(categories[i]);
							first = false;
						}
					buf.append(')');
				}
			}
			if (andRandart)
				(buf.length() > 0 ? buf.append(prize == null ? " and" : ",") : buf).append(" a randart");
			if (prize != null)
				(buf.length() > 0 ? buf.append(" and ") : buf).append(prize.entryName());
			if (max == 0)
				buf.insert(0, "Drops ");
			return buf.toString();
		}
	}

	private final int idx;
	private final String name;
	private String attr = "<<unknown color>>";
	private String symbol = "<<unknown symbol>>";
	private String monType = "<<unknown monster type>>";
	/**
	 * speed holds the offset from 110 (see setBase1); randMove sums the RAND_ flags.
	 */
	private int speed=0, randMove=0, hp_dice=0, hp_side=0, notice=0, ac=0, sleepy=0;
	private int level=0, rarity=0, corpse_wgt_x10=0, exp=0;
	private boolean forceMaxHP = false, forceDepth = false;
	private boolean powerfulBreath = false, wildOnly = false, wildToo = false;
	private SpecialGenLocation specialGen = null;
	private TreasureSpec treasure = new TreasureSpec();
	private String description = null;
	private int[] bodyParts = {0, 0, 0, 0, 0, 0};
	private final Set<String> flags = new HashSet<String>();
	private int spellRate = 0;

	/**
	 * Maps an output label to the entries filed under it, in the order they were read; entryText
	 * looks groups up by the same label strings.
	 */
	private Map<String,List<String>> flagAccum = new HashMap<String,List<String>>();

	public Monster(int idx, String name)
	{ this.idx = idx; this.name = name; ENTRIES.add(this); }
	/**
	 * Linear search over ENTRIES; returns the first monster with that index, or null.
	 */
	public static Monster get(int idx)
	{
		for (int i = 0; i < ENTRIES.size(); i++) {
			Monster m = ENTRIES.get(i);
			if (m.idx == idx)
				return m;
		}
		return null;
	}
	private void accumFlag(String pfx, String entry)
	{
		if (!flagAccum.containsKey(pfx))
			flagAccum.put(pfx, new LinkedList<String>());
		flagAccum.get(pfx).add(entry);
	}
	/**
	 * Decorates the Breathes and Spells labels before joining. With POWERFUL and spellRate 5, the
	 * Breathes label becomes "*Breathes* (1/5)". Spells gets the rate plus a trailing colon.
	 */
	private String commaList(String pfx, Util.FlagGroup flagText, boolean prependNL)
	{
		List<String> list = flagAccum.get(pfx);
		boolean breathes = pfx.equals("Breathes"), spells = pfx.equals("Spells");
		if (breathes && powerfulBreath)
			pfx = "*" + pfx + "*";
		if (spells || breathes) {
			pfx = pfx + " (1/" + spellRate + ")";
			if (spells)
				pfx = pfx + ":";
		}
		return Util.commaList(pfx, list, flagText, prependNL);
	}

	private void setAttrChar(char char_, char attr)
	{ this.attr = Attr.COLOR.getFlagText(String.valueOf(attr)); symbol = String.valueOf(char_); }
	/**
	 * Speed is stored relative to 110, so a file value of 120 displays as "+10".
	 */
	private void setBase1(int speed, int hp_dice, int hp_side, int notice, int ac, int sleepy)
	{ this.speed = speed - 110; this.hp_dice = hp_dice;
	  this.hp_side = hp_side; this.notice = notice; this.ac = ac; this.sleepy = sleepy; }
	private void setBase2(int level, int rarity, int corpse_wgt, int base_exp)
	{ this.level = level; this.rarity = rarity;
	  this.corpse_wgt_x10 = corpse_wgt; this.exp = base_exp; }
	/**
	 * Attack and damage codes missing from their groups are printed raw. A "*" damage type omits
	 * the " for ..." part, and dice are shown only for the B: form that carried them.
	 */
	private void addAttack(String atyp, String dtyp, String dice)
	{
		StringBuilder buf = new StringBuilder();
		boolean okAttack = ATTACK_TYPES.containsFlag(atyp);
		boolean okDamage = DAMAGE_TYPES.containsFlag(dtyp);
		buf.append(okAttack ? ATTACK_TYPES.getFlagText(atyp) : atyp);
		if (!dtyp.equals("*"))
			(buf.append(" for ").append(okDamage ? DAMAGE_TYPES.getFlagText(dtyp) : dtyp))
			 .append(dice != null ? (" (" + dice + ")") : "");
		accumFlag("Attacks: ", buf.toString());
	}
	private void addDescr(String line)
	{ description = description == null ? line : (description + " " + line); }
	private void addParts(String line)
	{ bodyParts = Util.intArray(line, 6); }
	private void addTreasureRatios(String line)
	{ treasure.addRatios(line); }
	/**
	 * Only takes effect for monsters already flagged SPECIAL_GENE or UNIQUE, so it must run after
	 * load has parsed the F: lines. The prize is also passed to the treasure description.
	 */
	public void addSpecialGen(SpecialGenLocation loc)
	{
		if (flags.contains("SPECIAL_GENE") || flags.contains("UNIQUE")) {
			specialGen = loc;

			if (loc.getPrize() != null)
				treasure.addSpecialGen(loc);
		}
	}
	/**
	 * The first group in FLAG_GRPS order that knows the flag wins. Unknown flags are kept with
	 * their source tag (F: or S:) so they still show up in the output.
	 */
	private void addFlag(String flag, String unrecPfx)
	{
		for (int j = 0; j < FLAG_GRPS.length; j++)
			if (FLAG_GRPS[j] != null && FLAG_GRPS[j].containsFlag(flag)) {
				accumFlag(FLAG_GRP_PFX[j], flag);
				return;
			}
		accumFlag("Unrecognized flags: ", unrecPfx + flag);
	}
	/**
	 * Every flag enters the flags set used by matches, whichever branch then handles it. The chain
	 * sets the type, colour attribute, movement randomness or a boolean, or gives the symbol for
	 * SHAPECHANGER. Only flags that TreasureSpec.applyFlag rejects reach a display group.
	 */
	private void addFlags(String line)
	{
		String[] flagIds = Util.flagArray(line);
		for (String flag : flagIds) {
			flags.add(flag);
			if (MON_TYPE.containsFlag(flag))
				monType = MON_TYPE.getFlagText(flag);
			else if (Attr.ATTR.containsFlag(flag))
				attr = Attr.ATTR.getFlagText(flag);
			else if (flag.startsWith("RAND_"))
				randMove += Integer.parseInt(flag.substring(5)) / 25;
			else if (flag.equals("FORCE_MAXHP"))
				forceMaxHP = true;
			else if (flag.equals("POWERFUL"))
				powerfulBreath = true;
			else if (flag.equals("ONLY_DEPTH"))
				forceDepth = true;
			else if (flag.equals("WILD_ONLY"))
				wildOnly = true;
			else if (flag.equals("WILD_TOO"))
				wildToo = true;
			else if (flag.equals("SHAPECHANGER"))
				symbol = "random symbol";
			else if (!treasure.applyFlag(flag))
				addFlag(flag, "F:");
		}
	}
	/**
	 * A 1_IN_n token sets spellRate to n (1_IN_4 gives 4). Every other token is filed like a flag,
	 * tagged "S:" if no group recognises it.
	 */
	private void addSpells(String line)
	{
		String[] spellIds = Util.flagArray(line);
		for (String spellId : spellIds) {
			flags.add(spellId);
			if (spellId.startsWith("1_IN_"))
				spellRate = Integer.parseInt(spellId.substring(5));
			else
				addFlag(spellId, "S:");
		}
	}
	/**
	 * Makes sure a "Can appear" list exists for entryText. WILD_TOO without WILD_ONLY and with no
	 * explicit wilderness flags lists all four wilderness kinds. "in dungeon" goes first unless
	 * the monster is WILD_ONLY.
	 */
	private void finish()
	{
		List<String> appears = flagAccum.get("Can appear");
		if (appears == null)
			flagAccum.put("Can appear", appears = new LinkedList<String>());
		if (wildToo && !wildOnly && appears.isEmpty())
			for (String wiz : new String[]{"WILD_TOWN", "WILD_WOOD", "WILD_GRASS", "WILD_WASTE"})
				appears.add(wiz);
		if (!wildOnly)
			appears.add(0, "in dungeon");
	}

	// --- SpoilerEntry methods
	public String entryName()
	{ return name; }
	/**
	 * HP shows the fixed total first when it cannot vary: 3d1 prints "3 (3d1) HP". Where the
	 * monster appears is taken from a special-generation location, else the ONLY_DEPTH level, else
	 * the accumulated list. Corpse weight is stored in tenths, so 1500 prints as 150.0 lbs.
	 */
	public String entryText(SpoilerEntry.Modifiers mods)
	{
		StringBuilder buf = new StringBuilder(name);
		boolean maxHP = forceMaxHP || hp_side == 1;
		buf.append(" (").append(attr).append(" '").append(symbol).append("', ").append(monType).append(")\n");
		if (maxHP)
			buf.append(hp_dice * hp_side).append(" (");
		buf.append(hp_dice).append('d').append(hp_side).append(maxHP ? ")" : "")
			.append(" HP, speed ").append(speed>=0 ? "+" : "").append(speed).append(RAND_MOVES[randMove])
			.append(", AC ").append(ac).append(", \"sleepiness\" ").append(sleepy)
			.append(", notice range ").append(notice).append("\n")
			.append("Level ").append(level).append(", rarity ").append(rarity).append(", exp ").append(exp);
		if (specialGen != null)
			buf.append("\nAppears ").append(specialGen.describe());
		else if (forceDepth)
			buf.append("\n").append("Only appears at dungeon level ").append(level);
		else
			buf.append(commaList("Can appear", APPEARS, true));
		for (int i = 1; i < FLAG_GRP_PFX.length; i++)
			buf.append(commaList(FLAG_GRP_PFX[i], FLAG_GRPS[i], true));
		if (treasure.hasDrops())
			buf.append("\n").append(treasure.description());
		if (mods.showDescription() && description != null && description.length() > 0)
			buf.append("\nDescription:  ").append(description);
		if (mods.showPossessorInfo())
			buf.append(Util.commaList("Can wear/wield", Util.bodyParts(bodyParts, false), null, true))
				.append("\nCorpse weight ").append(corpse_wgt_x10/10.0).append(" lbs.");
		buf.append(commaList("Unrecognized flags: ", null, true));
		return buf.toString();
	}
	/**
	 * Matches by name, by any flag or spell id, or by symbol only when the symbol is one
	 * character, so "random symbol" never matches by character.
	 */
	public boolean matches(SpoilerEntry.Selector sel)
	{ return sel.matchesByName(name)
			|| sel.matchesByFlags(flags)
			|| (symbol.length() == 1 && sel.matchesByChar(symbol.charAt(0))); }

	/**
	 * Each trimmed line is tried against the patterns in turn, and lines matching none are
	 * skipped. D:, F: and S: need at least one non-space character and drop trailing whitespace.
	 * The reader is closed at the end.
	 */
	public static void load(BufferedReader in) throws IOException
	{
		Pattern patNew = Pattern.compile("^N:(\\d+):(.+)$");
		Pattern patAttrChar = Pattern.compile("^G:(.):(.)$");
		Pattern patBase1 = Pattern.compile("^I:(\\d+):(\\d+)d(\\d+):(\\d+):(\\d+):(\\d+)$");
		Pattern patBase2 = Pattern.compile("^W:(\\d+):(\\d+):(\\d+):(\\d+)$");
		Pattern patAttack = Pattern.compile("^B:([A-Z_]+):([A-Z_0-9]+):(\\d+d\\d+)$");
		Pattern patAttackNoDam = Pattern.compile("^B:([A-Z_]+):([A-Z_0-9]+|\\*)$");
		Pattern patDescrLine = Pattern.compile("^D:(.*\\S)\\s*$");
		Pattern patParts = Pattern.compile("^E:(\\d+:\\d+:\\d+:\\d+:\\d+:\\d+)$");
		Pattern patTreasure = Pattern.compile("^O:(\\d+:\\d+:\\d+:\\d+)$");
		Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");
		Pattern patSpells = Pattern.compile("^S:(.*\\S)\\s*$");

		Monster current = null;
		String line; Matcher M;
		// Clearing first means a second load replaces the registry instead of adding duplicates.
		ENTRIES.clear();
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// A new N: line finishes the previous monster, since finish depends on all of its
			// flags having been read.
			if ((M = patNew.matcher(line)).matches()) {
				if (current != null)
					current.finish();
				current = new Monster(Integer.parseInt(M.group(1)), M.group(2));
			} else if ((M = patAttrChar.matcher(line)).matches())
				current.setAttrChar(M.group(1).charAt(0), M.group(2).charAt(0));
			else if ((M = patBase1.matcher(line)).matches())
				current.setBase1(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
					Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)),
					Integer.parseInt(M.group(5)), Integer.parseInt(M.group(6)));
			else if ((M = patBase2.matcher(line)).matches())
				current.setBase2(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
					Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)));
			else if ((M = patAttack.matcher(line)).matches())
				current.addAttack(M.group(1), M.group(2), M.group(3));
			else if ((M = patAttackNoDam.matcher(line)).matches())
				current.addAttack(M.group(1), M.group(2), null);
			else if ((M = patDescrLine.matcher(line)).matches())
				current.addDescr(M.group(1));
			else if ((M = patParts.matcher(line)).matches())
				current.addParts(M.group(1));
			else if ((M = patTreasure.matcher(line)).matches())
				current.addTreasureRatios(M.group(1));
			else if ((M = patFlags.matcher(line)).matches())
				current.addFlags(M.group(1));
			else if ((M = patSpells.matcher(line)).matches())
				current.addSpells(M.group(1));
		}
		// The last monster has no N: line after it, so it is finished here.
		if (current != null)
			current.finish();
		in.close();
	}
}
