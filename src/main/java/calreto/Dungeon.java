/*
 * Reads a dungeon info file into Dungeon records and then records each dungeon as a generation
 * location on its final guardian monster and its prize item. In the file, N: lines open a record,
 * W: lines set its bottom level, and FINAL_GUARDIAN_, FINAL_ARTIFACT_ and FINAL_OBJECT_ tokens set
 * indices on the record opened last. loadLevel scans a special level map and registers every
 * monster and artifact it places, using a SpecialLevel as the location. Both kinds implement
 * SpoilerEntry.SpecialGenLocation, so the spoiler side can describe either one in the same way.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dungeon implements SpoilerEntry.SpecialGenLocation
{

	/**
	 * Every constructed Dungeon appends itself here; load clears the list before parsing, and its
	 * linking pass walks the list.
	 */
	private static final List<Dungeon> ENTRIES = new ArrayList<Dungeon>();
	/**
	 * Keyed by the number taken from the FINAL_ token; a later dungeon with the same number
	 * replaces the earlier one.
	 */
	private static final Map<Integer, Dungeon> dgnByGuardianIdx = new HashMap<Integer, Dungeon>();
	private static final Map<Integer, Dungeon> dgnByArtifactIdx = new HashMap<Integer, Dungeon>();
	private static final Map<Integer, Dungeon> dgnByPrizeIdx = new HashMap<Integer, Dungeon>();

	/**
	 * Maps a special level file name to the place text; Info loads only the files that exist and
	 * passes the value to loadLevel as the level name.
	 */
	public static final Map<String, String> SPECIAL_LVLS = new HashMap<String, String>();

	/**
	 * Location of a monster or artifact placed by a special level map; it has no guardian or
	 * prize, and describe gives, for example, "in Mount Doom".
	 */
	public static class SpecialLevel implements SpoilerEntry.SpecialGenLocation
	{
		private String name;

		public SpecialLevel(String name)
		{
			this.name = name;
		}

		public String describe()
		{
			return "in " + name;
		}

		public Monster getGuardian()
		{
			return null;
		}

		public Item getPrize()
		{
			return null;
		}
	}

	private String name;
	/**
	 * -1 marks a value the dungeon file never set; getPrize tests against it with >= 0.
	 */
	private int bottom = -1;
	private int guardianIdx = -1;
	private int artifactIdx = -1;
	private int prizeIdx = -1;

	// Special level map files and the place they describe
	static
	{
		SPECIAL_LVLS.put("between.map", "the Last Alliance quest");
		SPECIAL_LVLS.put("maeglin.map", "the Invasion of Gondolin quest");
		SPECIAL_LVLS.put("nirnaeth.map", "the Nirnaeth Arnoediad quest");
		SPECIAL_LVLS.put("s_crypt.map", "Crypt");
		SPECIAL_LVLS.put("s_death.map", "Deathwatch");
		SPECIAL_LVLS.put("s_doom.map", "Mount Doom");
		SPECIAL_LVLS.put("s_factory.map", "Machine");
		SPECIAL_LVLS.put("s_gates.map", "Dim Gates");
		SPECIAL_LVLS.put("s_name.map", "Nameless");
		SPECIAL_LVLS.put("s_orc.map", "Orc Town");
		SPECIAL_LVLS.put("s_ship.map", "Galleon");
		SPECIAL_LVLS.put("spiders.map", "the Spiders of Mirkwood quest");
		SPECIAL_LVLS.put("thieves.map", "the Thieves quest");
		SPECIAL_LVLS.put("thrain.map", "the Prisoner of Dol Guldur quest");
		SPECIAL_LVLS.put("trolls.map", "the Trolls Glade quest");
		SPECIAL_LVLS.put("wights.map", "the Wight Grave quest");
	}



	public Dungeon(String name)
	{
		this.name = name;
		ENTRIES.add(this);
	}

	private void setBottom(int lev)
	{
		bottom = lev;
	}

	private void setGuardianIdx(int idx)
	{
		guardianIdx = idx;
		dgnByGuardianIdx.put(idx, this);
	}

	private void setArtifactIdx(int idx)
	{
		artifactIdx = idx;
		dgnByArtifactIdx.put(idx, this);
	}

	private void setPrizeIdx(int idx)
	{
		prizeIdx = idx;
		dgnByPrizeIdx.put(idx, this);
	}

	/**
	 * With bottom 15 and name "Orc Cave" this gives "on level 15 of Orc Cave"; a dungeon with no
	 * W: line shows level -1.
	 */
	public String describe()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("on level ").append(bottom).append(" of ").append(name);
		return buf.toString();
	}

	public Monster getGuardian()
	{
		return Monster.get(guardianIdx);
	}

	/**
	 * An artifact index wins over an ordinary object index, and null comes back when neither was
	 * set.
	 */
	public Item getPrize()
	{
		if (artifactIdx >= 0) return Item.getByIdx(artifactIdx, Item.ARTIFACT);
		if (prizeIdx >= 0) return Item.getByIdx(prizeIdx, Item.OBJECT);
		return null;
	}

	public static void load(BufferedReader in) throws IOException
	{
		Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
		Pattern patBottom = Pattern.compile("^W:\\d+:(\\d+):.*$");
	    Pattern patGuardian = Pattern.compile("\\bFINAL_GUARDIAN_(\\d+)\\b");
		Pattern patArtifact = Pattern.compile("\\bFINAL_ARTIFACT_(\\d+)\\b");
		Pattern patPrize = Pattern.compile("\\bFINAL_OBJECT_(\\d+)\\b");
		Matcher M;
		String line;
		Dungeon current = null;
		ENTRIES.clear();
		while((line = in.readLine()) != null)
		{
			// Trimmed so that indented lines still match the anchored N: and W: patterns.
			line = line.trim();
			if((M = patNew.matcher(line)).matches())
			{
				// Until the first N: line, current is null; after it, W: and FINAL_ lines go to
				// this record until the next N:. For example, "N:3:Orc Cave" gives the name "Orc
				// Cave".
				current = new Dungeon(M.group(1));
			}
			else if ((M = patBottom.matcher(line)).matches())
			{
				// The second number on the W: line is the bottom level, so "W:1:15:..." sets 15.
				current.setBottom(Integer.parseInt(M.group(1)));
			}
			else
			{
				// The three tokens are searched separately with find, so one line can set a
				// guardian and a prize together; only the first match of each token on a line is
				// used.
				if ((M = patGuardian.matcher(line)).find())
				{
					current.setGuardianIdx(Integer.parseInt(M.group(1)));
				}
				if ((M = patArtifact.matcher(line)).find())
				{
					current.setArtifactIdx(Integer.parseInt(M.group(1)));
				}
				if ((M = patPrize.matcher(line)).find())
				{
					current.setPrizeIdx(Integer.parseInt(M.group(1)));
				}
			}
		}
		in.close();

		Monster m;
		Item prize;
		// Linking waits until the whole file is read, so each dungeon passes on its last-set
		// indices.
		for (Dungeon dgn : ENTRIES)
		{
			m = dgn.getGuardian();
			prize = dgn.getPrize();
			if (m != null) m.addSpecialGen(dgn);
			if (prize != null) prize.addSpecialGen(dgn);
		}
	}

	public static void loadLevel(String levelName, BufferedReader in) throws IOException
	{
		SpecialLevel lvl = new Dungeon.SpecialLevel(levelName);
		// matches() needs the whole line to fit, so a monster line has exactly three numbers after
		// the type character ("F:o:1:0:42" gives monster 42). An artifact line has seven numbers,
		// and the last is the artifact index. These lines are not trimmed.
		Pattern patLvlMon = Pattern.compile("^F:.:\\d+:\\d+:(\\d+)"); // Monster entry
		Pattern patLvlArt = Pattern.compile("^F:.:\\d+:\\d+:\\d+:\\d+:\\d+:(\\d+)"); // Object entry
		Matcher M;
		String line;
		Monster m;
		while ((line = in.readLine()) != null)
		{
			if ((M = patLvlMon.matcher(line)).matches())
			{
				m = Monster.get(Integer.parseInt(M.group(1)));
				m.addSpecialGen(lvl);
			}
			else if ((M = patLvlArt.matcher(line)).matches())
			{
				Item.getByIdx(Integer.parseInt(M.group(1)), Item.ARTIFACT).addSpecialGen(lvl);
			}
		}
		in.close();
	}
}
