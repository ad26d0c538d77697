/*
 * Builds the list of alchemy recipes from a line-based data file and renders each as a spoiler
 * entry. `load` reads the file line by line. Each `I:` line adds essence amounts to a recipe keyed
 * by its tval and sval, made on first use through `get` and `LOOKUP`. Each `A:` line starts a new
 * recipe, and the `F:`, `x:`, `f:` and `D:` lines that follow modify that most recent recipe.
 * `entryName`, `entryText` and `matches` then turn a recipe's fields into display text through the
 * static flag groups, `Item` and `Monster`.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores alchemy related recipe data.  There are two general types of recipe:
 * those for artifacts and those for normal objects.  Recipes for normal
 * objects are also indexed by tval and sval so their essences can be
 * accumulated.
 */
public class AlchemyRecipe implements SpoilerEntry {
    
    /** A complete list of every alchemy recipe in the game. */
    public static final List<AlchemyRecipe> RECIPES = new ArrayList<>();
    
    /**
     * Flag groups that map keys to display text: `REMAINS` is looked up by a sval (or "any") and
     * by a corpse flag, `ESS_SVALS` by an upper-cased essence name, and `EGO_TVALS` by a tval.
     */
    private static final Util.FlagGroup REMAINS     = new Util.FlagGroup("alchemy.remains.types");
    private static final Util.FlagGroup ESS_SVALS   = new Util.FlagGroup("alchemy.essence.sval");
    private static final Util.FlagGroup EGO_TVALS   = new Util.FlagGroup("item.EGO_TVALS");

    private String description = "???";
    
    /**
     * For recipes built from `I:` lines, pval, level and exp stay 0, and a level of 0 keeps the
     * component text out of both `entryText` and `matches`.
     */
    private final int tval, sval;
    private final int pval, level, exp;
    
    /**
     * A non-null `artifactFlag` makes `entryName` label the recipe as an artifact flag or
     * activation; both setters write this one field, so the last `F:` or `x:` line read wins.
     */
    private String artifactFlag = null;
    private boolean artifactFlagIsActivation = false;
    private String corpseFlag = null;
    private final Map<String,Integer> essences;
    
    /**
     * Constructor for essence recipes, whose description comes from the matching item when one
     * exists.
     */
    private AlchemyRecipe(int tval, int sval) {
        this.tval = tval;
        this.sval = sval;
        
        this.exp = this.level = this.pval = 0;
        
        essences = new HashMap<>();
        
        Item item;
        // tval 1 means the sval is an item index rather than an sval
        if (tval == 1) {
            item = Item.getByIdx(sval, Item.EGO_ITEM);
        } else {
            item = Item.get(tval, sval);
        }
        if (item != null) {
            description = item.entryName();
        } else {
            this.description = "??? (" + tval + "/" + sval + ")";
        }
        
        // Both constructors register the new recipe here, but only this kind is also indexed in
        // `LOOKUP`, and only through `get`.
        RECIPES.add(this);
    }
    
    /**
     * Constructor for `A:` recipes; the description stays at its default until a `D:` line sets
     * it.
     */
    private AlchemyRecipe(
            int tval, int sval, int pval, int level, int exp
    ) {
        this.tval = tval;
        this.sval = sval;
        this.pval = pval;    
        this.level = level;
        this.exp = exp;
        
        essences = new HashMap<>();
        
        RECIPES.add(this);
    }
    
    private void addEssences(int amt, String essence)
    {
        // Keys are upper-cased so amounts merge across case: adding 2 "fire" and then 3 "FIRE"
        // stores FIRE=5.
        String ess = essence.toUpperCase();
        Integer prevAmt = essences.get(ess);
        if (prevAmt != null)
            amt += prevAmt;
        essences.put(ess, amt);
    }
    
    private void setArtifactFlag(String flag) {
        this.artifactFlag = flag;
        this.artifactFlagIsActivation = false;
    }
    
    private void setArtifactActivation(String flag) {
        this.artifactFlag = flag;
        this.artifactFlagIsActivation = true;
    }
    
    private void setCorpseFlag(String flag) {
        this.corpseFlag = flag;
    }
    
    private void setRecipeDescription(String descr) {
        this.description = descr;
    }
    
    @Override
    public String entryName() {
        if (artifactFlag != null) {
            StringBuilder buf = new StringBuilder();
            if (artifactFlagIsActivation)
                buf.append("Artifact activation:  ");
            else
                buf.append("Artifact flag:  ");
            return buf.append(description).toString();
        } else
            return description;
    }
    
    @Override
    public String entryText(Modifiers mods) {
        // The skill level goes straight after the name, while exp, essences and the component are
        // collected in `parts` and joined by `Util.commaList`.
        StringBuilder buf = new StringBuilder(entryName());
        
        List<String> parts = new LinkedList<>();
        
        if (level > 0)
            buf.append(" (available at skill ").append(level).append(')');
        if (exp > 0)
            parts.add(exp + " exp");
        
        // Essences come out in `HashMap` order, which is not the order they were read in.
        for (Map.Entry<String,Integer> entry: essences.entrySet()) {
            String ess = entry.getKey(), essName = ess;
            int amt = entry.getValue();
            
            // When the essence has an entry in `ESS_SVALS`, that entry's text is parsed as an int
            // sval and the item with tval 4 and that sval supplies the name, plural when the
            // amount is not 1 (for example 3).
            if (ESS_SVALS.containsFlag(ess)) {
                int sval = Integer.parseInt(ESS_SVALS.getFlagText(ess));
                Item item = Item.get(4, sval);
                if (item != null)
                    essName = item.objectName(false, false, amt != 1);
            }
            parts.add(amt + " " + essName);
        }
        // Essence recipes have level 0, so only `A:` recipes with a positive level and tval list
        // their component.
        if (level > 0 && tval > 0)
            parts.add(describeComponent());
        buf.append(Util.commaList("  ", parts, null, true));
        
        return buf.toString();
    }
    
    @Override
    public boolean matches(Selector sel) {
        // Any one of the four tests is enough for a match; for recipes with no artifact flag, the
        // singleton set holds null.
        return sel.matchesByName(description) ||
               sel.matchesByFlags(Collections.singleton(artifactFlag)) ||
               sel.matchesByEssence(essences.keySet()) ||
               (level > 0 && sel.matchesByComponentName(describeComponent()));
    }

    private String describeComponent() {
        // Picks one of three forms by tval and sval. For example, tval 9, sval -1, pval 0 and no
        // corpse flag give the `REMAINS` text for "any" followed by " of any monster".
        StringBuilder buf = new StringBuilder();
        // tval 9 denotes monster remains
        if (this.tval == 9) {
            String key = (sval < 0) ? "any" : Integer.toString(sval);
            buf.append(REMAINS.getFlagText(key)).append(" of ");
            // A positive pval names a specific monster; otherwise the corpse flag, if any, is
            // shown through `REMAINS` or as a raw flag.
            if (this.pval > 0) {
                buf.append(Monster.get(pval).entryName());
            } else if (corpseFlag == null) {
                buf.append("any monster");
            } else if (REMAINS.containsFlag(corpseFlag)) {
                buf.append(REMAINS.getFlagText(corpseFlag));
            } else {
                buf.append("monster with flag ").append(corpseFlag);
            }
        } else if (this.sval < 0) {
            /* Recipe from any generic item of the proper type */
            String tval_ = Integer.toString(tval);
            if (EGO_TVALS.containsFlag(tval_))
                buf.append(EGO_TVALS.getFlagText(tval_));
            else
                buf.append("object with tval ").append(tval_);
        } else {
            Item item = Item.get(tval, sval);
            if (item != null)
                buf.append(item.entryName());
            else
                buf.append("unknown object (").append(tval).append('/').append(sval).append(')');
        }
        
        return buf.toString();
    }
    
    /**
     * Index of essence recipes keyed as "tval:sval", for example "1:42", so that repeated `I:`
     * lines for one pair add to a single recipe.
     */
    private static final Map<String,AlchemyRecipe> LOOKUP = new HashMap<>();
    
    private static AlchemyRecipe get(int tval, int sval) {
        String key = ""+tval+":"+sval;
        AlchemyRecipe recipe = LOOKUP.get(key);
        if (recipe == null) {
            recipe = new AlchemyRecipe(tval, sval);
            LOOKUP.put(key, recipe);
        }
        
        return recipe;
    }
    
    
    /**
     * Load alchemy recipe data from ToME's alchemy info file.
     * 
     * @param in A <code>BufferedReader</code> linked to the alchemy info file.
     * @throws IOException If input from the reader fails.
     */
    public static void load(BufferedReader in)
        throws IOException
    {
        // `I:` holds tval, sval, amount and essence word. In `A:`, the first number and the 0/1
        // field are not captured; sval, pval and exp may be negative.
        final Pattern patEssences  = Pattern.compile("^I:(\\d+):(\\d+):(\\d+):(\\w+)$");
        final Pattern patArtRecipe = Pattern.compile("^A:\\d+:(\\d+):(-?\\d+):(-?\\d+):[01]:(\\d+):(-?\\d+)$");
        final Pattern patArtFlag   = Pattern.compile("^F:(.*)$");
        final Pattern patArtAct    = Pattern.compile("^x:(.*)$");
        final Pattern patArtCorpseFlag = Pattern.compile("^f:(.*)$");
        final Pattern patArtRecipeDesc = Pattern.compile("^D:(.*)$");
        
        // The most recent `A:` recipe; every `F:`, `x:`, `f:` and `D:` line modifies this one.
        AlchemyRecipe current = null;
        String line;
            
        // Clearing both collections lets a second load replace the data instead of appending to
        // it.
        RECIPES.clear();
        LOOKUP.clear();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            
            Matcher M;
            
            // Patterns are tried in order, and lines that match none of them are skipped.
            if ((M = patEssences.matcher(line)).matches()) {
                
                int tval = Integer.parseInt(M.group(1));
                int sval = Integer.parseInt(M.group(2));
                int amt  = Integer.parseInt(M.group(3));
                String essence = M.group(4);
                
                get(tval, sval).addEssences(amt, essence);
                
            } else if ((M = patArtRecipe.matcher(line)).matches()) {
                
                int tval = Integer.parseInt(M.group(1));
                int sval = Integer.parseInt(M.group(2));
                int pval = Integer.parseInt(M.group(3));
                
                int level = Integer.parseInt(M.group(4));
                int exp = Integer.parseInt(M.group(5));
                
                current = new AlchemyRecipe(tval, sval, pval, level, exp);
                
            } else if ((M = patArtFlag.matcher(line)).matches()) {
                
                current.setArtifactFlag(M.group(1));
                
            } else if ((M = patArtAct.matcher(line)).matches()) {
                
                current.setArtifactActivation(M.group(1));
                
            } else if ((M = patArtCorpseFlag.matcher(line)).matches()) {
                
                current.setCorpseFlag(M.group(1));
                
            } else if ((M = patArtRecipeDesc.matcher(line)).matches()) {
                
                current.setRecipeDescription(M.group(1));
                
            }
        }
        
        // The reader passed in is closed here, so callers must not reuse it.
        in.close();
    }
}
