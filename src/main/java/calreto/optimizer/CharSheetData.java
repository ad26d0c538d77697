/*
 * Reads a plain-text character sheet and turns it into the equipment slots it lists, the player
 * flags shown in its flag grid, and equippable Candidates grouped by slot type. The constructor
 * scans the file line by line, switching between equipment, inventory and grid states. It collects
 * each item's name and wrapped description and passes the finished item to processItem, which
 * builds a Candidate. A Candidate is matched to an artifact, or to a base item plus an optional
 * prefix and suffix ego, and then gathers flags from those items and from the description. Shared
 * lookup tables come from the calreto.optimizer.data bundle and are filled lazily on first use;
 * populateInternal must run before any named Candidate is built, because base matching reads
 * FLAVOR_PFX_BY_SLOT.
 */
package calreto.optimizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calreto.Item;

public class CharSheetData {
	static final ResourceBundle RES = ResourceBundle.getBundle("calreto.optimizer.data");
	/**
	 * Splits a bundle value on commas, then splits each entry on its first colon only, so "a : b,
	 * c:d:e" yields [a,b] and [c,d:e]; an entry with no colon yields a one-element array.
	 */
	private static String[][] tokenizeRes(String key) {
		String[] pairs = RES.getString(key).split("\\s*,\\s*");
		String[][] ret = new String[pairs.length][2];
		for (int i=0; i < pairs.length; i++)
			ret[i] = pairs[i].split("\\s*:\\s*", 2);
		return ret;
	}
	/**
	 * Longest names sort first, so when one name contains another the longer, more specific item
	 * is tried and matched first.
	 */
	private static final Comparator<Item> BY_LENGTH_DESC = new Comparator<Item>() {
			public int compare(Item i1, Item i2) {
				String n1 = i1.objectName(false, false, false);
				String n2 = i2.objectName(false, false, false);
				return n2.length() - n1.length();
			}
		};

	/**
	 * INVEN_ERROR marks items that could not be placed in a slot; Candidate.isValid rejects them.
	 */
	public enum SlotType { INVEN_WIELD("Weapons"), INVEN_BOW("Launchers"),
			INVEN_RING("Rings"), INVEN_NECK("Amulets"), INVEN_LITE("Light sources"), INVEN_BODY("Body armor"),
			INVEN_OUTER("Cloaks"), INVEN_ARM("Shields"), INVEN_HEAD("Headwear"), INVEN_HANDS("Handwear"),
			INVEN_FEET("Footwear"), INVEN_CARRY("Symbiotes"), INVEN_AMMO("Ammo"), INVEN_TOOL("Tools"),
			INVEN_ERROR("Unrecognized");
		private final String title;
		SlotType(String title) { this.title = title; }
		public String getTitle() { return title; }
	}

	/**
	 * Pairs a slot letter from the sheet with its slot type; the type is null when the letter has
	 * no entry in TYPES_BY_SLOT.
	 */
	public static class EquipSlot {
		private final char key;
		private final SlotType slotType;
		public EquipSlot(char key, SlotType slotType) {
			this.key = key;
			this.slotType = slotType;
		}
		public char getKey() { return key; }
		public SlotType getSlotType() { return slotType; }
	}

	public static class Candidate {
		/**
		 * patPctPval takes 25 from "(+25%)"; patPval takes 3 from "(+3 speed)"; patLiteRadius
		 * reads the radius and whether the light needs fuel.
		 */
		private static final Pattern
			patPctPval = Pattern.compile("\\(\\+?(-?\\d+)%\\)"),
			patPval = Pattern.compile("\\(\\+?(-?\\d+)[^-+,]*\\)"),
			patLiteRadius = Pattern.compile("It provides lite \\(radius (\\d+)\\) (forever|when fueled)\\.");
		private static final Map<Integer,SlotType> SLOT_TYPES_BY_TVAL;
		private static final Map<String,Map<String,String>> DESCR_FLAGS;
		private static final String[] DESCR_FLAG_GRPS = {
			"pval", "pval_pct", "brand", "sustain", "immunity", "resist", "esp", "drain", "ignore", "singleton"
		};
		private static final Map<String,Pattern> DESCR_FLAG_GRP_PATS;
		/**
		 * Copies of the item tables sorted by BY_LENGTH_DESC, built on the first named Candidate
		 * and reused afterwards.
		 */
		private static List<Item> SORTED_ARTS = null, SORTED_EGOS = null, SORTED_BASE = null;
		static {
			SLOT_TYPES_BY_TVAL = new HashMap<Integer,SlotType>();
			DESCR_FLAGS = new HashMap<String,Map<String,String>>();
			DESCR_FLAG_GRP_PATS = new HashMap<String,Pattern>();
		}
		private final String name;
		private final int pval;
		private final SlotType slotType;
		private final Set<String> flags;
		/**
		 * Identifies the item behind a sheet name, then takes its flags, slot type and pval; an
		 * item that cannot be identified gets INVEN_ERROR and is discarded by processItem.
		 */
		private Candidate(String name, String descr) {
			if (SORTED_ARTS == null) {
				SORTED_ARTS = new ArrayList<Item>(Item.ARTIFACTS);
				Collections.sort(SORTED_ARTS, BY_LENGTH_DESC);
				SORTED_EGOS = new ArrayList<Item>(Item.EGO_ITEMS);
				Collections.sort(SORTED_EGOS, BY_LENGTH_DESC);
				SORTED_BASE = new ArrayList<Item>(Item.OBJECTS);
				Collections.sort(SORTED_BASE, BY_LENGTH_DESC);
			}
			this.flags = new HashSet<String>();
			// Each bundle-backed table is filled only while it is still empty, so the bundle is
			// parsed once for all Candidates; Integer.decode also accepts hex keys.
			if (SLOT_TYPES_BY_TVAL.isEmpty())
				for (String[] pair : tokenizeRes("slot_types.by_tval"))
					SLOT_TYPES_BY_TVAL.put(Integer.decode(pair[0]), SlotType.valueOf(pair[1]));
			if (DESCR_FLAGS.isEmpty())
				for (String grp : DESCR_FLAG_GRPS) {
					Map<String,String> flags = new HashMap<String,String>();
					DESCR_FLAGS.put(grp, flags);
					for (String[] pair : tokenizeRes("descr_flags." + grp))
						flags.put(pair[0], pair[1]);
				}
			if (DESCR_FLAG_GRP_PATS.isEmpty())
				for (String[] pair : tokenizeRes("descr_flags.patterns"))
					DESCR_FLAG_GRP_PATS.put(pair[0], Pattern.compile(pair[1]));

			Item baseItem = null, egoPfx = null, egoSfx = null;
			// Artifacts are tried first; because of the sort, the longest artifact name that
			// begins the sheet name wins.
			for (Item e : SORTED_ARTS)
				if (name.startsWith(e.entryName())) {
					baseItem = e;
					break;
				}
			// A base matches when its singular or plural name appears as a whole word, optionally
			// preceded by one of its slot's flavor prefixes; \Q..\E keeps name characters from
			// acting as regex syntax.
			if (baseItem == null)
				for (Item base : SORTED_BASE) {
					String baseName = base.objectName(false, false, false),
						pluralName = base.objectName(false, false, true);
					SlotType candSlot = SLOT_TYPES_BY_TVAL.get(base.getTval());
					String pfxPat = FLAVOR_PFX_BY_SLOT.get(candSlot);
					// A slot with no flavor prefixes contributes an empty pattern, so the base
					// name must appear bare.
					pfxPat = pfxPat == null ? "" : pfxPat;
					if (!Pattern.matches("^.*\\b" + pfxPat + "(?:\\Q" + baseName + "\\E|\\Q" + pluralName + "\\E)\\b.*$", name))
						continue;
					// Each ego side is filled at most once and egos are tried longest first, so
					// the longest fitting prefix and suffix win.
					for (Item ego : SORTED_EGOS) {
						String egoName = ego.objectName(false, false, false);
						boolean isPfx = ego.isPrefixEgo();
						if (!ego.canBeUsedOn(base.getTval(), base.getSval())
						    || (isPfx ? egoPfx : egoSfx) != null)
							continue;
						// the ego name must sit directly before (prefix) or after (suffix) the base name
						String egoMatch1 = "\\b" + pfxPat + "(?:\\Q" + baseName + "\\E|\\Q" + pluralName + "\\E)\\b",
							egoMatch2 = "\\b\\Q"+egoName+"\\E\\b";
						// The ego must be adjacent to the base name: a suffix ego "of Foo" on base
						// "Bar" requires "Bar of Foo" in the name, while a prefix ego requires
						// "Foo Bar".
						String egoMatch = "^.*" + (ego.isPrefixEgo() ? egoMatch2 + " " + egoMatch1 : egoMatch1 + " " + egoMatch2) + ".*$";
						if (Pattern.matches(egoMatch, name)) {
							if (isPfx)
								egoPfx = ego;
							else
								egoSfx = ego;
						}
					}
					// without an ego, accept the base only if the name starts with an article/count or the base name
					Pattern patCheck = Pattern.compile( "^(?:[Aa]n?|The|\\d+) "+pfxPat+"(?:\\Q" + baseName + "\\E|\\Q" + pluralName + "\\E)\\b.*$");
					// Without an ego, a base that merely occurs inside the name is skipped, which
					// keeps a short base name from matching within another item's name.
					if (egoPfx == null && egoSfx == null
						&& !patCheck.matcher(name).matches()
						&& !name.startsWith(baseName))
						continue;
					baseItem = base;
					break;
				}
			if (baseItem == null) {
				this.name = "??? " + name;
				slotType = SlotType.INVEN_ERROR;
				pval = 0;
			} else {
				this.name = name;
				// Flags are the union of the base item's and any ego's flags; description flags
				// are added afterwards.
				populateFrom(baseItem);
				populateFrom(egoPfx);
				populateFrom(egoSfx);

				// SLOT_TYPES_BY_TVAL is consulted first; only a tval missing from it reaches the
				// sval switch.
				Integer tval = baseItem.getTval();
				if (SLOT_TYPES_BY_TVAL.containsKey(tval))
					slotType = SLOT_TYPES_BY_TVAL.get(tval);
				else if (tval == 115) {
					// tval 115: slot type depends on the sval
					switch(baseItem.getSval()) {
						case 55: slotType = SlotType.INVEN_WIELD; break;
						case 56: slotType = SlotType.INVEN_ARM; break;
						case 57: slotType = SlotType.INVEN_HEAD; break;
						default: slotType = SlotType.INVEN_ERROR; break;
					}
				} else
					slotType = SlotType.INVEN_ERROR;

				// The pval comes from the description when it states one, then from the base
				// item's nonzero pval, then from a number in the name.
				Integer pvalDescr = populateFrom(descr);
				if (pvalDescr != null)
					pval = pvalDescr;
				else if (baseItem.getPval() != 0)
					pval = baseItem.getPval();
				else {
					Matcher matcher;
					// The percent pattern must be tried first, because patPval also matches
					// "(+40%)" and would give 40 instead of 40/20 = 2.
					if ((matcher = patPctPval.matcher(name)).find())
						pval = Integer.parseInt(matcher.group(1)) / 20; // one point per 20%
					else if ((matcher = patPval.matcher(name)).find())
						pval = Integer.parseInt(matcher.group(1));
					else
						pval = 0;
				}
			}
		}
		/**
		 * Sentinel for an empty choice; its name "(nothing)" is also the text processItem compares
		 * sheet item names against.
		 */
		private Candidate() {
			name = "(nothing)";
			slotType = SlotType.INVEN_ERROR;
			flags = new HashSet<String>();
			pval = 0;
		}
		/**
		 * Accepts null so callers can pass missing ego parts without checking.
		 */
		private void populateFrom(Item item) {
			if (item != null)
				flags.addAll(item.getFlags());
		}
		/**
		 * A radius above 3 is split into LITE3 plus the remainder, so radius 5 becomes LITE3 and
		 * LITE2, and getLiteRadius sums them back to 5. Every group is parsed, and a later group's
		 * pval replaces an earlier one's, so pval_pct wins over pval.
		 */
		private Integer populateFrom(String descr) {
			Integer pvalRet = null;
			Matcher matcher;
			if ((matcher = patLiteRadius.matcher(descr)).find()) {
				if (matcher.group(2).equals("when fueled")) {
					flags.add("FUEL_LITE");
				}
				int rad = Integer.parseInt(matcher.group(1));
				if (rad > 3) {
					flags.add("LITE3");
					flags.add("LITE" + (rad-3));
				} else
					flags.add("LITE" + rad);
			}
			for (String grp : DESCR_FLAG_GRPS) {
				Integer ret = parseFlagsGroup(grp, descr);
				if (ret != null)
					pvalRet = ret;
			}
			return pvalRet;
		}
		/**
		 * The singleton group adds a flag whenever its key text appears anywhere in the
		 * description and never yields a pval. Other groups run their bundle pattern and split the
		 * captured list on commas, "and" and "or", so "a, b and c" gives a, b and c; texts with no
		 * mapping are ignored. For pval groups the list is in capture group 2, the number in group
		 * 3 and a "de" marker in group 1.
		 */
		private Integer parseFlagsGroup(String grp, String descr) {
			if (grp.equals("singleton")) {
				for (Map.Entry<String,String> entry : DESCR_FLAGS.get(grp).entrySet())
					if (descr.contains(entry.getKey()))
						flags.add(entry.getValue());
				return null;
			}

			Matcher matcher = DESCR_FLAG_GRP_PATS.get(grp).matcher(descr);
			Map<String,String> flagsByTxt = DESCR_FLAGS.get(grp);
			boolean pvalGrp = grp.startsWith("pval");
			String sep = ",\\s*|\\s*\\band\\b\\s*|\\s*\\bor\\b\\s*";
			Integer ret = null;
			while (matcher.find()) {
				for (String txt : matcher.group(pvalGrp ? 2 : 1).split(sep))
					if (flagsByTxt.containsKey(txt))
						flags.add(flagsByTxt.get(txt));
				if (pvalGrp && ret == null) {
					// only the first match supplies the pval
					int pval = Integer.parseInt(matcher.group(3));
					// Percent values become whole points by integer division, so 30 gives 1; a
					// "de" match then negates, so 2 becomes -2.
					ret = grp.equals("pval_pct") ? (pval/20) : pval;
					ret = ret * (matcher.group(1).equals("de") ? -1 : 1);
				}
			}
			return ret;
		}
		public boolean isValid() { return slotType != SlotType.INVEN_ERROR; }
		public SlotType getSlotType() { return slotType; }
		public int getPval() { return pval; }
		/**
		 * Only single-digit LITE flags count, so a name like LITE10 is ignored; the total is
		 * capped at 5.
		 */
		public int getLiteRadius() {
			int rad = 0;
			for (String flag : flags)
				if (flag.startsWith("LITE") && flag.length() == 5 && Character.isDigit(flag.charAt(4)))
					rad += Character.digit(flag.charAt(4), 10);
			return Math.min(5, rad);
		}
		public boolean hasFlag(String flag) { return flags.contains(flag); }
		public String toString() { return name; }
	} 

	private static final Candidate NOTHING;
	private static final Map<Character,SlotType> TYPES_BY_SLOT;
	private static final List<String> GRID_FLAGS_TXT;
	private static final Map<String,String> GRID_FLAGS_BY_TEXT;
	private static final Set<String> PVAL_FLAGS, PVAL_PCT_FLAGS;
	private static final Map<SlotType,String> FLAVOR_PFX_BY_SLOT;
	static {
		// Built in the static block with the no-argument constructor, so it needs no bundle data.
		NOTHING = new Candidate();
		TYPES_BY_SLOT = new HashMap<Character,SlotType>();
		GRID_FLAGS_TXT = new LinkedList<String>();
		GRID_FLAGS_BY_TEXT = new HashMap<String,String>();
		PVAL_FLAGS = new HashSet<String>();
		PVAL_PCT_FLAGS = new HashSet<String>();

		FLAVOR_PFX_BY_SLOT = new HashMap<SlotType,String>();
	}

	/**
	 * Runs its body only while TYPES_BY_SLOT is empty, so the public lookups can call it every
	 * time.
	 */
	private static void populateInternal() {
		if (TYPES_BY_SLOT.isEmpty()) {
			for (String[] pair : tokenizeRes("slot_types.by_equip_slot"))
				TYPES_BY_SLOT.put(pair[0].charAt(0), SlotType.valueOf(pair[1]));

			String[] ig = RES.getString("grid_flags.ignore").split("\\s*,\\s*");
			Set<String> ignore = new HashSet<String>(Arrays.asList(ig));
			// Ignored grid texts are left out of the listed grid labels but still mapped to a
			// flag, so sheet rows using them still set player flags.
			for (String[] pair : tokenizeRes("grid_flags")) {
				if (!ignore.contains(pair[0]))
					GRID_FLAGS_TXT.add(pair[0]);
				GRID_FLAGS_BY_TEXT.put(pair[0], pair[1]);
			}
			for (String[] pair : tokenizeRes("descr_flags.pval"))
				PVAL_FLAGS.add(pair[1]);
			// Percent-based flags are also recorded as pval flags.
			for (String[] pair : tokenizeRes("descr_flags.pval_pct")) {
				PVAL_FLAGS.add(pair[1]);
				PVAL_PCT_FLAGS.add(pair[1]);
			}

			// Several prefixes for one slot are joined with "|" and wrapped as an optional group
			// with a trailing space, so "a|b" becomes "(?:(?:a|b) )?".
			Map<SlotType,String> pfxBySlot = new HashMap<SlotType,String>();
			for (String[] pair : tokenizeRes("flavor_pfx.by_slot_type")) {
				SlotType slot = SlotType.valueOf(pair[0]);
				String pfx = pfxBySlot.get(slot);
				pfxBySlot.put(slot, pfx == null ? pair[1] : (pfx + "|" + pair[1]));
			}
			for (Map.Entry<SlotType,String> entry : pfxBySlot.entrySet()) {
				String pfxPat = "(?:(?:" + entry.getValue() + ") )?";
				FLAVOR_PFX_BY_SLOT.put(entry.getKey(), pfxPat);
			}
		}
	}

	public static List<String> getGridFlagsText() {
		populateInternal();
		return Collections.unmodifiableList(GRID_FLAGS_TXT);
	}
	public static String getGridFlag(String text) { populateInternal(); return GRID_FLAGS_BY_TEXT.get(text); }
	public static boolean isPvalFlag(String flag) { populateInternal(); return PVAL_FLAGS.contains(flag); }
	public static boolean isPvalPctFlag(String flag) { populateInternal(); return PVAL_PCT_FLAGS.contains(flag); }

	private final List<EquipSlot> availSlots;
	/**
	 * Keyed by the sheet's slot letter; a letter is absent until an equipped item or "(nothing)"
	 * is read for it.
	 */
	private final Map<Character,Candidate> currentBySlot;
	private final Map<SlotType,List<Candidate>> candidatesBySlotType;
	private final Set<String> playerFlags;

	public CharSheetData(File charSheet) {
		populateInternal();
		this.availSlots = new LinkedList<EquipSlot>();
		this.currentBySlot = new HashMap<Character,Candidate>();
		this.candidatesBySlotType = new HashMap<SlotType,List<Candidate>>();
		// Every slot type list starts with NOTHING, so an empty choice is always offered and
		// getCandidatesBySlotType never sees a null list.
		for (SlotType slotType : SlotType.values()) {
			List<Candidate> list = new LinkedList<Candidate>();
			list.add(NOTHING);
			this.candidatesBySlotType.put(slotType, list);
		}
		this.playerFlags = new HashSet<String>();

		boolean matchingEquipment = false, matchingGrid = false;
		String curItemName = null, curSlot = null;
		StringBuilder curItemDescr = new StringBuilder();
		// Everything after the museum or mathom-house inventory header is ignored.
		Pattern patMathomStart = Pattern.compile("^.*The (?:Mathom-house|Museum) Inventory.*$");
		// A line of slot letters ending in '@' lists the available slots and opens the flag grid;
		// 'z' is not recorded as a slot.
		Pattern patAvailEquipSlots = Pattern.compile("^([a-z{|]+)@$");
		Pattern patGridRow = Pattern.compile("^(\\S.*\\S)\\s*: ([1-9.+*]+)$");
		Pattern patItemStart = Pattern.compile("^([a-z{|])\\) (.*)$");
		// Removes the space before a comma or period, turning "word , next" into "word, next".
		Pattern patSpaceFix = Pattern.compile("(\\w) ([,.]) ");
		try (BufferedReader in = new BufferedReader(new FileReader(charSheet))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				Matcher matcher;
				if (patMathomStart.matcher(line).matches())
					break;
				if (line.startsWith("//")) {
				} else if (line.contains("Character Equipment")) {
					matchingEquipment = true;
				} else if (line.contains("Character Inventory")) {
					matchingEquipment = false;
				} else if (!matchingGrid && (matcher = patAvailEquipSlots.matcher(line)).matches()) {
					for (char slot : matcher.group(1).toCharArray())
						if (slot != 'z')
							availSlots.add(new EquipSlot(slot, TYPES_BY_SLOT.get(slot)));
					matchingGrid = true;
				} else if (matchingGrid && line.length() == 0) {
					matchingGrid = false;
				} else {
					// A grid row adds its mapped flag unless the row ends with '.'.
					if (matchingGrid && (matcher = patGridRow.matcher(line)).matches()) {
						String txt = matcher.group(1);
						if (GRID_FLAGS_BY_TEXT.containsKey(txt) && !line.endsWith("."))
							playerFlags.add(GRID_FLAGS_BY_TEXT.get(txt));
					}
					if ((matcher = patItemStart.matcher(line)).matches()) {
						// A new item line flushes the item still being collected.
						if (curItemName != null) processItem(curItemName, curItemDescr.toString(), curSlot);
						curItemName = matcher.group(2);
						curItemDescr.setLength(0);
						// Only items in the equipment section keep their slot letter, so inventory
						// items become candidates without being marked as worn.
						curSlot = matchingEquipment ? matcher.group(1) : null;
					} else if (curItemName != null) {
						// A blank line ends the current description.
						if (line.length() == 0) {
							processItem(curItemName, curItemDescr.toString(), curSlot);
							curItemName = null;
							curItemDescr.setLength(0);
							curSlot = null;
						} else
							curItemDescr.append(curItemDescr.length() == 0 ? "" : " ").append(patSpaceFix.matcher(line).replaceAll("$1$2 "));
					}
				}
			}
		} catch (IOException e) { throw new RuntimeException("Error reading character sheet", e); }
		// Flushes an item left open at end of file or when reading stopped at the museum header.
		if (curItemName != null) processItem(curItemName, curItemDescr.toString(), curSlot);
	}
	public List<EquipSlot> getAvailSlots() { return Collections.unmodifiableList(availSlots); }
	public List<Candidate> getCandidatesBySlotType(SlotType slotType) {
		return Collections.unmodifiableList(candidatesBySlotType.get(slotType));
	}
	public Candidate getCurrentEquipment(char slotKey) { return currentBySlot.get(slotKey); }
	public void setCurrentEquipment(char slotKey, Candidate item) { currentBySlot.put(slotKey, item); }

	public boolean hasPlayerFlag(String flag) { return playerFlags.contains(flag); }

	/**
	 * An item that fails to identify is dropped completely, so its slot keeps no current equipment
	 * and getCurrentEquipment returns null for it.
	 */
	private final void processItem(String name, String descr, String slotKey) {
		Character slot = slotKey == null ? null : slotKey.charAt(0);
		if (name.equals(NOTHING.toString())) {
			if (slot != null)
				currentBySlot.put(slot, NOTHING);
			return;
		}

		Candidate item = new Candidate(name, descr);
		if (item.isValid()) {
			candidatesBySlotType.get(item.getSlotType()).add(item);
			if (slot != null)
				currentBySlot.put(slot, item);
		}
	}
}
