/*
 * Reads a line-oriented data file of object kinds, ego items or artifacts into Item records, keeps
 * them in three static lists, and renders each as spoiler text. load() dispatches each line by its
 * prefix pattern to a setter on the current Item and calls finish() when the next N: record starts
 * or input ends. Flags are sorted into per-group FlagAccum lists, and R: lines open probability
 * subgroups inside them. Artifact names look up their base object in OBJECTS, so objects must be
 * loaded for those names to resolve; formatting shares the static NestedFlags.curFlagText.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An item object type, artifact, or ego item.
 */
public class Item implements SpoilerEntry {
    /**
     * "What sort of item is this object?"
     */
    public static final int OBJECT = 0;
    /**
     * These values pick the list in the constructor, getByIdx and load; with any other type the
     * item joins no list and entryName returns "??? " plus the name.
     */
    public static final int EGO_ITEM = 1;
    public static final int ARTIFACT = 2;

    /**
     * Kinds of flag line handled by addFlags(): plain flags, flags required on the base object,
     * and flags forbidden on the base object.
     */
    private static final int FLAG_NORMAL = 0;
    private static final int FLAG_REQUIRED = 1;
    private static final int FLAG_FORBIDDEN = 2;

    /**
     * The tval and sval of the mimic cloak stub object. After loading, load() replaces the stub
     * with one object per mimicry cloak name.
     */
    private static final int TV_CLOAK = 35;
    private static final int SV_MIMIC_CLOAK = 100;

    /**
     * Tval of trap kits. Such objects without a tval name are given a " Trap Kit" suffix.
     */
    private static final int TV_TRAPKIT = 46;

    /**
     * The flags of one probability group (an R: line with a probability other than 100).
     * FlagAccum appends a NestedFlags object for each probability group.
     */
    private static class NestedFlags {
        /**
         * Shared by every NestedFlags and set by FlagAccum.commaList just before formatting, so
         * toString uses whichever flag group was formatted most recently.
         */
        static Util.FlagGroup curFlagText = null;

        private final int prob;
        /**
         * Receives every flag added while this group is the open one in its FlagAccum.
         */
        private List<String> flags = new LinkedList<String>();

        NestedFlags(int prob) {
            this.prob = prob;
        }

        public List<String> getFlags() {
            return flags;
        }

        public int getProb() {
            return prob;
        }

        /**
         * Renders as, for example, "(25%: " + the described flags + ")", using the flag group text
         * set in curFlagText.
         */
        public String toString() {
            return "(" + prob + "%: " + Util.commaList("", flags, curFlagText, false) + ")";
        }

        /**
         * Sums the radius digits of LITEn flags in this group: a 50% group holding LITE1 and LITE2
         * gives "50%: +3", and a group with no light flags gives null.
         */
        public String getLiteRadiusMod() {
            int rad = 0;

            for (String flag : flags) {
                rad += liteRadiusOfFlag(flag);
            }

            return rad == 0 ? null : prob + "%: +" + rad;
        }
    }

    /**
     * Ordered mix of plain flag strings and NestedFlags groups for one flag group; nested is the
     * open probability group, if any, and add() routes into it instead of the plain list.
     */
    private static class FlagAccum {
        private final LinkedList<Object> flags = new LinkedList<Object>();
        private NestedFlags nested = null;

        public void add(String flag) {
            if (nested != null) {
                nested.getFlags().add(flag);
            } else {
                flags.add(flag);
            }
        }

        /**
         * An open group is always the last element, because flags added while it is open go into
         * it rather than into the list. A group that received no flags is dropped here, so empty
         * "(p%: )" entries never print.
         */
        public void closeProbGrp() {
            if (nested != null && nested == flags.getLast() && nested.getFlags().isEmpty()) {
                flags.removeLast();
            }

            nested = null;
        }

        /**
         * Probability 100 means the flags are unconditional, so after an "R:100" line new flags go
         * back into the plain list rather than into a new group.
         */
        public void openProbGrp(int prob) {
            closeProbGrp();

            if (prob != 100) {
                nested = new NestedFlags(prob);
                flags.add(nested);
            }
        }

        public boolean isInProbGrp() {
            return nested != null;
        }

        public int curProb() {
            return nested == null ? 100 : nested.getProb();
        }

        /**
         * Sets the shared text group first, so nested groups inside the list describe their flags
         * with the same group as the plain flags.
         */
        public String commaList(String pfx, Util.FlagGroup flagText, boolean prependNL) {
            if (flags.isEmpty()) {
                return "";
            }

            NestedFlags.curFlagText = flagText;
            return Util.commaList(pfx, flags, flagText, prependNL);
        }

        /**
         * Plain LITEn flags add to a base radius and each probability group adds its own modifier.
         * Plain LITE1 plus a 30% group holding LITE2 gives "1 (30%: +2)"; only the group gives "0
         * (30%: +2)"; no light flags gives null.
         */
        public String getLiteRadiusDescr() {
            int radBase = 0;
            List<String> radMods = new LinkedList<String>();

            for (Object o : flags) {
                if (o instanceof NestedFlags) {
                    String mod = ((NestedFlags) o).getLiteRadiusMod();
                    if (mod != null) {
                        radMods.add(mod);
                    }
                } else {
                    radBase += liteRadiusOfFlag(o.toString());
                }
            }

            if (radBase == 0 && radMods.isEmpty()) {
                return null;
            }

            StringBuilder buf = new StringBuilder().append(radBase);
            if (!radMods.isEmpty()) {
                buf.append(" (").append(Util.commaList("", radMods, null, false)).append(')');
            }

            return buf.toString();
        }
    }

    /**
     * One allowed base range from a T: line, "tval:svalMin:svalMax". Its display name comes from
     * EGO_TVALS, tried first with the full key and colons replaced by underscores (e.g.
     * "23_0_99"), then with the tval alone.
     */
    private static class EgoTSVal implements Comparable<EgoTSVal> {
        private final int tval;
        private final int svalMin;
        private final int svalMax;
        private final String baseName;

        /**
         * load() only passes strings matching three colon-separated digit runs, so the split and
         * parses here always have three numeric fields.
         */
        EgoTSVal(String tsvals) {
            String[] tsv = tsvals.split(":");
            this.tval = Integer.parseInt(tsv[0]);
            this.svalMin = Integer.parseInt(tsv[1]);
            this.svalMax = Integer.parseInt(tsv[2]);

            String base = EGO_TVALS.getFlagText(tsvals.replaceAll(":", "_"));
            if (base == null) {
                base = EGO_TVALS.getFlagText(String.valueOf(tval));
            }

            this.baseName = base;
        }

        /**
         * A range with no name in EGO_TVALS is invalid; addEgoTSVals discards it.
         */
        public boolean isValid() {
            return baseName != null;
        }

        public boolean canBeUsedOn(int tval, int sval) {
            return tval == this.tval && sval >= svalMin && sval <= svalMax;
        }

        public String toString() {
            return baseName;
        }

        /**
         * Ordering by base name makes finish() join the names alphabetically, which its replaceAll
         * patterns rely on.
         */
        public int compareTo(EgoTSVal tsv) {
            return tsv == null ? 1 : this.baseName.compareTo(tsv.baseName);
        }
    }

    /**
     * Each constructor call appends to one of these lists, and load() clears the list for its type
     * before reading.
     */
    public static final List<Item> OBJECTS = new ArrayList<Item>();
    public static final List<Item> EGO_ITEMS = new ArrayList<Item>();
    public static final List<Item> ARTIFACTS = new ArrayList<Item>();

    private static final Util.FlagGroup TVALS = new Util.FlagGroup("item.TVALS");
    private static final Util.FlagGroup EGO_TVALS = new Util.FlagGroup("item.EGO_TVALS");
    private static final Util.FlagGroup LITE = new Util.FlagGroup("item.LITE");
    private static final Util.FlagGroup PVAL_BOOST = new Util.FlagGroup("item.PVAL_BOOST");
    private static final Util.FlagGroup SLAYS = new Util.FlagGroup("item.SLAYS");
    private static final Util.FlagGroup BRANDS = new Util.FlagGroup("item.BRANDS");
    private static final Util.FlagGroup SUSTAINS = new Util.FlagGroup("item.SUSTAINS");
    private static final Util.FlagGroup IMMUNES = new Util.FlagGroup("item.IMMUNES");
    private static final Util.FlagGroup RESISTS = new Util.FlagGroup("item.RESISTS");
    private static final Util.FlagGroup PROVIDES = new Util.FlagGroup("item.PROVIDES");
    private static final Util.FlagGroup DRAINS = new Util.FlagGroup("item.DRAINS");
    private static final Util.FlagGroup IGNORES = new Util.FlagGroup("item.IGNORES");
    private static final Util.FlagGroup ESP = new Util.FlagGroup("item.ESP");
    private static final Util.FlagGroup TRAP_TARGET = new Util.FlagGroup("item.TRAP_TARGET");
    private static final Util.FlagGroup GENERAL = new Util.FlagGroup("item.GENERAL");
    private static final Util.FlagGroup ADMIN = new Util.FlagGroup("item.ADMIN");
    private static final Util.FlagGroup SPECIAL = new Util.FlagGroup("item.SPECIAL");

    /**
     * If an item belongs to a group from FLAG_GRPS, its flags will be displayed in spoiler entries
     * preceded by FLAG_GRP_PFX.
     */
    private static final Util.FlagGroup[] FLAG_GRPS = {LITE, PVAL_BOOST, SLAYS, BRANDS, SUSTAINS,
            IMMUNES, RESISTS, PROVIDES, DRAINS, IGNORES, ESP, TRAP_TARGET, GENERAL, ADMIN, null};
    /**
     * Parallel to FLAG_GRPS by index. Slot 0 (LITE) is shown as a radius line instead. The
     * PVAL_BOOST prefix is replaced by the signed pval in commaList. The trailing null slot
     * catches flags that belong to no group and lists them under "[unhandled]".
     */
    private static final String[] FLAG_GRP_PFX = {"", "", "Slays", "", "Sustains", "Immunity to",
            "Resist", "Provides", "Drains", "Unharmed by", "ESP for", "Only affects", "", "###",
            "[unhandled]"};
    /**
     * Singular prefixes used by describeFlag for a single flag, such as "sustain" before the
     * sustain group text.
     */
    private static final String[] FLAG_GRP_PFX_SNGL = {"", "", "slay", "", "sustain",
            "immunity to", "resist", "", "drain", "unharmed by", "sense", "only affects", "", "",
            ""};

    /**
     * One of OBJECT, EGO_ITEM or ARTIFACT; it chooses the naming, bonus format and list.
     */
    private final int type;
    private final int idx;
    private final String name;

    /**
     * Stays -1 until an I: line sets it, so get() will not match an item that has no I: line
     * unless it is asked for -1 itself.
     */
    private int tval = -1;
    private int sval = -1;
    private String attr = null;
    private String symbol = null;
    private int pval = 0;
    private int pval2 = 0;
    private int ac = 0;
    private String dmg_dice = "0d0";
    private int level = 0;
    private int wgt = 0;
    /**
     * The constructor sets objects to -1 so entryText omits the rarity unless a W: line supplies
     * one.
     */
    private int rarity = 0;
    private int cost = 0;

    /**
     * Set by P: lines for objects and artifacts and by C: lines for ego items; to_pval is printed
     * only for ego items, in the PVAL_BOOST prefix.
     */
    private int to_pval = 0;
    private int to_hit = 0;
    private int to_dam = 0;
    private int to_ac = 0;

    private String activation = null;
    private String power = null;
    private boolean fuelLite = false;

    private String description = null;
    /**
     * Collects D: lines until finish() moves them into description and sets this to null, so
     * addDescr must not run after finish().
     */
    private StringBuilder descrBuf = new StringBuilder();

    private boolean egoPfx = false;
    private String egoBase = null;
    private List<EgoTSVal> egoTSVals = new ArrayList<EgoTSVal>();

    private SpoilerEntry.SpecialGenLocation specialGen = null;

    /**
     * matchFlags holds every flag named on any F: or r: line and is used for selector matching and
     * name rules. knownFlags holds only flags granted with certainty, leaving out required,
     * forbidden and probability-group flags.
     */
    private final Set<String> knownFlags = new HashSet<String>();
    private final Set<String> matchFlags = new HashSet<String>();
    private final List<String> flagsRequired = new ArrayList<String>();
    private final List<String> flagsForbidden = new ArrayList<String>();

    /**
     * One accumulator per FLAG_GRPS slot, indexed the same way as FLAG_GRPS and the prefix arrays.
     */
    private final FlagAccum[] flagAccum = new FlagAccum[FLAG_GRPS.length];

    /**
     * Constructing an Item also registers it in the static list for its type, so load() only needs
     * to create it.
     */
    public Item(int type, int idx, String name) {
        this.type = type;
        this.idx = idx;
        this.name = name;

        switch (type) {
            case OBJECT:
                attr = "<<unknown color>>";
                symbol = "<<unknown symbol>>";
                rarity = -1;
                OBJECTS.add(this);
                break;

            case EGO_ITEM:
                EGO_ITEMS.add(this);
                break;

            case ARTIFACT:
                ARTIFACTS.add(this);
                break;
        }

        // Every slot is filled here, so items built through the constructor start with an empty
        // accumulator for each group.
        for (int i = 0; i < flagAccum.length; ++i) {
            flagAccum[i] = new FlagAccum();
        }
    }

    /**
     * Copy all properties of another item; used in load() to clone the mimic cloak stub.
     */
    private void copyFrom(Item item) {
        // Used on a finished stub, so descrBuf is left null like any finished item, and
        // description is carried over directly.
        tval = item.tval;
        sval = item.sval;
        attr = item.attr;
        symbol = item.symbol;
        pval = item.pval;
        pval2 = item.pval2;
        ac = item.ac;
        dmg_dice = item.dmg_dice;
        level = item.level;
        wgt = item.wgt;
        rarity = item.rarity;
        cost = item.cost;

        to_pval = item.to_pval;
        to_hit = item.to_hit;
        to_dam = item.to_dam;
        to_ac = item.to_ac;

        activation = item.activation;
        power = item.power;
        fuelLite = item.fuelLite;

        description = item.description;
        descrBuf = null;

        egoPfx = item.egoPfx;
        egoBase = item.egoBase;
        specialGen = item.specialGen;
        egoTSVals.addAll(item.egoTSVals);

        knownFlags.addAll(item.knownFlags);
        matchFlags.addAll(item.matchFlags);
        flagsRequired.addAll(item.flagsRequired);
        flagsForbidden.addAll(item.flagsForbidden);

        // The accumulators are shared by reference, not copied, so every clone built from one stub
        // lists the same flag objects.
        for (int i = 0; i < FLAG_GRPS.length; ++i) {
            flagAccum[i] = item.flagAccum[i];
        }
    }

    /**
     * Find an object of a particular tval and sval.
     *
     * @param tval Object tval.
     * @param sval Object sval.
     * @return The (first found) object with specified tval and sval, or null if there is none.
     */
    public static Item get(int tval, int sval) {
        // Linear scan that returns the first match, so a later object with the same tval and sval
        // is never returned.
        for (Item item : OBJECTS) {
            if (item.tval == tval && item.sval == sval) {
                return item;
            }
        }

        return null;
    }

    /**
     * Find an item by idx value.
     *
     * @param idx   The idx sought.
     * @param which OBJECT, ARTIFACT, or EGO_ITEM: which list to search.
     * @return If an Item was found with the given idx, return that Item, else null.
     */
    public static Item getByIdx(int idx, int which) {
        // Any value other than OBJECT or EGO_ITEM searches ARTIFACTS.
        List<Item> list = which == OBJECT ? OBJECTS : which == EGO_ITEM ? EGO_ITEMS : ARTIFACTS;

        for (Item item : list) {
            if (item.idx == idx) {
                return item;
            }
        }

        return null;
    }

    /**
     * Get the tval of this Item.
     */
    public int getTval() {
        return tval;
    }

    /**
     * Get the sval of this Item.
     */
    public int getSval() {
        return sval;
    }

    /**
     * Get the pval of this Item.
     */
    public int getPval() {
        return pval;
    }

    /**
     * Get the set of flags that are known for this item.
     */
    public Set<String> getFlags() {
        // Callers get a read-only view; the set still changes if more F: lines are parsed into
        // this item.
        return Collections.unmodifiableSet(knownFlags);
    }

    /**
     * Can this ego-item be applied to an object with the specified tval and sval?
     *
     * @param tval tval of item to check.
     * @param sval sval of item to check.
     * @return Yes or no.
     */
    public boolean canBeUsedOn(int tval, int sval) {
        // An item with no valid T: ranges, including every plain object and artifact, answers
        // false for every tval and sval.
        for (EgoTSVal egoTSVal : egoTSVals) {
            if (egoTSVal.canBeUsedOn(tval, sval)) {
                return true;
            }
        }

        return false;
    }

    private void setAttrChar(char symbolChar, char attrChar) {
        // If Attr.COLOR has no text for the character, attr becomes null and entryText leaves out
        // the color and symbol part.
        this.attr = Attr.COLOR.getFlagText(Character.toString(attrChar));
        this.symbol = Character.toString(symbolChar);
    }

    private void setTSPVal(int tval, int sval, int pval, int pval2) {
        this.tval = tval;
        this.sval = sval;
        this.pval = pval;
        this.pval2 = pval2;
    }

    private void setBase1(int level, int rarity, int wgt, int cost) {
        this.level = level;
        this.rarity = rarity;
        // Ego items ignore the weight field of their W: line and keep weight 0.
        if (this.type != EGO_ITEM) {
            this.wgt = wgt;
        }

        this.cost = cost;
    }

    private void setBase2(int ac, String dmg_dice, int to_hit, int to_dam, int to_ac) {
        this.ac = ac;
        this.dmg_dice = dmg_dice;
        this.to_hit = to_hit;
        this.to_dam = to_dam;
        this.to_ac = to_ac;
    }

    private void setEgoBonus(int to_hit, int to_dam, int to_ac, int to_pval) {
        this.to_pval = to_pval;
        this.to_hit = to_hit;
        this.to_dam = to_dam;
        this.to_ac = to_ac;
    }

    private void setActivation(String act) {
        this.activation = act;
    }

    private void setPower(String pow) {
        this.power = pow;
    }

    private void addDescr(String line) {
        // Consecutive D: lines are joined with single spaces into one paragraph.
        descrBuf.append(descrBuf.length() == 0 ? "" : " ").append(line);
    }

    private void addEgoTSVals(String ok_tsvals) {
        // Ranges without a known base name are dropped without notice.
        EgoTSVal egoTSVal = new EgoTSVal(ok_tsvals);
        if (egoTSVal.isValid()) {
            egoTSVals.add(egoTSVal);
        }
    }

    private void setEgoPfx(boolean isPfx) {
        this.egoPfx = isPfx;
    }

    /**
     * Is the name of this ego-item placed before its ego-base in the entry name?
     *
     * @return Yes if the name of this Item comes before the ego-base descriptor.
     */
    public boolean isPrefixEgo() {
        return egoPfx;
    }

    private void accumFlag(int i, String entry) {
        if (flagAccum[i] == null) {
            flagAccum[i] = new FlagAccum();
        }

        flagAccum[i].add(entry);
    }

    private void newFlagProbGroup(int prob) {
        // Every group opens a subgroup with the same probability, and empty ones are later removed
        // by closeProbGrp or finish.
        for (FlagAccum accum : flagAccum) {
            if (accum != null) {
                accum.openProbGrp(prob);
            }
        }
    }

    /**
     * Return a user-readable form of a flag: change "SUST_STR" to "sustain str", for example. A
     * flag not found in any flag group is returned unchanged.
     *
     * @param flag The raw flag.
     * @param pval The pval of the Item on which this flag is being used, if known.
     * @return The flag's description.
     */
    public static String describeFlag(String flag, int pval) {
        // SPECIAL flags return their text as it is. Otherwise the first group containing the flag
        // decides the form: PVAL_BOOST flags are preceded by Util.plus(pval), other groups by
        // their singular prefix, and a flag found in no group is returned unchanged.
        if (SPECIAL.containsFlag(flag)) {
            return SPECIAL.getFlagText(flag);
        }

        for (int i = 0; i < FLAG_GRPS.length; ++i) {
            if (FLAG_GRPS[i] != null && FLAG_GRPS[i].containsFlag(flag)) {
                StringBuilder buf = new StringBuilder();

                if (FLAG_GRPS[i] == PVAL_BOOST) {
                    buf.append(Util.plus(pval)).append(' ');
                } else if (FLAG_GRP_PFX_SNGL[i].length() > 0) {
                    buf.append(FLAG_GRP_PFX_SNGL[i]).append(' ');
                }

                buf.append(FLAG_GRPS[i].getFlagText(flag));
                return buf.toString();
            }
        }

        return flag;
    }

    /**
     * Required and forbidden flags are stored as descriptions and added to matchFlags only, never
     * to knownFlags or the accumulators. They are described with the pval at the time of parsing,
     * so an I: line must come before r: lines for PVAL_BOOST text to show it.
     */
    private void addFlags(String line, int flagType) {
        String[] flagIds = Util.flagArray(line);

        if (flagType != FLAG_NORMAL) {
            List<String> spec = flagType == FLAG_REQUIRED ? flagsRequired : flagsForbidden;

            for (String flag : flagIds) {
                matchFlags.add(flag);
                spec.add(describeFlag(flag, pval));
            }

            return;
        }

        // Each plain flag is handled once: attribute flags set the color, FUEL_LITE and ACTIVATE
        // set fields, and any other flag goes to the first group that contains it, with the final
        // null slot catching the rest.
        FLAGS:
        for (String flag : flagIds) {
            matchFlags.add(flag);

            if (Attr.ATTR.containsFlag(flag)) {
                attr = Attr.ATTR.getFlagText(flag);
                knownFlags.add(flag);
            } else if (flag.equals("FUEL_LITE")) {
                fuelLite = true;
                knownFlags.add(flag);
            } else if (flag.equals("ACTIVATE")) {
                // An a: line read earlier keeps its text here, and an a: line read later
                // overwrites this placeholder.
                if (activation == null) {
                    activation = "unspecified effect";
                }

                knownFlags.add(flag);
            } else {
                for (int j = 0; j < FLAG_GRPS.length; ++j) {
                    if (FLAG_GRPS[j] == null || FLAG_GRPS[j].containsFlag(flag)) {
                        accumFlag(j, flag);

                        // Flags that are only granted with some probability are not known flags
                        if (!flagAccum[j].isInProbGrp() || flagAccum[j].curProb() >= 100) {
                            knownFlags.add(flag);
                        }

                        continue FLAGS;
                    }
                }
            }
        }
    }

    /**
     * Add info about the 'special' spawn location that can drop this uniquely-generated item, if
     * this is relevant for this Item (else ignored).
     *
     * @param loc Info on the item location.
     */
    public void addSpecialGen(SpecialGenLocation loc) {
        // The check uses knownFlags, so it only takes effect after the item's F: lines are loaded
        // and only if SPECIAL_GENE was outside any probability group.
        if (knownFlags.contains("SPECIAL_GENE")) {
            specialGen = loc;
        }
    }

    /**
     * For the PVAL_BOOST group the prefix is the signed bonus: to_pval for ego items, and pval
     * otherwise.
     */
    private String commaList(int i, boolean prependNL) {
        if (flagAccum[i] == null) {
            return "";
        }

        String pfx = FLAG_GRP_PFX[i];
        if (FLAG_GRPS[i] == PVAL_BOOST) {
            pfx = type == EGO_ITEM ? Util.egoPlus(to_pval) : Util.plus(pval);
        }

        return flagAccum[i].commaList(pfx, FLAG_GRPS[i], prependNL);
    }

    /**
     * Must run once after the item's last line: it fixes the description, closes open probability
     * groups so a trailing empty R: group disappears, and builds egoBase.
     */
    private void finish() {
        description = descrBuf.toString();
        descrBuf = null;

        for (FlagAccum accum : flagAccum) {
            if (accum != null) {
                accum.closeProbGrp();
            }
        }

        // Sorted base names are joined with "/" and known sets collapsed. "Hard armor/Soft armor"
        // becomes "Body armor", and "Axe/Bow/Hafted weapon/Polearm/Sword" becomes "Weapon/Bow";
        // the pattern with the gap runs first, and the exact one then catches the adjacent case.
        if (!egoTSVals.isEmpty()) {
            Collections.sort(egoTSVals);
            StringBuilder buf = new StringBuilder();

            for (EgoTSVal egoTSVal : egoTSVals) {
                buf.append(buf.length() == 0 ? "" : "/").append(egoTSVal.toString());
            }

            egoBase = buf.toString()
                    .replaceAll("Hard armor/Soft armor", "Body armor")
                    .replaceAll("Large Metal Shield/Shield of Deflection/Small Metal Shield",
                            "Metal Shield")
                    .replaceAll("Crown/Demonhorn/Helm", "Headwear")
                    .replaceAll("Axe/(.*)/Hafted weapon/Polearm/Sword", "Weapon/$1")
                    .replaceAll("Axe/Hafted weapon/Polearm/Sword", "Weapon")
                    .replaceAll("Arrows/Bolts/Shots", "Ammo");
        } else if (type == EGO_ITEM) {
            // Ego items without a valid T: range get "???" so egoName never reads a null base;
            // objects and artifacts keep egoBase null.
            egoBase = "???";
        }
    }

    /**
     * Return the user-readable name. A '&' at the beginning of the name marks where the "a/an"
     * should be placed; '~' marks where a plural 's' goes.
     *
     * @param addArticle If false, the return value will not contain the &-article.
     * @param capArticle If return value has an article, capitalize the leading A/An. Ignored if
     *                   addArticle is false.
     * @param plural     Replace each '~' with 's' rather than removing it.
     */
    public String objectName(boolean addArticle, boolean capArticle, boolean plural) {
        // The tval name comes before the item's own name unless FULL_NAME or INSTA_ART is set.
        // Rune names are bracketed instead: name "Fire" with "& Rune~" gives "& Rune~ [Fire]",
        // then "a Rune [Fire]" with an article, or "Runes [Fire]" without an article in plural.
        String work = name;
        String tvalName = TVALS.getFlagText(Integer.toString(tval));

        if (tvalName != null && !matchFlags.contains("FULL_NAME") &&
                !matchFlags.contains("INSTA_ART")) {
            if (tvalName.equals("& Rune~")) {
                work = "& Rune [" + work + "]";
            } else if (!tvalName.equals("& Mushroom~ of") || sval < 32) {
                // Mushrooms with sval 32 or above are shown without the tval name
                work = tvalName + " " + work;
            }
        } else if (tval == TV_TRAPKIT) {
            // Reached when no tval name was used, either because none exists or because FULL_NAME
            // or INSTA_ART is set, and the tval is the trap kit one.
            work = "& " + work + " Trap Kit";
        }

        if (!addArticle) {
            work = work.replaceFirst("^& ", "");
        } else if (matchFlags.contains("NORM_ART")) {
            work = work.replaceFirst("^& ", "The ");
        } else {
            // Only a capital vowel right after "& " selects "an"; a lowercase vowel gets "a".
            work = work.replaceFirst("^& ([AEIOU])", capArticle ? "An $1" : "an $1")
                    .replaceFirst("^& ", capArticle ? "A " : "a ");
        }

        work = work.replaceAll("~", plural ? "s" : "");
        return work;
    }

    /**
     * Report the name of an artifact, built from the name of its base object. The base name is
     * "???" if there is no object with the artifact's tval and sval.
     */
    private String artifactName() {
        // Depends on OBJECTS already being loaded. An artifact named "of Light" on a base object
        // named "Phial" gives "The Phial of Light".
        Item baseItem = get(tval, sval);
        String base = baseItem == null ? "???" : baseItem.objectName(false, false, false);
        return "The " + base + " " + name;
    }

    /**
     * Report the name of an egoItem.
     */
    private String egoName() {
        String work = name;
        // For the "Rod (main)" base, a name ending in " of " is turned around: "Power of " becomes
        // "of Power" before being combined with the base.
        if (egoBase.equals("Rod (main)") && name.endsWith(" of ")) {
            work = "of " + name.substring(0, name.length() - 4);
        }

        // X:B sets egoPfx, putting the ego name before the base; otherwise the base comes first.
        return egoPfx ? work + " " + egoBase : egoBase + " " + work;
    }

    /**
     * Report the name of an Item in a table of contents.
     */
    public String entryName() {
        switch (type) {
            case OBJECT:
                return objectName(true, true, false);
            case EGO_ITEM:
                return egoName();
            case ARTIFACT:
                return artifactName();
        }

        return "??? " + name;
    }

    /**
     * Is the flag a standard LITE flag? If so, what radius (in range 0-9) does it indicate?
     */
    public static int liteRadiusOfFlag(String flag) {
        // Only flags of exactly five characters count: "LITE3" gives 3, while "LITE" or "LITE10"
        // give 0.
        if (flag.startsWith("LITE") && flag.length() == 5 && Character.isDigit(flag.charAt(4))) {
            return Character.digit(flag.charAt(4), 10);
        }

        return 0;
    }

    /**
     * Describe light radius granted by this Item: null if no flags grant illumination.
     */
    private String descLiteRadius() {
        // Slot 0 of FLAG_GRPS is LITE, so only that accumulator is read for light radius.
        return flagAccum[0] == null ? null : flagAccum[0].getLiteRadiusDescr();
    }

    public String entryText(Modifiers mods) {
        // Lines are built in a fixed order: header with bonuses and glyph, level, weight and cost,
        // activation, power, light, flag groups, base requirements, special location, description
        // and set membership.
        StringBuilder buf = new StringBuilder(entryName());
        String liteRad = descLiteRadius();

        if (mods.showTSval()) {
            buf.append(" {").append(tval).append(':').append(sval).append('}');
        }

        // Ego items show their to-hit, to-damage and AC bonuses via Util.egoPlus; other items show
        // base AC, damage dice and plain signed bonuses.
        if (type == EGO_ITEM) {
            buf.append(" (").append(Util.egoPlus(to_hit)).append(',').append(Util.egoPlus(to_dam))
                    .append(") [").append(Util.egoPlus(to_ac)).append(']');
        } else {
            buf.append(" [").append(ac).append(',').append(Util.plus(to_ac)).append("] (")
                    .append(dmg_dice).append(") (").append(Util.plus(to_hit)).append(',')
                    .append(Util.plus(to_dam)).append(')');
        }

        if (pval != 0) {
            buf.append(" (").append(type == EGO_ITEM ? Util.egoPlus(pval) : Util.plus(pval))
                    .append(')');
        }

        if (attr != null) {
            buf.append(" (").append(attr).append(' ').append(symbol).append(')');
        }

        buf.append("\nLevel ").append(level);
        if (rarity >= 0) {
            buf.append(", rarity ").append(rarity);
        }

        // Weight is stored in tenths of a pound, so wgt 150 prints as "15.0 lb".
        buf.append(", weight ").append(wgt / 10.0).append(" lb, cost ").append(cost);

        if (activation != null) {
            buf.append("\nActivates for ").append(activation);
        }

        if (power != null) {
            buf.append("\nGrants power of ").append(power);
        }

        if (liteRad != null) {
            if (fuelLite) {
                buf.append("\nLight (radius ").append(liteRad).append("), when fueled");
            } else {
                buf.append("\nPermanent light (radius ").append(liteRad).append(')');
            }
        }

        // Starts at 1 because slot 0 (LITE) was already shown as the light radius line; the last,
        // unhandled slot is included.
        for (int i = 1; i < FLAG_GRP_PFX.length; ++i) {
            buf.append(commaList(i, true));
        }

        buf.append(Util.commaList("Required on base object: ", flagsRequired, null, true))
                .append(Util.commaList("Forbidden on base object: ", flagsForbidden, null, true));

        if (specialGen != null) {
            // With a guardian the text reads "Dropped by <monster> " and otherwise "Appears ", and
            // the location description follows either one.
            Monster m = specialGen.getGuardian();

            if (m != null) {
                buf.append("\nDropped by ").append(m.entryName()).append(' ');
            } else {
                buf.append("\nAppears ");
            }

            buf.append(specialGen.describe());
        }

        if (mods.showDescription() && description != null) {
            buf.append("\nDescription:  ").append(description);
        }

        if (mods.showSetInfo() && type == ARTIFACT) {
            ArtifactSet setInfo = ArtifactSet.get(idx);
            if (setInfo != null) {
                buf.append("\nMember of artifact set '").append(setInfo.getName()).append('\'');
                if (mods.showDescription()) {
                    buf.append(" (\"").append(setInfo.getDescription()).append("\")");
                }

                for (ArtifactSet.SetProperties flagMod : setInfo.getFlagMods(idx)) {
                    buf.append("\n").append(flagMod);
                }
            }
        }

        return buf.toString();
    }

    public boolean matches(Selector sel) {
        // Any one criterion is enough. Matching by glyph needs a one-character symbol, so the
        // object placeholder "<<unknown symbol>>" never matches by character.
        return sel.matchesByName(entryName()) ||
                sel.matchesByFlags(matchFlags) ||
                (symbol != null &&
                        symbol.length() == 1 &&
                        sel.matchesByChar(symbol.charAt(0))) ||
                (type == ARTIFACT &&
                        sel.matchesBySet(ArtifactSet.get(idx))) ||
                (sel.matchesByTSVal(tval, sval));
    }

    public static void load(int type, BufferedReader in) throws IOException {
        // Tracks the highest N: index seen so generated mimic cloaks get indexes after every
        // loaded one.
        int maxIdx = 0;

        Pattern patNew = Pattern.compile("^N:(\\d+):(.*)$");
        Pattern patAttrChar = Pattern.compile("^G:(.):(.)$");
        // The optional fourth field is pval2 and defaults to 0; I: lines ending in a SPELL= part
        // fail this pattern and are handled by the next one.
        Pattern patTSPval = Pattern.compile("^I:(\\d+):(\\d+):(-?\\d+)(?::(\\d+))?$");
        Pattern patTSPvalWithSpell = Pattern.compile("^I:(\\d+):(\\d+):(-?\\d+):SPELL=.*$");
        Pattern patFlagProb = Pattern.compile("^R:(\\d+)$");
        Pattern patBase1 = Pattern.compile("^W:(\\d+):(\\d+):(\\d+):(\\d+)$");
        Pattern patBase2 = Pattern.compile("^P:(-?\\d+):(\\d+d\\d+):(-?\\d+):(-?\\d+):(-?\\d+)$");
        Pattern patEgoBonus = Pattern.compile("^C:(-?\\d+):(-?\\d+):(-?\\d+):(-?\\d+)$");
        Pattern patActEffect = Pattern.compile("^a:HARDCORE=(.+)$");
        Pattern patActSpell = Pattern.compile("^a:SPELL=(.+)$");
        Pattern patPower = Pattern.compile("^Z:(.*\\S)\\s*$");
        Pattern patDescr = Pattern.compile("^D:(.*\\S)\\s*$");
        Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");
        Pattern patReqFlags = Pattern.compile("^r:N:(.*\\S)\\s*$");
        Pattern patForbidFlags = Pattern.compile("^r:F:(.*\\S)\\s*$");
        Pattern patEgoTSVals = Pattern.compile("^T:(\\d+:\\d+:\\d+)$");
        Pattern patEgoPfx = Pattern.compile("^X:([AB]):\\d+:\\d+$");

        Item current = null;
        String line;
        Matcher M;

        // The list is cleared before reading, so a second load of the same type replaces the
        // earlier items instead of appending to them.
        if (type == OBJECT) {
            OBJECTS.clear();
        } else if (type == EGO_ITEM) {
            EGO_ITEMS.clear();
        } else if (type == ARTIFACT) {
            ARTIFACTS.clear();
        }

        // Lines are trimmed and tested against the patterns in order; lines matching none, such as
        // comments or unknown keys, are skipped. A record line before the first N: line would call
        // a method on a null current.
        do {
            line = in.readLine();

            if (line == null) {
                break;
            }

            line = line.trim();

            // The previous item is finished before the next is created, so each item's accumulated
            // state is closed off before any line of the next record arrives.
            if ((M = patNew.matcher(line)).matches()) {
                if (current != null) {
                    current.finish();
                }

                int idx = Integer.parseInt(M.group(1));
                maxIdx = Math.max(maxIdx, idx);
                current = new Item(type, idx, M.group(2));
            } else if ((M = patAttrChar.matcher(line)).matches()) {
                current.setAttrChar(M.group(1).charAt(0), M.group(2).charAt(0));
            } else if ((M = patTSPval.matcher(line)).matches()) {
                int pval2 = M.group(4) == null ? 0 : Integer.parseInt(M.group(4));
                current.setTSPVal(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
                        Integer.parseInt(M.group(3)), pval2);
            } else if ((M = patTSPvalWithSpell.matcher(line)).matches()) {
                current.setTSPVal(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
                        Integer.parseInt(M.group(3)), 0);
            } else if ((M = patFlagProb.matcher(line)).matches()) {
                current.newFlagProbGroup(Integer.parseInt(M.group(1)));
            } else if ((M = patBase1.matcher(line)).matches()) {
                current.setBase1(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
                        Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)));
            } else if ((M = patBase2.matcher(line)).matches()) {
                current.setBase2(Integer.parseInt(M.group(1)), M.group(2),
                        Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)),
                        Integer.parseInt(M.group(5)));
            } else if ((M = patEgoBonus.matcher(line)).matches()) {
                current.setEgoBonus(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)),
                        Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)));
            } else if ((M = patActEffect.matcher(line)).matches()) {
                current.setActivation("effect '" + M.group(1) + "'");
            } else if ((M = patActSpell.matcher(line)).matches()) {
                current.setActivation("spell '" + M.group(1) + "'");
            } else if ((M = patPower.matcher(line)).matches()) {
                current.setPower(M.group(1));
            } else if ((M = patDescr.matcher(line)).matches()) {
                current.addDescr(M.group(1));
            } else if ((M = patFlags.matcher(line)).matches()) {
                current.addFlags(M.group(1), FLAG_NORMAL);
            } else if ((M = patReqFlags.matcher(line)).matches()) {
                current.addFlags(M.group(1), FLAG_REQUIRED);
            } else if ((M = patForbidFlags.matcher(line)).matches()) {
                current.addFlags(M.group(1), FLAG_FORBIDDEN);
            } else if ((M = patEgoTSVals.matcher(line)).matches()) {
                current.addEgoTSVals(M.group(1));
            } else if ((M = patEgoPfx.matcher(line)).matches()) {
                // "B" marks an ego name placed before its base, and "A" after it.
                current.setEgoPfx(M.group(1).equals("B"));
            }
        } while (true);

        // Finishes the last record, which no following N: line closes.
        if (current != null) {
            current.finish();
        }

        // The reader passed in is closed here after a normal read.
        in.close();

        if (type == OBJECT) {
            // See SV_MIMIC_CLOAK declaration
            Item stub = get(TV_CLOAK, SV_MIMIC_CLOAK);
            if (stub != null) {
                OBJECTS.remove(stub);

                for (String name : Util.getMimicryCloakNames()) {
                    Item cloak = new Item(OBJECT, ++maxIdx, name);
                    cloak.copyFrom(stub);
                }
            }
        }
    }
}
