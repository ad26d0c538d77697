package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An object representing a set of artifacts which provide extra
 *  bonuses when a certain number of items from the set are carried.
 */
public class ArtifactSet {
    /* Secondary index for quick look-ups from an artifact index into
     * its set.
     */
    private static final Map<Integer,ArtifactSet> byIdx = new HashMap<Integer,ArtifactSet>();
    
    /** The name of the set. */
    private final String name;
    
    /** Modifiers that come with having 'needed' or more of the set's artifacts. */
    public static class SetProperties {
        /**
         * set_size is not final because the number of artifacts is known only after finish().
         */
        private final int needed, pval;
        private int set_size;
        private final List<String> flags;
        
        SetProperties(int needed, int pval) {
            this.set_size = 0;
            this.needed = needed;
            this.flags = new ArrayList<String>();
            this.pval = pval;
        }
        
        void addFlag(String flag) {
            // The flag text is built from this threshold's pval, so pval must be set before any
            // flag is added.
            flags.add(Item.describeFlag(flag, pval));
        }
        
        void setSetSize(int size) {
            this.set_size = size;
        }
        
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(Integer.toString(needed));
            // For needed 3 of 5: "Extra flags if 3 or more set members equipped: ...". For needed
            // 2 of 2 the text "all 2" becomes "both".
            if (needed >= set_size) {
                buf.insert(0, "all ");
                if (set_size == 2)
                    buf.replace(0, buf.length(), "both");
            } else
                buf.append(" or more");
            buf.insert(0, "Extra flags if ");
            buf.append(" set members equipped: ");
            return Util.commaList(buf.toString(), flags, null, false);
        }
    }
    
    /** The set's general description. */
    private String description = "";
    
    /** The properties that come with having <b>N</b> or more artifacts from
     *  the set equipped.
     */
    private final Map<Integer,List<SetProperties>> properties;
    
    /**
     * Holds the thresholds of the most recently added artifact. addFlags appends to the last of
     * them, so F: lines must follow a P: line.
     */
    private List<SetProperties> flags = null;
    
    public ArtifactSet(String name) {
        this.properties = new HashMap<Integer,List<SetProperties>>();
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String descr) {
        this.description = descr;
    }
    
    /**
     * Each call adds one threshold, so an artifact can have several. If two sets list the same
     * index, byIdx keeps the last set loaded.
     */
    public void addArtifact(int idx, int needed, int pval) {
        final Integer key = idx;
        flags = properties.get(key);
        if (flags == null) {
            flags = new ArrayList<SetProperties>();
            properties.put(key, flags);
            byIdx.put(key, this);
        }
        
        flags.add(new SetProperties(needed, pval));
    }
    
    public void addFlags(String line) {
        final String[] flagIds = Util.flagArray(line);
        SetProperties props = flags.get(flags.size() - 1);
        for (int i = 0; i < flagIds.length; ++i) {
            props.addFlag(flagIds[i]);
        }
    }
    
    /**
     * The set size is the number of distinct artifact indices, not the number of P: lines.
     */
    public void finish() {
        final int N = properties.size();
        for (List<SetProperties> list: properties.values())
            for (SetProperties props: list)
                props.setSetSize(N);
    }
    
    public List<SetProperties> getFlagMods(int idx) {
        return properties.get(idx);
    }
    
    public static ArtifactSet get(int idx) {
        return byIdx.get(idx);
    }
    
    /**
     * Load artifact set data from ToME's set info file.
     * <p>
     * The modifiers for each artifact don't get the full size of the set
     * associated with them until <code>finish</code> has been called for
     * the set, which happens once all of its data has been read.
     * 
     * @param in A <code>BufferedReader</code> linked to the set info file.
     * @throws IOException If input from the reader fails.
     */
    public static void load(BufferedReader in)
        throws IOException
    {
        final Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
        final Pattern patDescr = Pattern.compile("^D:(.*\\S)\\s*$");
        // P: fields are artifact index, number needed, pval.
        final Pattern patArti = Pattern.compile("^P:(\\d+):(\\d+):(\\d+)$");
        final Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");
        
        ArtifactSet current = null;
        String line;

        while ((line = in.readLine()) != null) {
            line = line.trim();
            
            Matcher M;
            
            if ((M = patNew.matcher(line)).matches()) {
                
                // The previous set is finished before the next one starts so its sizes are
                // correct.
                if (current != null)
                    current.finish();
                
                current = new ArtifactSet(M.group(1));
                
            } else if ((M = patDescr.matcher(line)).matches()) {
                
                // Each D: line replaces the previous one, so only the last is kept.
                current.setDescription(M.group(1));
                
            } else if ((M = patArti.matcher(line)).matches()) {
                
                current.addArtifact(Integer.parseInt(M.group(1)),
                                    Integer.parseInt(M.group(2)),
                                    Integer.parseInt(M.group(3)) );
                
            } else if ((M = patFlags.matcher(line)).matches()) {
                
                current.addFlags(M.group(1));
                
            }
        }
        // The last set has no following N: line, so it is finished here.
        if (current != null) {
            current.finish();
            current = null;
        }
        
        in.close();
    }
}
