package calreto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Handle player details, including stats, class, skills, racial and
 * class flags, etc.  Only a single character is handled at a time. */
public final class Player implements Info.LoadListener {

    //======================================================================
    // PARSING DATA
    //======================================================================

    /**
     * List of all player races, subraces, class groups and classes.
     * Populated in load order.
     * @see #RACES
     * @see #SUBRACES
     * @see #CLASSES
     */
    public static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * List of player races (part of character species).
     * Populated in load order.
     * @see #ENTRIES
     * @see #race
     */
    private static final List<Race> RACES = new ArrayList<>();
    /**
     * List of player subraces (part of character species).  Includes the
     * "classical" empty subrace name.
     * Populated in load order.
     * @see #ENTRIES
     * @see #subrace
     */
    private static final List<Subrace> SUBRACES = new ArrayList<>();
    /**
     * List of player classes (part of character species).
     * Populated in load order.
     * @see #ENTRIES
     * @see #class_
     */
    private static final List<Class> CLASSES = new ArrayList<>();
    /**
     * List of player class groupings; each class belongs to the class
     * grouping loaded before it.
     * Populated in load order.
     * @see #ENTRIES
     */
    private static final List<ClassGroup> CLASSGROUPS = new ArrayList<>();

    /**
     * List of all player skills, in depth-first order of the skill tree.
     */
    private static final List<Skill> SKILLS = new ArrayList<>();

    /**
     * List of all player abilities.
     * Populated in load order.
     */
    private static final List<Ability> ABILITIES = new ArrayList<>();

    /**
     * List of global skill modifiers, applied to every character.
     * Cleared on each load().
     * @see #load(BufferedReader)
     * @see #setPlayer(Race, Subrace, Class, boolean, boolean, int)
     */
    private static final List<SkillMod> SKILLMODS = new ArrayList<>();

    // Root of the skill tree.
    private static final Skill skillRoot = new Skill("Main");


    //======================================================================
    // SINGLETON METHODS
    //======================================================================

    private static Player instance = null;

    /**
     * Retrieve singleton instance.
     * @return Player instance
     */
    public static Player getInstance() {
        if (instance == null) instance = new Player();
        return instance;
    }


    //======================================================================
    // SUPPORT CLASSES
    //======================================================================

    /**
     * Character sheet parsing exception, thrown when key character data
     * cannot be found on the sheet.
     */
    public static class CharSheetParseException extends RuntimeException {
        private static final long serialVersionUID = 42L;
        public CharSheetParseException(String msg) { super(msg); }
    }

    /** Player skill, with its place in the skill tree and its ripple and
     * exclusion relationships to other skills. */
    public static final class Skill implements Comparable<Skill> {
        // Map of skills by name.  This helps by not using recursion to scan
        // the tree when the code has only the skill name handy.
        private static final Map<String,Skill> byName
             = new HashMap<String,Skill>();

        // Fields.
        private String name;
        private int depth;
        private boolean questGain;
        // Heirarchy of skills.
        private List<Skill> subskills;
        // Ripple/exclude relationships.
        private Map<Skill, Integer> ripple;
        private Set<Skill> exclude;

        /* Construct a new skill with empty relationships; adds the current
         * object to the byName map for fast access by name. */
        Skill(String name) {
            this.name = name;
            this.depth = 0;
            this.questGain = false;
            this.subskills = new ArrayList<Skill>();
            this.ripple = new HashMap<Skill, Integer>();
            this.exclude = new HashSet<Skill>();
            // Registering by name replaces any earlier skill with that name.
            byName.put(name, this);
        }

        /** Retrieve the skill name.
         * @return Skill name */
        public String getName() { return name; }

        /** Retrieve skill depth in the skill tree.
         * @return Skill depth */
        public int getDepth() { return depth; }

        /** True if the player can gain this skill from a random quest
         * reward.
         * @return Quest gain status */
        public boolean canGainFromRandomQuest() { return questGain; }

        /** Retrieve list of immediate subskills for this skill node.
         * @return Subskill list */
        public List<Skill> getSubskills() { return subskills; }

        /** Retrieve element by index value.
         * @param idx - Index value  
         * @return Skill instance */
        private static Skill get(int idx) { return SKILLS.get(idx); }

        /** Retrieve element by name value.
         * @param name - Skill name
         * @return Skill instance */
        private static Skill get(String name) { return byName.get(name); }

        /** Set depth value of this skill and all subskills.
         * @param depth - Depth value
         */
        private void setDepth(int depth) {
            this.depth = depth;
            for (Skill subskill : subskills) {
                // The recursion keeps every descendant one level deeper than its parent.
                subskill.setDepth(depth + 1);
            }
        }

        /** Set 'can get from random quest' flag value.
         */
        private void setFFQuest() {
            this.questGain = true;
        }

        /** Add a subskill to this skill list.
         * @param child - Subskill to add */
        private void addSubskill(Skill child) {
            subskills.add(child);
            child.setDepth(depth + 1);
        }

        /** Add/overwrite a skill ripple amount (as a percentage).
         * @param dest Skill to ripple to
         * @param pct  Ripple amount (percentage) */
        private void addRipple(Skill dest, int pct) {
            ripple.put(dest, pct);
        }

        /** Retrieve skill ripple amount (percentage) to destination
         * skill.
         * @param dest - Destination skill
         * @return Ripple value */
        private int getRipple(Skill dest) {
            // No ripple entry means 0%, which updateSkills skips.
            if (ripple.containsKey(dest)) {
                return ripple.get(dest);
            } else {
                return 0;
            }
        }

        /** Add a skill to the exclusion list.
         * @param dest - Skill to exclude */
        private void addExclude(Skill dest) {
            this.exclude.add(dest);
        }

        /** Clear this data. */  
        private void clear() {
            this.subskills.clear();
            this.ripple.clear();
            this.exclude.clear();
        }

        /** Recursive method -- Depth-first list of skill and subskills.
         * @return List of skills */  
        private List<Skill> depthFirst() {
            List<Skill> list = new ArrayList<Skill>();
            // The root is left out by name, so any skill named "Main" is never listed.
            if (!name.equals("Main")) list.add(this);
            for (Skill subskill : subskills) {
                list.addAll(subskill.depthFirst());
            }
            return list;
        }

        @Override
        public int compareTo(Skill skill) {
            // Ordering follows position in the depth-first SKILLS list. A skill not in the list
            // has index -1 and sorts first.
            return SKILLS.indexOf(this) - SKILLS.indexOf(skill);
        }

        @Override
        public String toString() { return name; }


        //======================================================================
        // READ INFO FILE DATA
        //======================================================================

        /** Read the skill and subskill information.
         * @param in - Data stream
         * @throws IOException Error on data stream I/O */
        public static void load(BufferedReader in) throws IOException {

            // Pattern matchers.
            Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
            Pattern patRipple = Pattern.compile("^f:(.+):(.+)%(\\d+)$");
            Pattern patExclude = Pattern.compile("^E:(.+):(.+)$");
            Pattern patTree = Pattern.compile("^T:(.+):(.+)$");
            Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");

            // Line handling.
            String line;
            Matcher M;

            // Skill currently being read.
            Skill curEntry = null;

            // Start fresh.
            skillRoot.clear();

            // Read whole file.
            while ((line = in.readLine()) != null) {
                line = line.trim();

                // Skill name.  Create a new entry.
                if ((M = patNew.matcher(line)).matches()) {
                    // Creating a skill replaces any earlier skill of the same name in byName, so
                    // later ripple, exclusion and tree lines refer to the newest one.
                    curEntry = new Skill(M.group(1));

                // Ripple percentage.
                } else if ((M = patRipple.matcher(line)).matches()) {
                    Skill src = Skill.get(M.group(1));
                    Skill dest = Skill.get (M.group(2));
                    src.addRipple(dest, Integer.parseInt(M.group(3)));

                // Exclusion modifiers.
                } else if ((M = patExclude.matcher(line)).matches()) {
                    // Two-way relationship.
                    Skill skill1 = Skill.get(M.group(1));
                    Skill skill2 = Skill.get(M.group(2));
                    // An exclusion is stored on both skills.
                    skill1.addExclude(skill2);
                    skill2.addExclude(skill1);

                // Skill tree.
                } else if ((M = patTree.matcher(line)).matches()) {
                    Skill parent = Skill.get(M.group(1));
                    Skill child = Skill.get(M.group(2));
                    // addSubskill resets the depth of the child's whole subtree, so tree lines may
                    // appear in any order and depths still come out right.
                    parent.addSubskill(child);

                // Flags.
                } else if ((M = patFlags.matcher(line)).matches()) {
                    if (M.group(1).indexOf("RANDOM_GAIN") >= 0) {
                        // Only RANDOM_GAIN is looked at, matched as a substring of the flag text.
                        // A flag line before any N: line would use a null entry.
                        curEntry.setFFQuest();
                    }
                }
            }
            in.close();

            // Add skills to full skills list in depth-first order.
            SKILLS.clear();
            // SKILLS must be rebuilt after the tree is complete, because compareTo and the
            // comparators depend on its order.
            SKILLS.addAll(skillRoot.depthFirst());
        }
    }

    /** Skill modifier -- a start value and a per-point multiplier, each
     * with its own method (+, -, =, %). */
    private static final class SkillMod implements Comparable<SkillMod> {

        /** Comparator that sorts in depth-first order of the skill tree. */
        public static final class DepthFirst implements Comparator<SkillMod> {
            @Override
            public int compare(SkillMod m1, SkillMod m2) {
                // Same order as Skill.compareTo: depth-first position in SKILLS.
                return SKILLS.indexOf(m1.skill)
                     - SKILLS.indexOf(m2.skill);
            }
        }

        // Formatter.
        private static final NumberFormat fmt = NumberFormat.getInstance();
        static {
            // Three fraction digits match the thousandths the values are stored in.
            fmt.setMinimumFractionDigits(3);
        }

        // Real fields.
        private Skill skill;
        private int startAmt, modAmt;
        private char startMethod, modMethod;

        // Parser for "1.234" / "-0.400" style data, or "+1234", "=12016"
        // or "%75" style data.
        public SkillMod(Skill skill, String start, String mod) {
            this.skill = skill;
            // Three-decimal numbers in "123.456" format
            if (start.indexOf('.') >= 0) {
                // Sheet values are absolute, so both halves are applied with '=' and replace
                // whatever the map held.
                modMethod = startMethod = '=';
                int i = start.indexOf('.');
                // Three-decimal form, with values kept in thousandths: "1.234" gives 1 * 1000 +
                // 234 = 1234. The fraction must have exactly three digits, because "1.5" would
                // give 1005. The sign is taken off first, since "-0.400" has an integer part of
                // "-0", which parses to 0 and would lose the minus.
                startAmt = Math.abs(Integer.parseInt(start.substring(0, i))) * 1000
                                + Integer.parseInt(start.substring(i + 1));
                // Reapply the sign that abs() removed, so "-0.400" gives -400 and "-2.500" gives
                // -2500.
                if (start.startsWith("-")) startAmt = -startAmt;
                i = mod.indexOf('.');
                // No sign handling here; the sheet pattern only supplies unsigned multipliers, so
                // "1.200" gives 1200.
                modAmt = Integer.parseInt(mod.substring(0, i)) * 1000
                              + Integer.parseInt(mod.substring(i + 1));
            // Integers prefixed by + - = %
            } else {
                // Info-file form: the first character is the method (+, -, = or %) and the rest is
                // the amount in thousandths, so "+1500" adds 1.500 and "%75" scales by 75 percent.
                startMethod = start.charAt(0);
                startAmt = Integer.parseInt(start.substring(1));
                modMethod = mod.charAt(0);
                modAmt = Integer.parseInt(mod.substring(1));
            }
        }

        // Copy-constructor for methods like combine().
        private SkillMod(SkillMod mod) {
            skill = mod.skill;
            startAmt = mod.startAmt;
            startMethod = mod.startMethod;
            modAmt = mod.modAmt;
            modMethod = mod.modMethod;
        }

        public Skill getSkill() { return skill; }

        // Apply a +, -, = or % modifier to the value stored for this
        // skill in the map (zero if absent).  Values are in thousandths.
        private void apply(int amt, char method, Map<Skill, Integer> data) {
            int val = 0;
            if (data.containsKey(skill)) val = data.get(skill);
            switch (method) {
                case '=': val = amt; break;
                case '+': val += amt; break;
                case '-': val -= amt; break;
                // Percentage scaling uses integer division, which truncates: 1500 with %75 gives
                // 1500 * 75 / 100 = 1125.
                case '%': val = val * amt / 100; break;
            }
            data.put(skill, val);
        }

        // Apply the start value to the base map and the multiplier
        // value to the multiplier map.
        public void apply(Map<Skill, Integer> skillBase,
                          Map<Skill, Integer> skillMult) {
            apply(startAmt, startMethod, skillBase);
            apply(modAmt, modMethod, skillMult);
        }

        // Combine the two mods into a new instance, starting from the
        // parent's values and applying the child's.  Neither parent nor
        // child is modified.
        public static SkillMod combine(SkillMod modp, SkillMod mod) {
            if (modp == null) {
                // With no parent the child's own instance is returned, not a copy, so the caller
                // shares it with the child's list.
                return mod;
            }
            SkillMod ret = new SkillMod(modp);

            // An assignment on either side wins (the child's if both);
            // otherwise a percentage wins (the child's if both), and
            // +/- values are summed.
            if (modp.startMethod == '=' || mod.startMethod == '=') {
                // An assignment on either side wins: parent =5000 with child +200 gives =5000, and
                // parent =5000 with child =3000 gives =3000.
                ret.startMethod = '=';
                ret.startAmt = (mod.startMethod == '=' ? mod.startAmt : modp.startAmt);
            } else if (modp.startMethod == '%' || mod.startMethod == '%') {
                ret.startMethod = '%';
                ret.startAmt = (mod.startMethod == '%' ? mod.startAmt : modp.startAmt);
            } else {
                // Signed sum: parent +1000 with child -300 gives 700, stored as '+' 700. Parent
                // -500 with child +200 gives '-' 300. The method always ends up as '+' or '-' with
                // a non-negative amount.
                int amt = modp.startAmt * (modp.startMethod == '-' ? -1 : 1)
                        + mod.startAmt * (mod.startMethod == '-' ? -1 : 1);
                ret.startMethod = (amt < 0 ? '-' : '+');
                ret.startAmt = Math.abs(amt);
            }
            // Same precedence rules as the start value, applied independently, so the two halves
            // may end up with different methods.
            if (modp.modMethod == '=' || mod.modMethod == '=') {
                ret.modMethod = '=';
                ret.modAmt = (mod.modMethod == '=' ? mod.modAmt : modp.modAmt);
            } else if (modp.modMethod == '%' || mod.modMethod == '%') {
                ret.modMethod = '%';
                ret.modAmt = (mod.modMethod == '%' ? mod.modAmt : modp.modAmt);
            } else {
                int amt = modp.modAmt * (modp.modMethod == '-' ? -1 : 1)
                        + mod.modAmt * (mod.modMethod == '-' ? -1 : 1);
                ret.modMethod = (amt < 0 ? '-' : '+');
                ret.modAmt = Math.abs(amt);
            }
            return ret;
        }

        // Comparable method.
        @Override
        public int compareTo(SkillMod mod) {
            return skill.compareTo(mod.getSkill());
        }

        // Built-in print method.
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            // Two spaces of indent per tree depth, then the name padded to 25 columns.
            for (int i = skill.getDepth() * 2; i > 0; i--) {
                buf.append(' ');
            }
            buf.append(skill.getName());
            while (buf.length() < 25) buf.append(' ');
            buf.append(startMethod).append(fmt.format(startAmt / 1000.0)).append(" [");
            if (modMethod == '%') {
                // Percentage multipliers are printed raw, for example " x75%"; other multipliers
                // are printed as decimals, for example 1500 as 1.500.
                buf.append(" x").append(modAmt).append('%');
            } else {
                buf.append(fmt.format(modAmt / 1000.0));
            }
            return buf.append(']').toString();
        }
    }


    /**
     * Player ability, defining the cost and prerequisites.
     */
    public static final class Ability {
        // Help us find abilities when all we have is the name.
        private static final Map<String,Ability> byName
             = new HashMap<String,Ability>();

        // Fields.
        private String name;
        private int cost;
        private List<SkillPrereq> needSkill;
        private List<Ability> needAbil;

        // Skill prerequisite data.
        private static final class SkillPrereq {
            public String skill;
            public int level;
            SkillPrereq(String skill, int level) {
                this.skill = skill;
                this.level = level;
            }
        }

        /** Constructor -- invoked after seeing an 'N' line, and may be
         * filled in as needed.  Also registers itself under the provided
         * name. */
        Ability(String name) {
            this.name = name;
            this.cost = 0;
            this.needSkill = new ArrayList<SkillPrereq>();
            this.needAbil = new ArrayList<Ability>();
            ABILITIES.add(this);
            byName.put(this.name, this);
        }

        /** Retrieve the name of this ability.
         * @return Ability name */
        public String getName() { return name; }

        /** Retrieve the cost of this ability.
         * @return Ability cost */
        public int getCost() { return cost; }

        /** Set the cost of this ability.
         * @param cost - Ability cost */
        private void setCost(int cost) { this.cost = cost; }

        /** Retrieve ability count.
         * @return Count */  
        public static int size() { return ABILITIES.size(); }

        /** Retrieve element by index value.
         * @param idx - Index value  
         * @return Ability instance */
        public static Ability get(int idx)
          { return ABILITIES.get(idx); }

        /** Retrieve element by name value.
         * @param name - Ability name
         * @return Ability instance */
        public static Ability get(String name)
          { return byName.get(name); }

        /** Add a skill-level prerequisite.
         * Only the bare name is retained, and when the ability is to
         * be compared the player calls upon the skill name and makes
         * sure appropriate skills have been allocated to get to the
         * minimum level necessary. */
        private void addPrereq(String skill, int level) {
            // Skill prerequisites keep only the name and are resolved when they are checked.
            this.needSkill.add(new SkillPrereq(skill, level));
        }

        /** Add an ability prerequisite.
         * @param abil Ability prerequisite string */
        private void addPrereq(String abil) {
            // Ability prerequisites are resolved by name at load time, so the named ability must
            // appear earlier in the file.
            this.needAbil.add(Ability.get(abil));
        }

        /** Missing prerequisites for the player.
         * @param player - Player instance
         * @return Comma-separated missing prerequisites, or null if none */
        String prereqNeeded(Player player) {
            StringBuilder buf = new StringBuilder();
            for (SkillPrereq prereq : this.needSkill) {
                Skill skill = Skill.get(prereq.skill);
                // Skill levels are in thousandths, so a level-10 prerequisite needs 10000. An
                // unknown skill name looks up as null, which reads as level 0.
                if (player.getSkillLevel(skill) < prereq.level * 1000) {
                    buf.append(", ").append(prereq.skill).append(" skill level ").append(prereq.level);
                }
            }

            for (Ability abil : this.needAbil) {
                if (!player.hasAbil(abil)) {
                    buf.append(", ").append(abil.name).append(" ability");
                }
            }
            if (buf.length() == 0) {
                return null;
            } else {
                // Drop the leading ", " from the first entry.
                buf.delete(0, 2);
                return buf.toString();
            }
        }

        /** Determine if the player meets the skill and ability
         * prerequisites for this ability.
         * @param player - Player instance
         * @return Player status */
        boolean hasPrereqs(Player player) {
            return prereqNeeded(player) == null;
        }


        //======================================================================
        // READ INFO FILE DATA
        //======================================================================

        /** Read the ability information.
         * @param in - Data stream
         * @throws IOException Error on data stream I/O */
        public static void load(BufferedReader in) throws IOException {
            // Pattern matchers.
            Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
            Pattern patCost = Pattern.compile("^I:(\\d+)$");
            Pattern patSkillPrereq = Pattern.compile("^k:(\\d+):(\\S+)$");
            Pattern patAbilPrereq = Pattern.compile("^a:(.+)$");

            // Line handling.
            String line;
            Matcher M;

            // Ability currently being read.
            Ability curAbility = null;

            Player.ABILITIES.clear();

            // Read whole file.
            while ((line = in.readLine()) != null) {
                line = line.trim();

                // Ability name.  Create a new entry.
                if ((M = patNew.matcher(line)).matches()) {
                    curAbility = new Ability(M.group(1));

                // Ability cost.
                } else if ((M = patCost.matcher(line)).matches()) {
                    curAbility.setCost(Integer.parseInt(M.group(1)));

                // Skill prerequisite.
                } else if ((M = patSkillPrereq.matcher(line)).matches()) {
                    curAbility.addPrereq(M.group(2), Integer.parseInt(M.group(1)));

                // Ability prerequisite.
                } else if ((M = patAbilPrereq.matcher(line)).matches()) {
                    curAbility.addPrereq(M.group(1));
                }
            }
            in.close();
        }
    }

    // Starting inventory item data.
    private static class StartingInventory {
        private final int tval;
        private final int sval;
        private final String num;
        public StartingInventory(int tval, int sval, String num) {
            this.tval = tval;
            this.sval = sval;
            this.num = num;
        }

        // Built-in print method.
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            Item item = Item.get(tval, sval);
            // "1d1" means a single item, which is named in the singular with no count.
            boolean singular = num.equals("1d1");
            if (item == null) {
                // An item that cannot be found is shown by its tval:sval pair.
                buf.append("???(").append(tval).append(':').append(sval).append(')');
            } else {
                buf.append(item.objectName(singular, false, !singular));
            }
            // Other quantities are prefixed with their dice string, for example "2d3 ".
            if (!singular) {
                buf.insert(0, " ");
                buf.insert(0, num);
            }
            return buf.toString();
        }
    }


    /** Player details representation -- might be a race, subrace, class
     * group or class. */
    public static class Entry implements SpoilerEntry {
        protected static final int DSC_SUBCLASS_OF    = 0;
        protected static final int DSC_INFRA          = 1;
        protected static final int DSC_LUCK_MANA      = 2;
        protected static final int DSC_START_INVEN    = 3;
        protected static final int DSC_ALLOW_CLASSGRP = 4;
        protected static final int DSC_FORBID_CLASSGRP = 5;
        protected static final int DSC_GODS           = 6;
        protected static final int DSC_ALLOW_RACES    = 7;
        protected static final int DSC_STATS          = 8;

        /** Flag group used to describe player flags. */
        private static final Util.FlagGroup PLAYER_FLAGS
             = new Util.FlagGroup("player");

        /** Stat abbreviations, in the order used to store stat modifiers. */
        protected static final String[] STAT_NAMES =
            {"STR", "INT", "WIS", "DEX", "CON", "CHR"};

        // Important variables used in general spoilers
        private String name = null;
        private String description = null;
        private int hit_dice = 0;
        private int xp_mult = 0;

        // Player-specific modifiers.
        protected int infra = 0;
        protected final List<SkillMod> skillMods = new ArrayList<SkillMod>();
        private boolean skillModsSorted = false;
        private final Map<Ability,Integer> levelsByAbil = new HashMap<Ability,Integer>();  // Level when each ability is gained.
        protected int[] statMods = {0, 0, 0, 0, 0, 0}; // STR INT WIS DEX CON CHR
        private int[] bodyParts = null;

        // Flags hashes to support easy flag matching.
        private final Set<String> matchFlags = new HashSet<String>();
        private final List<String> playerFlags = new ArrayList<String>();

        // Flags beyond the obvious possessor stuff.
        protected List<String> allowedClassgrp = null; // Race or Subrace types.
        private String power = null; // Name of the race or class power.

        // Level gain data: descriptions of flags and abilities gained,
        // keyed by level.
        final SortedMap<Integer,List<String>> gain
             = new TreeMap<Integer,List<String>>();
        private List<String> gainFlags = null; // Refers to objects in gain.
        private int gainPval = 0;

        // Starting inventory.
        protected final List<StartingInventory> startInven
             = new ArrayList<StartingInventory>();

        /**
         * Constructor - New player trait
         *
         * @param name - Trait name
         */
        protected Entry(String name) {
            this.name = name;
            Player.ENTRIES.add(this);
        }

        /** Retrieve the name of this trait.
         * @return Trait name */
        public String getName() { return name; }

        /** Add a line of description to this trait.
         * @param line Trait description line */
        private void addDescr(String line) {
            description = (description == null) ?
                               line : description + " " + line;
        }

        /** Add a skill modifier to this entry.
         * @param mod Skill modifier */
        private void addSkillMod(SkillMod mod) {
            skillMods.add(mod);
        }

        // Apply this entry's skill modifiers.
        void applySkillMods(Map<Skill,Integer> skillBase,
                            Map<Skill,Integer> skillMult){
            for (SkillMod mod : skillMods) {
                mod.apply(skillBase, skillMult);
            }
        }

        // Anything which needs post-derivation of modifiers (see Race).
        protected void setMods(int[] mods) { }

        // Pass through.
        private void setStatMods(String line) {
            // Only the first six numbers are stats. The full array still goes to setMods, where
            // Race, Subrace and ClassGroup read luck or mana from index 6 onward.
            int[] nums = Util.intArray(line);
            for (int i = 0; i < nums.length; i++) {
                if (i < statMods.length) statMods[i] = nums[i];
            }
            setMods(nums);
        }

        // Set base numbers.
        private void setBase(int hit_dice, int xp_mult) {
            this.hit_dice = hit_dice;
            this.xp_mult = xp_mult;

            // Race xp values are stored with a base of 100.
            if (this instanceof Race) {
                // Race xp is stored relative to 100: 120 is shown as +20% xp, the same scale
                // classes use.
                this.xp_mult -= 100;
            }
        }

        // Set infravision.
        private void setInfra(int infra) {
            this.infra = infra;
        }

        private void setBodyParts(String line) {
            bodyParts = Util.intArray(line);
            boolean any = false;
            for (int i = 0; !any && i < bodyParts.length; i++) {
                any = any || (bodyParts[i] != 0);
            }
            // An all-zero line is stored as null, so no wear/wield line is printed.
            if (!any) {
                bodyParts = null;
            }
        }

        private void addAllowedClassgrp(String line) {
            if (allowedClassgrp == null) {
                allowedClassgrp = new ArrayList<String>(Arrays.asList(Util.flagArray(line)));
            } else {
                allowedClassgrp.addAll(Arrays.asList(Util.flagArray(line)));
            }
        }

        // Note power.
        private void addPower(String power) {
            this.power = power;
        }

        // Flags, level gain information.
        private void addGainLevel(int level, int pval) {
            // Find or create the list for this gain level.
            Integer lvlKey = Integer.valueOf(level);
            // Repeated *:R: lines for the same level reuse one list, so its gains accumulate.
            gainFlags = gain.get(lvlKey);
            if (gainFlags == null) {
                gainFlags = new ArrayList<String>();
                gain.put(lvlKey, gainFlags);
            }

            // Set the pval to be used when we specify the next set of
            // gained flags.
            this.gainPval = pval;
        }

        private void addGainFlags(String line) {
            if (gainFlags == null) {
                // Gain flags need a level from addGainLevel; without one there is no list to add
                // to.
                throw new RuntimeException("*:F: before *:R: in entry '" + name + "'");
            } else {
                // Flags show up in the match hash, and their
                // descriptions are added to the current gain level.
                String[] flags = Util.flagArray(line);
                for (String flag : flags) {
                    matchFlags.add(flag);
                    // The pval from the latest *:R: line is used for every flag until the next
                    // *:R: line.
                    gainFlags.add(Item.describeFlag(flag, gainPval));
                }
            }
        }

        // Flags, traditional (non-"F:").  Multiple lines are supported.
        private void addFlags(String line) {
            List<String> flags = Arrays.asList(Util.flagArray(line));
            matchFlags.addAll(flags);
            playerFlags.addAll(flags);
        }

        // Starting items.
        private void addStartInven(int tval, int sval, String amt) {
            startInven.add(new StartingInventory(tval, sval, amt));
        }

        // Record an ability gained at the given level; it is listed with
        // the other level gains.
        private void gainAbilityAtLevel(Ability abil, int level) {
            // Find or create the list for this gain level.
            Integer lev = Integer.valueOf(level);
            List<String> gains = gain.get(lev);
            if (gains == null) {
                gains = new ArrayList<String>();
                gain.put(lev, gains);
            }
            gains.add(abil.getName());
            levelsByAbil.put(abil, lev);
        }

        /** Retrieve the level at which the provided ability is gained; if
         * none then return a relatively high dummy number.
         * @param abil - Ability query
         * @return Level gain */
        int getLevelOfGainAbil(Ability abil) {
            // 9999 works as "never"; callers take the minimum across entries.
            return levelsByAbil.containsKey(abil) ?
                        levelsByAbil.get(abil) : 9999;
        }

        // Methods that implement SpoilerEntry.
        @Override
        public String entryName() { return name; }


        /** Format stats as a list.
         * @param stats - Stats
         * @return Stats string */
        protected String describeStats(int[] stats) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < stats.length; i++) {
                buf.append(i == 0 ? "\n" : ", ")
                   .append(Util.plus(stats[i])).append(' ')
                   .append(STAT_NAMES[i]);
            }
            return buf.toString();
        }

        /** List of skill modifiers, sorted in skill order.
         * @return List of skill modifiers
         */
        protected List<SkillMod> getSkillMods() {
            // Sorted once per entry; the sort needs SKILLS to be loaded, because SkillMod order
            // comes from skill positions.
            if (!skillModsSorted) {
                Collections.sort(skillMods);
                skillModsSorted = true;
            }
            return skillMods;
        }

        /** Format skill and subskill modifiers as a list.
         * @return Skill modifiers string */
        protected String describeSkillMods() {
            StringBuilder buf = new StringBuilder();
            for (SkillMod mod : getSkillMods()) {
                buf.append("\n").append(mod.toString());
            }
            return buf.toString();
        }

        /** Format as a string for a specific data piece.
         * @param piece - Data piece
         * @return String for the data piece */
        protected String entryTextPieces(int piece) {
            switch (piece) {
                case DSC_START_INVEN: return Util.commaList("Starts with", startInven, null, true);
                case DSC_STATS: return describeStats(statMods);
                default: return "";
            }
        }

        /** Generate descriptive string. */
        @Override
        public String entryText(SpoilerEntry.Modifiers mods) {
            // StringBuilder for entry.
            StringBuilder buf = new StringBuilder(entryName());

            // Sorted skill mods.
            if (!skillModsSorted) {
                Collections.sort(skillMods);
                skillModsSorted = true;
            }

            // Build description piece by piece.
            buf.append(entryTextPieces(DSC_SUBCLASS_OF)); // Classes only

            // Hit dice.
            if (this instanceof Race) {
                // Races give the base die; other entries give a signed change to it.
                buf.append("\nBase hit die 1d").append(hit_dice);
            } else {
                buf.append("\n").append(Util.plus(hit_dice)).append(" hit die");
            }
            buf.append(", ").append(Util.plus(xp_mult)).append("% xp");

            // Infravision and stats.
            buf.append(entryTextPieces(DSC_INFRA));
            buf.append(entryTextPieces(DSC_STATS));

            // Luck and mana modifiers.
            buf.append(entryTextPieces(DSC_LUCK_MANA));

            // Player flags.
            buf.append(Util.commaList("", playerFlags, PLAYER_FLAGS, true));

            // Skill modifiers.
            String skillModsText = describeSkillMods();
            if (!skillModsText.isEmpty()) {
                buf.append("\nSkill modifiers:").append(skillModsText);
            }

            // Level gains: flags and abilities gained at a certain level.
            for (Map.Entry<Integer,List<String>> entry : gain.entrySet()) {
                int lvl = entry.getKey().intValue();
                List<String> flags = entry.getValue();
                String line = Util.commaList("Gains", flags, null, false);
                if (line.length() > 0) {
                    buf.append("\n").append(line).append(" at level ").append(lvl);
                }
            }

            // Start with.
            buf.append(entryTextPieces(DSC_START_INVEN));

            // Special powers.
            buf.append(entryTextPieces(DSC_ALLOW_CLASSGRP));
            buf.append(entryTextPieces(DSC_FORBID_CLASSGRP));
            buf.append(entryTextPieces(DSC_GODS));
            if (power != null) {
                buf.append("\n").append((this instanceof Race) ? "Race" : "Class")
                                .append(" power '").append(power).append("'");
            }
            buf.append(entryTextPieces(DSC_ALLOW_RACES));

            // Description (if requested).
            if (mods.showDescription() && description != null) {
                buf.append("\nDescription:  ").append(description);
            }

            // Character extra info.
            if (mods.showPossessorInfo() && (bodyParts != null)) {
                // Non-race entries list body parts as changes relative to the race.
                boolean delta = !(this instanceof Race);
                buf.append(Util.commaList("Can wear/wield", Util.bodyParts(bodyParts, delta), null, true));
            }

            // Done
            return buf.toString();
        }

        /** Match the given selector by name or flags.  Class groups and
         * entries whose name contains "Test" never match. */
        @Override
        public boolean matches(SpoilerEntry.Selector sel) {
            // Class groups and test entries are never offered as matches.
            if ((this instanceof ClassGroup) || (name.indexOf("Test") >= 0)) {
                return false; // Skip the classgroup type, only use "real" classes
            } else {
                return sel.matchesByName(name) || sel.matchesByFlags(matchFlags);
            }
        }
    }


    /** Race definition. */
    public static final class Race extends Entry {
        private static final Map<String,Race> byName = new HashMap<String,Race>();

        // Player-specific modifiers.
        private int luck = 0;

        Race(String name) {
            super(name);
            Player.RACES.add(this);
            byName.put(name, this);
        }

        /** Retrieve size.
         * @return size */
        public static int size() { return Player.RACES.size(); }

        /** Retrieve element by index value.
         * @param idx - Index value
         * @return Race instance */
        public static Race get(int idx) { return Player.RACES.get(idx); }

        /** Retrieve element by name value.
         * @param name - Race name
         * @return Race instance */
        public static Race get(String name) { return byName.get(name); }

        // Custom mod handler for Race.
        protected void setMods(int[] mods) {
            // The stat line pattern always yields at least seven numbers, so index 6 exists.
            luck = mods[6];
        }

        // Methods that implement SpoilerEntry.
        @Override
        protected String entryTextPieces(int piece) {
            switch (piece) {
                case DSC_INFRA :
                    // The appended "0" multiplies by ten in text: infra 3 prints "infravision 30
                    // feet".
                    if (infra == 0) return ", no infravision";
                    else            return ", infravision " + infra + "0 feet";
                case DSC_LUCK_MANA:
                    return ", " + Util.plus(luck) + " luck";
                case DSC_ALLOW_CLASSGRP:
                    return Util.commaList("Allowed class groups: ", allowedClassgrp, null, true);
                default:
                    return super.entryTextPieces(piece);
            }
        }
    }

    /** Subrace definition.  The subrace with an empty name is the
     * classical (no subrace) entry. */
    public static final class Subrace extends Entry {
        private static final Map<String,Subrace> byName = new HashMap<String,Subrace>();

        // Descriptor for before/after species.
        private boolean prefix = false;

        // Player-specific modifiers.
        private int luck = 0;
        private int mana = 0;
        private List<String> forbidClassgrp = null;
        private List<String> allowedRaces = null;

        Subrace(String name) {
            super(name);
            Player.SUBRACES.add(this);
            byName.put(name, this);
            // The classical subrace can also be looked up as "(Classical)".
            if (name.equals("")) byName.put("(Classical)", this);
        }

        /** Retrieve size.
         * @return size */
        public static int size() { return Player.SUBRACES.size(); }

        /** Check if subrace.
         * @param sub - Subrace name
         * @return subrace status */
        private static boolean isSubrace(String sub) { return byName.containsKey(sub); }

        /** Retrieve element by index value.
         * @param idx - Index value
         * @return Subrace instance */
        public static Subrace get(int idx) { return Player.SUBRACES.get(idx); }

        /** Retrieve element by name value.
         * @param name - Subrace name
         * @return Subrace instance */
        public static Subrace get(String name) { return byName.get(name); }

        /** Check if prefix.
         * @return prefix status */  
        private boolean isPrefix() { return prefix; }

        /** Set this flag to true to indicate the subrace descriptor preceeds the
         * species name (versus the default {@code "Sp Su"} order).
         * @param prefix - Prefix status */
        private void setPrefix(boolean prefix) { this.prefix = prefix; }

        // Custom mod handler for Subrace.
        protected void setMods(int[] mods) {
            luck = mods[6];
            // Mana is stored as an offset from 100: 110 gives +10% mana. Subrace stat lines need
            // at least eight numbers for this index.
            mana = mods[7] - 100;
        }

        // Mapping.
        private void addForbiddenClassgrp(String line) {
            if (forbidClassgrp == null) {
                forbidClassgrp = new ArrayList<String>(Arrays.asList(Util.flagArray(line)));
            } else {
                forbidClassgrp.addAll(Arrays.asList(Util.flagArray(line)));
            }
        }
        private void addAllowedRaces(String line) {
            if (allowedRaces == null) {
                allowedRaces = new ArrayList<String>();
            }
            allowedRaces.addAll(Arrays.asList(Util.flagArray(line)));
        }

        // Methods that implement SpoilerEntry.
        @Override
        protected String entryTextPieces(int piece) {
            switch (piece) {
                // Subraces print a signed change: infra -1 gives "infravision -10 feet".
                case DSC_INFRA: return ", infravision " + Util.plus(infra * 10) + " feet";
                case DSC_LUCK_MANA: return ", " + Util.plus(luck) + " luck, "
                                          + Util.plus(mana) + "% mana";
                case DSC_ALLOW_CLASSGRP: return Util.commaList("Additional allowed class groups: ", allowedClassgrp, null, true);
                case DSC_FORBID_CLASSGRP: return Util.commaList("Forbidden class groups: ", forbidClassgrp, null, true);
                case DSC_ALLOW_RACES: return Util.commaList("Allowed for races", allowedRaces, null, true);
                default: return super.entryTextPieces(piece);
            }
        }
    }

    /** Player class grouping.  Classes take their gods, level gains,
     * skill modifiers, stats, mana and starting inventory from the
     * grouping they belong to. */
    public static final class ClassGroup extends Entry {
        private int mana = 0;
        final List<String> gods = new ArrayList<String>();

        ClassGroup(String name) {
            super(name);
            Player.CLASSGROUPS.add(this);
        }

        // Custom mod handler for ClassGroup.
        @Override
        protected void setMods(int[] mods) {
            // The class-group mana value is used raw, with no offset, unlike the subrace value.
            mana = mods[6];
        }

        /** Retrieve mana modifier.
         * @return Mana */
        private int getMana() { return mana; }

        /** Retrieve starting inventory.
         * @return Inventory */
        private List<StartingInventory> getStartInven() { return startInven; }

        /** Retrieve stat modifiers.
         * @return Stat modifiers */
        private int[] getStatMods() { return statMods; }

        /** Add god.
         * @param god - God */
        private void addGod(String god) { gods.add(god); }
    }

    /** Class types. */
    public static final class Class extends Entry {
        private static final Map<String,Class> byName = new HashMap<String,Class>();

        /**
         * The field initializer runs after super() and before the constructor body, so the group
         * is set before gods and gains are copied below. A class therefore belongs to the most
         * recent class group in load order, and a class line before any group line makes get(-1)
         * throw.
         */
        private ClassGroup group = Player.CLASSGROUPS.get(Player.CLASSGROUPS.size() - 1);
        private List<String> gods;

        Class(String name) {
            super(name);
            Player.CLASSES.add(this);
            byName.put(name, this);

            // Class grouping data copying.  Important!
            this.gods = new ArrayList<String>(group.gods);
            // Each gain list is copied separately, so abilities the class adds at a level do not
            // appear in the group's lists or in those of sibling classes.
            deepCopy(group.gain, this.gain);
        }

        // Copy each list, so the class can extend its own lists without
        // changing the group's.
        private static void deepCopy(Map<Integer,List<String>> srcMap, Map<Integer,List<String>> destMap) {
            for (Map.Entry<Integer,List<String>> entry : srcMap.entrySet()) {
                destMap.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
        }

        /** Retrieve size.
         * @return size */
        public static int size() { return Player.CLASSES.size(); }

        /** Retrieve element by index value.
         * @param idx - Index value
         * @return Class instance */
        public static Class get(int idx) { return Player.CLASSES.get(idx); }

        /** Retrieve element by name value.
         * @param name - Class name
         * @return Class instance */
        public static Class get(String name) { return byName.get(name); }

        /** Retrieve class group.
         * @return Class group */
        private ClassGroup getGroup() { return group; }

        /** Retrieve gods.
         * @return Gods */
        private List<String> getGods() { return gods; }

        /** Add god.
         * @param god - God */
        private void addGod(String god) { gods.add(god); }

        // Combine the class grouping's skill modifiers with this class's.
        @Override
        protected List<SkillMod> getSkillMods() {
            // The TreeMap orders by Skill.compareTo, that is by position in SKILLS, so the result
            // comes out in skill-tree order. Skills missing from SKILLS all have index -1 and
            // share one key.
            SortedMap<Skill,SkillMod> mods = new TreeMap<Skill,SkillMod>();

            for (SkillMod mod : group.getSkillMods()) {
                mods.put(mod.getSkill(), mod);
            }

            for (SkillMod mod : super.getSkillMods()) {
                SkillMod parentMod = mods.get(mod.getSkill());
                // Group modifiers go in first; a class modifier for the same skill is merged on
                // top with the class taking precedence, and one for a new skill is added as is.
                mods.put(mod.getSkill(), SkillMod.combine(parentMod, mod));
            }

            return new ArrayList<SkillMod>(mods.values());
        }

        // Methods that implement SpoilerEntry.
        @Override
        protected String entryTextPieces(int piece) {
            switch (piece) {
                case DSC_SUBCLASS_OF    : return " (subclass of " + group.getName() + ")";
                // A class shows its group's mana and stat modifiers, not values of its own.
                case DSC_LUCK_MANA      : return ", " + Util.plus(group.getMana()) + "% mana";
                case DSC_STATS          : return describeStats(group.getStatMods());  // Pass group stats
                case DSC_START_INVEN    : {
                                            List<StartingInventory> parentInven = group.getStartInven();
                                            // The group's starting items come first, then the
                                            // class's own.
                                            if (startInven.isEmpty()) {
                                                return Util.commaList("Starts with", parentInven, null, true);
                                            } else if (parentInven.isEmpty()) {
                                                return Util.commaList("Starts with", startInven, null, true);
                                            } else {
                                                return Util.commaList("Starts with", parentInven, null, true)
                                                     + Util.commaList(",", startInven, null, false);
                                            }
                                          }
                case DSC_GODS           : return Util.commaList("Can worship", gods, null, true);  // Override with subclass setup
                default                 : return super.entryTextPieces(piece);
            }
        }
    }

    //======================================================================
    // FIELDS AND CONSTRUCTOR
    //======================================================================

    // Bio and stats.
    private String name = null;
    private Race race = null;
    private Subrace subrace = null;
    private Class class_ = null;
    private int levelBase = 1;
    private int ptsFromSheet = 0;

    // Skill allocation management.  Base and multiplier values are
    // value/1000 decimal results, and can therefore use integers.  We
    // store several skill values in this construction:
    //
    //  - allocation (adjusted by the user), the points spent in each
    //    skill
    //  - base value (from race and class mods),
    //  - multiplier (skill level gained per point)
    //  - these combine into the current skill level.
    private final List<SkillAllocListener> listeners;
    private final Map<Skill,Integer> skillAlloc;
    private final Map<Skill,Integer> skillBase;
    private final Map<Skill,Integer> skillMult;
    private final Map<Skill,Integer> skillCurr;
    private final Set<Ability> abilBuy;
    private final Set<Ability> abilFromSheet;

    // List of available skills, rebuilt in setPlayer() and
    // parseCharacterSheet().
    private final List<Skill> skillAvail;

    // Skills exposed as random quest rewards.
    private final Set<Skill> ffSkills;
    private int relicQuests = 0;

    // Class constructor (singleton pattern -- no public constructor).
    private Player() {
        listeners = new ArrayList<>();
        skillAlloc = new HashMap<>();
        skillBase = new HashMap<>();
        skillMult = new HashMap<>();
        skillCurr = new HashMap<>();
        abilBuy = new HashSet<>();
        abilFromSheet = new HashSet<>();
        skillAvail = new ArrayList<>();
        ffSkills = new HashSet<>();
        // Allocation is keyed by the Skill objects in SKILLS, so it must be rebuilt whenever the
        // skills are reloaded; that is why this object registers as a load listener.
        initSkillAlloc();
        Info.addLoadListener(this);
    }


    //======================================================================
    // SKILL ADJUST
    //======================================================================

    // Initialize the skill allocation with zeros for all the skills.
    private void initSkillAlloc() {
        skillAlloc.clear();
        // Every loaded skill starts at zero points.
        for (Skill skill : SKILLS) {
            skillAlloc.put(skill, Integer.valueOf(0));
        }
    }

    /** Set player data: species, display options and relic quest count.
     * Resets the skill point allocation.
     * @param race - Race
     * @param subrace - Subrace
     * @param class_ - Class
     * @param showUdun - Show 'Udun' skill flag
     * @param showFF - Show 'from random quest' flag
     * @param relicQuests - Number of relic quests */
    public void setPlayer(Race race, Subrace subrace, Class class_,
                          boolean showUdun, boolean showFF,
                          int relicQuests) {
        // To be handled using direct fields.
        this.name = null;
        this.levelBase = 1;
        this.ptsFromSheet = 0;
        this.race = race;
        this.subrace = subrace;
        this.class_ = class_;

        // Skill fields.
        skillBase.clear();
        skillMult.clear();
        skillCurr.clear();
        skillAvail.clear();

        // Reinit my abilities
        abilBuy.clear();
        abilFromSheet.clear();

        // Quest reward skills and relic quest count.
        ffSkills.clear();
        this.relicQuests = relicQuests;

        // Set global skills.
        applySkillMods();

        // Race, subrace, class group and class skill modifiers, applied
        // after the global skill mods.
        race.applySkillMods(skillBase, skillMult);
        // Order matters: global mods first, then race, subrace, class group and class. A later '='
        // replaces earlier values, and '%' scales what has built up so far.
        subrace.applySkillMods(skillBase, skillMult);
        class_.getGroup().applySkillMods(skillBase, skillMult);
        class_.applySkillMods(skillBase, skillMult);

        // Classes that can only worship Melkor always see the Udun skill.
        if ((class_.getGods().size() == 1)
            && (class_.getGods().get(0).equals("Melkor Bauglir"))) {
            // Only a god list that is exactly "Melkor Bauglir" forces the Udun skill to show.
            showUdun = true;
        }

        // Initialize current skills.
        initSkillAlloc();
        // Points are reset before copying, so the current levels start equal to the base until
        // updateSkills adds points, quest and relic bonuses.
        skillCurr.putAll(skillBase);

        // Prune unused skills.
        for (int i = 0; i < SKILLS.size(); i++) {
            Skill skill = Skill.get(i);
            // A skill is hidden when it is Udun and Udun is not shown, or when points cannot raise
            // it (multiplier zero or less), unless quest-reward skills are shown and it can be
            // gained from one. ffSkills is empty here, so the multiplier is the real one.
            if (!((skill.getName().equals("Udun") && !showUdun)
                  || ((getSkillMult(skill) <= 0)
                      && !(showFF && skill.canGainFromRandomQuest())))) {
                skillAvail.add(skill);
            }
        }

        // Update spoilers.
        updateSkills();
        // Listeners are told last, after the skill levels are recomputed.
        fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
    }

    /**
     * Initialize player data from character sheet.
     *
     * @param sheet - Character sheet
     * @throws IOException Error on sheet I/O
     */
    public void parseCharacterSheet(File sheet) throws IOException {
        // Open character sheet.
        BufferedReader in = new BufferedReader(new FileReader(sheet));

        // Pattern matchers.
        Pattern patName = Pattern.compile("Name  : (.+?)\\s+Age");
        Pattern patRace = Pattern.compile("Race  : (.+?)\\s+Weight");
        Pattern patClass = Pattern.compile("Class : (.+?)\\s+Social");
        Pattern patLevel = Pattern.compile("Level\\s+(\\d+)\\s+(?:Max )?(?:Hit|Death) Points");
        Pattern patPts = Pattern.compile("Skills \\(points left: (\\d+)\\)");
        Pattern patSkillLine  = Pattern.compile("[-.] (\\S+)\\s+(-?\\d+\\.\\d{3}) \\[(\\d+\\.\\d{3})\\]");
        Pattern patAbilLine = Pattern.compile("\\* (.*\\S)\\s*$");

        // Line handling.
        String line;
        Matcher M;

        // Initialize player data, again.
        this.name = null;
        this.race = null;
        this.subrace = null;
        this.class_ = null;
        skillBase.clear();
        skillMult.clear();
        skillCurr.clear();
        skillAvail.clear();
        abilBuy.clear();
        abilFromSheet.clear();
        ffSkills.clear();
        // Zero is a sentinel: a sheet without a level line fails the check below.
        this.levelBase = 0;
        initSkillAlloc();

        // Read character sheet.
        while ((line = in.readLine()) != null) {
            line = line.trim();

            // Name.
            if ((M = patName.matcher(line)).find()) {
                this.name = M.group(1);
                continue;
            }

            // Race/Subrace.  Either may come first, and the race may be
            // given alone.
            if ((M = patRace.matcher(line)).find()) {
                String raceName = M.group(1);
                // "A B" may be subrace-first or race-first; a first word that is a known subrace
                // name means prefix order. The split is at the first space, so the second part may
                // itself contain spaces.
                if (raceName.indexOf(' ') > 0) {
                    String[] parts = raceName.split(" ", 2);
                    boolean subracePfx = Subrace.isSubrace(parts[0]);
                    this.race = Race.get(parts[(subracePfx ? 1 : 0)]);
                    this.subrace = Subrace.get(parts[(subracePfx ? 0 : 1)]);
                } else {
                    this.race = Race.get(raceName);
                    // The empty name is the classical subrace.
                    this.subrace = Subrace.get(""); // Classical
                }
            }

            // Class.
            if ((M = patClass.matcher(line)).find()) {
                // This is a separate if, not part of the race chain, so a class on the same line
                // as the race is still read. find() is used because the sheet lays these fields
                // out in columns.
                this.class_ = Class.get(M.group(1));

            // Level.
            } else if ((M = patLevel.matcher(line)).find()) {
                this.levelBase = Integer.parseInt(M.group(1));

            // Unspent skill points.
            } else if ((M = patPts.matcher(line)).find()) {
                this.ptsFromSheet = Integer.parseInt(M.group(1));

            // Skill training.
            } else if ((M = patSkillLine.matcher(line)).find()) {
                Skill skill = Skill.get(M.group(1));
                // Sheet values use the three-decimal form, so base and multiplier are set
                // absolutely; race and class modifiers are not applied on this path.
                SkillMod mod = new SkillMod(skill, M.group(2), M.group(3));
                mod.apply(skillBase, skillMult);

            // Ability decoding.  Note formation as a list.
            } else if ((M = patAbilLine.matcher(line)).find()) {
                // An ability name not found by Ability.get() adds null to the set.
                this.abilFromSheet.add(Ability.get(M.group(1)));
            }
        }
        in.close();

        // Error checking.  Hard fail if any of the key data isn't found.
        if (this.name == null) {
            throw new CharSheetParseException("Cannot find character name");
        }
        if (this.race == null) {
            throw new CharSheetParseException("Cannot find character race/subrace");
        }
        if (this.class_ == null) {
            throw new CharSheetParseException("Cannot find character class");
        }
        // Subrace is not checked, but it is always set whenever the race is.
        if (this.levelBase == 0) {
            throw new CharSheetParseException("Cannot find character level");
        }

        // Initialize current skills.
        skillCurr.putAll(skillBase);

        // Prune unused skills.
        for (int i = 0; i < SKILLS.size(); i++) {
            Skill skill = Skill.get(i);
            // Only skills that points can raise are listed. updateSkills is not called, so current
            // levels stay equal to the sheet's base values.
            if (getSkillMult(skill) > 0) {
                skillAvail.add(skill);
            }
        }

        // Update spoilers.
        fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
    }

    /** Retrieve the description which identifies the player (name, if set,
     * plus relevant level, race, subrace, and class data).
     * @return Character description */
    public String getDescription() {
        if ((race == null) || (subrace == null) || (class_ == null)) {
            return "unspecified character";
        } else {
            String descr;
            // An empty subrace name leaves the subrace out of the description; otherwise the
            // prefix flag decides its position.
            if (subrace.getName().equals("")) {
                descr = race.getName() + " " + class_.getName();
            } else if (subrace.isPrefix()) {
                descr = subrace.getName() + " " + race.getName() + " " + class_.getName();
            } else {
                descr = race.getName() + " " + subrace.getName() + " " + class_.getName();
            }
            if (name != null) {
                descr = name + ", the level-" + this.levelBase + " " + descr;
            }
            return descr;
        }
    }

    /** Return the estimated character level, from the base level, the
     * skill points spent beyond those on the sheet, and the trained
     * skill levels.
     * @return Level */
    public int getLevel() {
        int lev = this.levelBase;
        int used = getUsedSkillPoints();
        int ppl = getSkillPointsPerLevel();
        if (used > ptsFromSheet) {
            // Spending beyond the sheet's unspent points implies extra levels, rounded up: base
            // 20, 3 points on the sheet, 10 used, 5 per level gives 20 + (7 + 4) / 5 = 22.
            lev += (used - ptsFromSheet + ppl - 1) / ppl;
        }
        for (Skill skill : skillCurr.keySet()) {
            int curr = getSkillLevel(skill);
            int base = getSkillBase(skill);
            if (curr > base) {
                // A trained skill implies a minimum level of its whole value minus 4. A skill at
                // 30.000 gives at least level 26. Untrained skills (current not above base) are
                // ignored.
                lev = Math.max(lev, curr / 1000 - 4);
            }
        }
        return lev;
    }



    //======================================================================
    // SKILL ALLOCATION
    //======================================================================

    // Add a global skill to the list.
    private static void addGlobalSkillMod(SkillMod mod) {
        SKILLMODS.add(mod);
    }

    // Apply any global skill mods.
    private void applySkillMods() {
        for (SkillMod mod : SKILLMODS) mod.apply(skillBase, skillMult);
    }

    /** Return the number of available skills.
     * @return Skill count */
    public int getSkillAvailCount() { return skillAvail.size(); }

    /** Return a given skill that's available, counting by index value.
     * @param idx - Index value
     * @return Skill */
    public Skill getSkillAvail(int idx) { return skillAvail.get(idx); }

    /** Return allocation of points to the given skill.
     * @param skill - Skill
     * @return Skill points */
    public int getSkillPointAllocation(Skill skill) {
        if (!skillAlloc.containsKey(skill)) {
            return 0;
        } else {
            return skillAlloc.get(skill);
        }
    }

    /** Return the number of skill points gained per level.
     * @return Skill points per level */
    public int getSkillPointsPerLevel() { return Info.isVer23() ? 6 : 5; }

    /** Return the maximum number of skill points.
     * @return Point limit */
    public int getMaxSkillPoints() {
        // Points still to be earned up to level 50, plus those unspent on the sheet: level 20 at 5
        // per level with 3 unspent gives 3 + 30 * 5 = 153. A fresh character gets 49 * 5 = 245, or
        // 294 at 6 per level.
        return ptsFromSheet + (50 - levelBase) * getSkillPointsPerLevel();
    }

    /** Return the number of used skill points.
     * @return Used points */
    public int getUsedSkillPoints() {
        // Skill points spent.
        int total = 0;
        // Bought abilities draw from the same pool as skill points.
        for (Integer I : skillAlloc.values()) total += I;

        // Ability points.
        for (Ability abil : abilBuy) total += abil.getCost();
        return total;
    }

    /** Return how many skill points remain.
     * @return Unspent points */
    public int getUnusedSkillPoints() {
        return getMaxSkillPoints() - getUsedSkillPoints();
    }

    /** Return current skill level.
     * @param skill - Skill
     * @return Skill level */
    public int getSkillLevel(Skill skill) {
        if (!skillCurr.containsKey(skill)) {
            return 0;
        } else {
            return skillCurr.get(skill);
        }

    }

    // Skill base value, including random quest rewards and relic quests.
    private int getSkillBase(Skill skill) {
        int base = 0;
        if (skillBase.containsKey(skill)) {
            base = skillBase.get(skill);
        }

        // Random quest reward: base value depends on the skill
        // multiplier.
        if (ffSkills.contains(skill)) {
            int mult = getSkillMult(skill, true);
            // The quest bonus depends on the real multiplier, without the 500 floor: mult 450 adds
            // 450, mult 350 adds 2 * 350 + 100 = 800, and anything below 300 adds 1700 (1.700).
            base += (mult >= 400 ? mult
                                 : (mult >= 300 ? 2 * mult + 100 : 1700));
        }

        // Relic quests.
        if ((relicQuests > 0) && skill.getName().equals("Prayer")) {
            int mult = getSkillMult(skill, true);
            // Prayer gains five points' worth of its multiplier per relic quest, and five quests
            // count as six: mult 1200 with 3 quests adds 18000, and with 5 quests adds 36000.
            base += mult * 5 * (relicQuests == 5 ? 6 : relicQuests);
        }

        return base;
    }

    /** Return current skill level per point in the given skill.
     * @param skill - Skill
     * @return Level multiplier */
    public int getSkillMult(Skill skill) {
        return getSkillMult(skill, false);
    }

    /** Return current skill level per point in the given skill.
     * @param skill - Skill
     * @param ignoreFF - Ignore quest rewards
     * @return Level multiplier */
    public int getSkillMult(Skill skill, boolean ignoreFF) {
        int mult = 0;
        if (skillMult.containsKey(skill)) {
            mult = skillMult.get(skill);
        }

        // Random quest reward.  Pass mult minimum for this quest type.
        if (!ignoreFF && (mult < 500) && ffSkills.contains(skill)) {
            // A skill exposed as a quest reward trains at no less than 0.500 per point, even when
            // its real multiplier is 0. The base calculation passes ignoreFF to see the real
            // value.
            mult = 500;
        }
        return mult;
    }

    /** Return whether the given skill is exposed as a quest reward.
     * @param skill - Skill
     * @return Reward disposition */
    public boolean isExposeQuestRewardSkill(Skill skill) {
        return ffSkills.contains(skill);
    }

    /** Follow Expose Quest Rewards checkbox and modify the skill amount
     * for the given skill.
     * @param skill - Skill
     * @param expose - Reward disposition */
    public void setExposeQuestRewardSkill(Skill skill, boolean expose) {
        if (expose) {
            ffSkills.add(skill);
        } else {
            // Take out the skill points and give back to the pot.
            ffSkills.remove(skill);
            // Skill points spent in a skill that can only be trained through the quest reward are
            // returned to the pool once it is no longer exposed.
            if (getSkillMult(skill, true) == 0) {
                setSkillPointAllocation(skill, 0);
            }
        }

        updateSkills();
    }

    /** Return level needed for the ability.
     * @param abil - Ability
     * @return Level of gain */
    public int getLevelOfGainAbil(Ability abil) {
        int lev = 9999; // Never gained.
        // 9999 means never gained. Race, subrace and class must be set, since each is consulted
        // directly.
        lev = Math.min(lev, race.getLevelOfGainAbil(abil));
        lev = Math.min(lev, subrace.getLevelOfGainAbil(abil));
        lev = Math.min(lev, class_.getGroup().getLevelOfGainAbil(abil));
        lev = Math.min(lev, class_.getLevelOfGainAbil(abil));
        return lev;
    }

    /** Return buy-status of a given ability.
     * @param abil - Ability
     * @return Abil status */
    public boolean isBoughtAbil(Ability abil) {
        return abilBuy.contains(abil);
    }

    /** Set buy-status of a given ability.
     * @param abil - Ability
     * @param buy - Buy status */
    public void setBoughtAbil(Ability abil, boolean buy) {
        if (buy) {
            abilBuy.add(abil);
        } else {
            abilBuy.remove(abil);
        }

        fireSkillAllocChanged(SkillAllocListener.CHANGE_ONE);
    }

    /** Return has-status of a given ability.
     * @param abil - Ability
     * @return Abil has-status */
    public boolean hasAbil(Ability abil) {
        // Gaining by level uses the estimated level from getLevel(), so spending points can unlock
        // level-gained abilities.
        return isBoughtAbil(abil) || abilFromSheet.contains(abil)
            || (getLevelOfGainAbil(abil) <= getLevel());
    }

    /** Return whether a prereq is met for a given ability.
     * @param abil - Ability
     * @return Prereq status */
    public boolean hasAbilPrereqs(Ability abil) {
        return abil.hasPrereqs(this);
    }

    /** Returns text-description of prereqs needed for a given ability,
     * or null if all are met.
     * @param abil - Ability
     * @return Prereq */
    public String prereqNeededForAbil(Ability abil) {
        return abil.prereqNeeded(this);
    }

    /**
     * Skill allocation change listener.
     */
    public interface SkillAllocListener{
        // Options.
        int CLEAR_ALL = 0;
        int CHANGE_ONE = 1;
        void skillAllocChanged(int changeType);
    }
    public void addSkillAllocListener(SkillAllocListener l) {
        listeners.add(l);
    }
    public void removeSkillAllocListener(SkillAllocListener l) {
        listeners.remove(l);
    }
    private void fireSkillAllocChanged(int changeType) {
        for (SkillAllocListener l : listeners) {
            l.skillAllocChanged(changeType);
        }
    }

    // public API methods

    /**
     * Clears the skill point allocation, bought abilities and exposed
     * quest reward skills.
     */
    public void clearSkillPointAllocation() {
        // Only the values change, so every skill keeps its key.
        for (Skill skill : skillAlloc.keySet()) {
            skillAlloc.put(skill, Integer.valueOf(0));
        }
        abilBuy.clear();
        ffSkills.clear();
        updateSkills();
        fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
    }

    /**
     * Set the number of points allocated to the given skill.
     *
     * @param skill - Skill
     * @param value - Points
     */
    public void setSkillPointAllocation(Skill skill, int value) {
        skillAlloc.put(skill, Integer.valueOf(value));
        updateSkills();
        fireSkillAllocChanged(SkillAllocListener.CHANGE_ONE);
    }

    /**
     * Return the point delta, needed to get the skill to at least the level
     * specified.
     *
     * @param skill - Skill
     * @param target - Target level (value * 1000)
     * @return Point delta
     */
    public int getSkillPointDeltaForLevelTarget(Skill skill, int target) {
        // Truncate max level
        target = Math.min(target, 50000);

        // Base multipliers
        int mod = getSkillMult(skill);
        if (mod == 0) {
            return 0; // Points cannot change the level
        }
        int lvlDelta = target - getSkillLevel(skill);
        if (lvlDelta > 0) {
            // Round up, so the target is always reached: a delta of 2500 at 1000 per point needs 2
            // + 1 = 3 points.
            return (lvlDelta / mod) + ((lvlDelta % mod == 0) ? 0 : 1);
        } else if (lvlDelta < 0) {
            // Integer division truncates toward zero, so -2500 at 1000 per point gives -2 and the
            // skill stays at or above the target.
            return lvlDelta / mod;
        } else {
            return 0;
        }
    }

    /**
     * Set the number of points given to a skill for a level value based
     * on its base multiplier.
     *
     * @param skill - Skill
     * @param target - Target level (value * 1000)
     */
    public void applySkillLevelTarget(Skill skill, int target) {
        int ptsDelta = getSkillPointDeltaForLevelTarget(skill, target);

        // Keep within the unused points and the current allocation.
        ptsDelta = Math.min(ptsDelta, getUnusedSkillPoints());
        // Never give back more than is spent overall. The next line also keeps this skill's
        // allocation from going below zero: allocation 3 with delta -5 becomes -3, which leaves 0.
        ptsDelta = Math.max(ptsDelta, -getUsedSkillPoints());
        ptsDelta = Math.max(ptsDelta, -getSkillPointAllocation(skill));

        // Adjust
        if (ptsDelta != 0) {
            setSkillPointAllocation(skill, getSkillPointAllocation(skill) + ptsDelta);
        }
    }

    // Update current skill levels.  Note the multiplier is an integer
    // multiplied by a thousand to make (say) 2.443/point work out to 2443.
    private void updateSkills() {
        // Base pass: base value plus points times multiplier.
        for (Skill skill : SKILLS) {
            int pts = getSkillPointAllocation(skill);
            int base = getSkillBase(skill);
            int mult = getSkillMult(skill);
            // This pass must run first, because the ripple pass adds onto skillCurr and would
            // otherwise build on stale values.
            skillCurr.put(skill, base + pts * mult);
        }

        // Ripple pass.  Level cap will be enforced in the next step.
        for (Skill src : SKILLS) {
            for (Skill dest : SKILLS) {
                int pct = src.getRipple(dest);
                if (pct > 0) {
                    // Points in the source skill, times the destination
                    // multiplier and the ripple percentage, are added to
                    // the destination skill.
                    int pts = getSkillPointAllocation(src);
                    int mult = getSkillMult(dest);
                    int curr = getSkillLevel(dest);
                    // Ripple adds the source's points, times the destination's multiplier and the
                    // percentage: 10 points, dest mult 1200, 50% gives 10 * 1200 * 50 / 100 =
                    // 6000. Multiplying before dividing keeps the thousandths precise. Earlier
                    // ripples into the same destination are included, because the current value is
                    // re-read.
                    skillCurr.put(dest, curr + pts * mult * pct / 100);
                }
            }
        }

        // Clamp each skill between 0 and 50.000.
        for (Skill skill : SKILLS) {
            int curr = getSkillLevel(skill);
            // The clamp comes after ripple so that ripple can push a skill past 50.000 and still
            // end at the cap. Example: 48000 plus a 6000 ripple gives 50000.
            skillCurr.put(skill, Math.max(Math.min(curr, 50000), 0));
        }
    }


    //======================================================================
    // READ INFO FILE DATA
    //======================================================================

    /** Read player information.
     * @param in - Data stream
     * @throws IOException Error on data stream I/O */
    public static void load(BufferedReader in) throws IOException {

        // Pattern matchers.
        Pattern patNewRace = Pattern.compile("^R:N:\\d+:(.+)$");
        Pattern patRaceDescr = Pattern.compile("^R:D:(.*\\S)\\s*$");
        Pattern patNewSubrace = Pattern.compile("^S:N:\\d+:(.*)$");
        Pattern patSubracePos = Pattern.compile("^S:D:([AB]):(.*\\S)\\s*$");
        Pattern patNewClassgrp = Pattern.compile("^C:N:\\d+:(.+)$");
        Pattern patNewClass = Pattern.compile("^C:a:N:(.+)$");
        Pattern patClassDescr = Pattern.compile("^C:a:D:(.*\\S)\\s*$");
        Pattern patClassGrpGod = Pattern.compile("^C:g:(.+)$");
        Pattern patClassGod = Pattern.compile("^C:a:g:(.+)$");
        // Seven to nine numbers: six stats plus up to three extras read by setMods.
        Pattern patStatMod = Pattern.compile("^[RSC]:S:((?:-?\\d+:){6,8}-?\\d+)$");
        // Unanchored and used with find(), so "R:k:", "S:k:", "C:k:", "C:a:k:" and global "G:k:"
        // lines all match here.
        Pattern patSkillMod = Pattern.compile(":k:([-+=%]\\d+):([-+=%]\\d+):(.+)$");
        Pattern patAbility = Pattern.compile(":b:(\\d+):(.*\\S)\\s*$");
        // The race base line has four numbers; the last is matched but not used.
        Pattern patRaceBase = Pattern.compile("^R:P:(-?\\d+):(\\d+):(\\d+):\\d+$");
        Pattern patSubraceBase = Pattern.compile("^S:P:(-?\\d+):(\\d+):(\\d+)$");
        Pattern patClassgrpBase = Pattern.compile("^C:P:(-?\\d+):(\\d+)$");
        Pattern patBodyParts = Pattern.compile("^[RCS]:E:((:?-?\\d+:){5}\\d+)$");
        Pattern patRaceAllowedClassgrps = Pattern.compile("^R:C:(.*\\S)\\s*$");
        Pattern patSubraceAllowedClassgrps = Pattern.compile("^S:C:A:(.*\\S)\\s*$");
        Pattern patSubraceForbiddenClassgrps = Pattern.compile("^S:C:F:(.*\\S)\\s*$");
        Pattern patSubraceAllowedRaces = Pattern.compile("^S:A:(.*\\S)\\s*$");
        Pattern patPower = Pattern.compile("^[RC]:Z:(.*\\S)\\s*$");
        Pattern patLevGainAt = Pattern.compile("^[RCS]:R:(\\d+):(-?\\d+)$");
        Pattern patLevGainFlags = Pattern.compile("^[RCS]:F:(.*\\S)\\s*$");
        Pattern patFlags = Pattern.compile("^(?:[RCS]|C:a):G:(.*\\S)\\s*$");
        // The quantity is kept as a dice string such as "1d1" or "2d3".
        Pattern patInven = Pattern.compile("^(?:[RCS]|C:a):O:(\\d+):(\\d+):(\\d+d\\d+)$");

        // Line handling.
        String line;
        Matcher M;

        // Create new entry.
        Entry curEntry = null;

        // Start fresh.
        Player.ENTRIES.clear();
        Player.RACES.clear();
        Player.SUBRACES.clear();
        Player.CLASSGROUPS.clear();
        Player.CLASSES.clear();
        Player.SKILLMODS.clear();

        // Read whole file.
        while ((line = in.readLine()) != null) {
            line = line.trim();

            // Version 2.3 marker.
            if (line.equals("C:X:0:0:0:0:0:0:0:0")) {
                // This exact line switches getSkillPointsPerLevel from 5 to 6 points per level.
                Info.setVer23(true);

            // Race name.  Create a new entry.
            } else if ((M = patNewRace.matcher(line)).matches()) {
                curEntry = new Race(M.group(1));

            // Subrace name.  Create a new entry; names starting with
            // "xxx" are skipped.
            } else if ((M = patNewSubrace.matcher(line)).matches()) {
                // An empty subrace name is kept: it is the classical subrace.
                curEntry = M.group(1).startsWith("xxx") ? null : new Subrace(M.group(1));

            // Subrace position.
            } else if ((curEntry instanceof Subrace)
                       && (M = patSubracePos.matcher(line)).matches()) {
                ((Subrace) curEntry).setPrefix(M.group(1).equals("B"));
                // The remainder of the position line is also the first description line.
                curEntry.addDescr(M.group(2));

            // Entry description.
            } else if (((curEntry instanceof Race)
                        && (M = patRaceDescr.matcher(line)).matches())
                       || ((curEntry instanceof Class)
                           && (M = patClassDescr.matcher(line)).matches())) {
                curEntry.addDescr(M.group(1));

            // Class grouping name.  Create a new entry.
            } else if ((M = patNewClassgrp.matcher(line)).matches()) {
                curEntry = new ClassGroup(M.group(1));

            // Class name.  Create a new entry; names starting with
            // "Shinny" are skipped.
            } else if ((M = patNewClass.matcher(line)).matches()) {
                // Both skipped names set curEntry to null. Every later line up to the next race,
                // subrace, group or class name then falls into the empty skip branch, so no data
                // attaches to the previous entry.
                curEntry = M.group(1).startsWith("Shinny") ? null : new Class(M.group(1));

            // God for a class grouping.
            } else if ((curEntry instanceof ClassGroup)
                       && (M = patClassGrpGod.matcher(line)).matches()) {
                ((ClassGroup) curEntry).addGod(M.group(1));

            // God for a class.
            } else if ((curEntry instanceof Class)
                       && (M = patClassGod.matcher(line)).matches()) {
                ((Class) curEntry).addGod(M.group(1));

            // Lines of a skipped entry; global lines are still read.
            } else if (curEntry == null && !line.startsWith("G:")) {

            // Stats.
            } else if ((M = patStatMod.matcher(line)).matches()) {
                curEntry.setStatMods(M.group(1));

            // Skill modifier; lines starting with 'G' are global.
            } else if ((M = patSkillMod.matcher(line)).find()) {
                Skill skill = Skill.get(M.group(3));
                SkillMod mod = new SkillMod(skill,
                                            M.group(1),
                                            M.group(2));
                // Lines starting with 'G' are global and are kept even while curEntry is null; the
                // skip branch above lets "G:" lines through for this purpose.
                if (line.charAt(0) == 'G') {
                    addGlobalSkillMod(mod);
                } else {
                    curEntry.addSkillMod(mod);
                }

            // Ability.
            } else if ((M = patAbility.matcher(line)).find()) {
                Ability abil = Ability.get(M.group(2));
                // The ability must already be loaded; the lookup is by name at this point.
                curEntry.gainAbilityAtLevel(abil, Integer.parseInt(M.group(1)));

            // Hit dice and xp, plus infravision for races and subraces.
            } else if (((curEntry instanceof Race)
                        && (M = patRaceBase.matcher(line)).matches())
                       || ((curEntry instanceof Subrace)
                           && (M = patSubraceBase.matcher(line)).matches())
                       || ((curEntry instanceof ClassGroup)
                           && (M = patClassgrpBase.matcher(line)).matches())) {
                curEntry.setBase(Integer.parseInt(M.group(1)),
                                 Integer.parseInt(M.group(2)));
                // groupCount() counts the pattern's groups, not how many matched. The race and
                // subrace base patterns have three groups (the third being infravision), and the
                // class-group pattern has two, so only races and subraces set infra.
                if (M.groupCount() >= 3) {
                    curEntry.setInfra(Integer.parseInt(M.group(3)));
                }

            // Body parts line.
            } else if ((M = patBodyParts.matcher(line)).matches()) {
                curEntry.setBodyParts(M.group(1));

            // Allowed class groups.
            } else if (((curEntry instanceof Race)
                        && (M = patRaceAllowedClassgrps.matcher(line)).matches())
                       || ((curEntry instanceof Subrace)
                           && (M = patSubraceAllowedClassgrps.matcher(line)).matches())) {
                curEntry.addAllowedClassgrp(M.group(1));

            } else if ((curEntry instanceof Subrace)
                       && (M = patSubraceForbiddenClassgrps.matcher(line)).matches()) {
                ((Subrace) curEntry).addForbiddenClassgrp(M.group(1));

            } else if ((curEntry instanceof Subrace)
                       && (M = patSubraceAllowedRaces.matcher(line)).matches()) {
                ((Subrace) curEntry).addAllowedRaces(M.group(1));

            // Special abilities' text.
            } else if ((M = patPower.matcher(line)).matches()) {
                curEntry.addPower(M.group(1));

            // Abilities and other level-gains.
            } else if ((M = patLevGainAt.matcher(line)).matches()) {
                curEntry.addGainLevel(Integer.parseInt(M.group(1)),
                                        Integer.parseInt(M.group(2)));
            } else if ((M = patLevGainFlags.matcher(line)).matches()) {
                // Gain flags attach to the level opened by the most recent *:R: line of this
                // entry; a *:F: line before any *:R: throws.
                curEntry.addGainFlags(M.group(1));

            // Flags.
            } else if ((M = patFlags.matcher(line)).matches()) {
                curEntry.addFlags(M.group(1));

            // Inventory.
            } else if ((M = patInven.matcher(line)).matches()) {
                curEntry.addStartInven(Integer.parseInt(M.group(1)),
                                         Integer.parseInt(M.group(2)),
                                         M.group(3));
            }
        }
        in.close();
    }

    @Override
    public void infoLoaded() {
        // A reload creates new Skill objects, so the allocation is rebuilt with those as keys.
        initSkillAlloc();
    }
}
