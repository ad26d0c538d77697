/*
 * Holds two shared Util.FlagGroup constants, created once at class initialization.
 */
package calreto;

public final class Attr {
    public static final Util.FlagGroup COLOR = new Util.FlagGroup("attr.COLOR");
    public static final Util.FlagGroup ATTR  = new Util.FlagGroup("attr.ATTR");
}
