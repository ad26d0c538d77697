/*
 * Formats game text from the "calreto.flags" resource bundle and from number arrays. FlagGroup
 * collects the bundle entries under one key prefix, so commaList can swap raw flag names for their
 * display text while joining a list into a sentence. bodyParts turns slot counts into phrases that
 * commaList can then join. intArray and flagArray split colon- and pipe-separated lines.
 */
package calreto;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public final class Util
{
  /**
   * Loaded once, when the class is initialised; if the bundle cannot be found, getBundle throws
   * and the class fails to initialise.
   */
  private static final ResourceBundle FLAG_DATA = ResourceBundle.getBundle("calreto.flags");

  public static final class FlagGroup
  {
    private final Map<String, String> text = new HashMap<String, String>();

    public FlagGroup(final String grpKey)
    {
      // The cut skips the prefix and one separator character after it, so group "obj" with key
      // "obj.FIRE" stores "FIRE".
      final int N = grpKey.length()+1;
      final Enumeration<String> E = FLAG_DATA.getKeys();
      while (E.hasMoreElements())
      {
        final String flagKey = E.nextElement();
        if (flagKey.startsWith(grpKey))
        {
          final String key = flagKey.substring(N);
          this.text.put(key, FLAG_DATA.getString(flagKey));
        }
      }
    }

    public int size() { return this.text.size(); }
    public boolean containsFlag(final String flag) { return this.text.containsKey(flag); }
    public String getFlagText(final String flag) { return this.text.get(flag); }
  }


  public static String[] getMimicryCloakNames()
  {
    // The regex also strips whitespace around each comma, so "a , b" yields "a" and "b".
    return FLAG_DATA.getString("mimicry_cloaks").split("\\s*,\\s*");
  }


  /**
   * Each row gives the zero-count form, the singular and the plural; a null plural marks a part
   * that is never counted, and a null zero form falls back to the plural.
   */
  private static final String[][] BODY_PART_TXT = {
    {null, "weapon", "weapons"},       {null, "bow", null},           {null, "body armor", null},
    {null, "cloak", null},             {null, "light", null},
    {null, "quiver", null},            {null, "ring", "rings"},       {null, "helm", "helms"},
    {null, "amulet", "amulets"},       {null, "shield", "shields"},   {"gloves", "pair of gloves", "pairs of gloves"},
    {null, "digger/tool", null},       {"boots", "pair of boots", "pairs of boots"},
    {null, "symbiote", null},
  };
  /**
   * Maps each BODY_PART_TXT row to a slot of the counts array, and several rows share a slot, so
   * callers must pass at least six counts.
   */
  private static final int[] BODY_PART_IDX = {0,0,1,1,1,1,3,4,4,2,2,2,5,1};


  public static <T> String commaList(final String pfx, final List<T> list,
                                     final FlagGroup flagText, final boolean prependNL)
  {
    boolean first = true;
    final StringBuffer buf = new StringBuffer(pfx);
    // A group with exactly two texts joins items with " or " instead of commas.
    final String sep = (flagText != null && flagText.size() == 2) ? " or " : ", ";
    if (list != null && !list.isEmpty())
    {
      if (pfx.length() > 0) { buf.append(" "); }
      for (final T t : list)
      {
        String flag = t.toString();
        if (flagText != null && flagText.containsFlag(flag)) { flag = flagText.getFlagText(flag); }
        buf.append(first?"":sep).append(flag);
        first = false;
      }
      // Capitalises the prefix if there is one, otherwise the first item.
      buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
      if (prependNL) { buf.insert(0, "\n"); }
      return buf.toString();
    }
    return "";
  }


  public static int[] intArray(final String line) { return intArray(line, 999999); }


  public static int[] intArray(final String line, final int maxEntries)
  {
    final String[] parts = line.split(":");
    // Extra parts are dropped, so "1:2:3" with a limit of 2 gives {1,2}.
    final int[] nums = new int[Math.min(parts.length, maxEntries)];
    for (int i = 0; i < parts.length && i < nums.length; ++i)
    {
      nums[i] = Integer.parseInt(parts[i]);
    }
    return nums;
  }


  public static String plus(final int n) { return (n >= 0 ? "+" : "") + Integer.toString(n); }

  public static String egoPlus(final int n)
  {
    // Gives "+0", "+1", "+1-3" for 3 and "-2" for -2.
    return (n<0 ? "" : (n <= 1 ? "+":"+1-")) + Integer.toString(n);
  }


  public static String[] flagArray(final String line) { return line.split("\\s*\\|\\s*"); }


  public static List<String> bodyParts(final int[] bodyParts, final boolean delta)
  {
    final List<String> parts = new LinkedList<String>();
    for (int i = 0; i < BODY_PART_IDX.length; ++i)
    {
      final int n = bodyParts[BODY_PART_IDX[i]];
      final boolean singular = BODY_PART_TXT[i][2] == null;
      final String part;
      if (singular || n == 1) { part = BODY_PART_TXT[i][1]; }
      else
      {
        part = (n == 0 && BODY_PART_TXT[i][0] != null) ? BODY_PART_TXT[i][0] : BODY_PART_TXT[i][2];
      }
      if (delta)
      {
        // Delta mode lists only nonzero counts, with a sign, as in "+2 rings".
        if (n != 0) { parts.add(Util.plus(n) + " " + part); }
      }
      else
      {
        // Gives "no rings", "2 rings", or the bare name for a part that is never counted.
        parts.add(n == 0 ? "no " + part : (singular ? part : n+" "+part));
      }
    }
    return parts;
  }
}
