/*
 * Defines what every browsable spoiler record provides: a display name, a text body shaped by
 * display toggles, and a test against one parsed search key. Selector turns one search token into
 * a single criterion, and each matchesBy* method tests one kind of data, returning false when its
 * own criterion was never set. Which of those methods an entry consults is left to its matches
 * implementation.
 */
package calreto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface SpoilerEntry {

	// --------------------------
	// getters/formatted content
	// --------------------------
	public abstract String entryName();

	public abstract String entryText(SpoilerEntry.Modifiers mods);

	// -----------------
	// lookup by parser
	// -----------------
	public abstract boolean matches(SpoilerEntry.Selector sel);

	/**
	 * Describes a special generated location by a text description, the monster guarding it and
	 * the item it awards.
	 */
	public interface SpecialGenLocation {
		public abstract String describe();

		public abstract Monster getGuardian();

		public abstract Item getPrize();
	}

	/**
	 * Display toggles read by entryText to decide which optional sections to include.
	 */
	public static interface Modifiers {
		public abstract boolean showDescription();

		public abstract boolean showSetInfo();

		public abstract boolean showPossessorInfo();

		public abstract boolean showTSval();
	}

	public static class Selector {
		private Pattern patInName = null;
		private List<String> flagsReq = null;
		private List<String> flagsForbid = null;
		private char matchChar = 0;
		/**
		 * A value of -2 marks tval and both sval bounds as unset, so matchesByTSVal then accepts
		 * only a caller passing tval -2 and sval -2.
		 */
		private int tval = -2;
		private int svalMin = -2;
		private int svalMax = -2;
		private Pattern patInSetName = null;
		private String matchEssence = null;
		private Pattern patInComponentName = null;

		public Selector() {
			// do nothing
		}

		/**
		 * The prefix of pat picks which one criterion is filled; every other field keeps its unset
		 * default. For example "tsval:3:1-4" sets tval 3 and sval range 1..4, while "tval:3"
		 * accepts any sval from 0 to 255. Text starting with "tsval:" that does not fit the full
		 * form sets nothing.
		 */
		public Selector(String pat) {
			if (pat.startsWith("flags:")) {
				String[] flags = pat.substring(6).split(",");
				flagsReq = new ArrayList<String>();
				flagsForbid = new ArrayList<String>();
				for (int i = 0; i < flags.length; ++i) {
					if (flags[i].startsWith("!")) {
						flagsForbid.add(flags[i].substring(1));
					} else {
						flagsReq.add(flags[i]);
					}
				}
			} else if (pat.startsWith("char:") && pat.length() == 6) {
				matchChar = pat.charAt(5);
			} else if (pat.startsWith("tval:") && pat.length() > 5) {
				// Non-digit text after "tval:" makes parseInt throw NumberFormatException.
				tval = Integer.parseInt(pat.substring(5));
				svalMin = 0;
				svalMax = 0xFF;
			} else if (pat.startsWith("tsval:")) {
				Pattern P = Pattern.compile("^tsval:(\\d+):(\\d+)(?:-(\\d+))?$");
				Matcher M = P.matcher(pat);
				if (M.matches()) {
					tval = Integer.parseInt(M.group(1));
					svalMin = svalMax = Integer.parseInt(M.group(2));
					if (M.group(3) != null) {
						svalMax = Integer.parseInt(M.group(3));
					}
				}
			} else if (pat.startsWith("set:")) {
				// The text after "set:" or "use:" is compiled as a regex, so invalid syntax throws
				// PatternSyntaxException.
				patInSetName = Pattern.compile(pat.substring(4), Pattern.CASE_INSENSITIVE);
			} else if (pat.startsWith("ess:")) {
				// Upper-cased, so matchesByEssence finds it only in a set holding upper-case
				// names.
				matchEssence = pat.substring(4).toUpperCase();
			} else if (pat.startsWith("use:")) {
				patInComponentName = Pattern.compile(pat.substring(4), Pattern.CASE_INSENSITIVE);
			} else if (pat.length() > 0) {
				// LITERAL makes regex characters in a plain word match as themselves.
				patInName = Pattern.compile(pat, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
			}
		}

		public boolean matchesByName(String name) {
			return patInName != null && patInName.matcher(name).find();
		}

		public boolean matchesByFlags(Set<String> flags) {
			// Both lists are created only by a "flags:" key. With "flags:A,!B", a set {A,C}
			// matches but {A,B} does not; names are compared case-sensitively.
			if (flagsReq != null && flagsForbid != null) {
				for (String flag : flagsReq) {
					if (!flags.contains(flag)) {
						return false;
					}
				}
				for (String flag : flagsForbid) {
					if (flags.contains(flag)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		public boolean matchesByChar(char c) {
			return matchChar != 0 && c == matchChar;
		}

		public boolean matchesByTSVal(int tval, int sval) {
			return this.tval == tval && sval >= svalMin && sval <= svalMax;
		}
		
		/**
		 * A find in either the set name or its description counts; a null setInfo gives false.
		 */
		public boolean matchesBySet(ArtifactSet setInfo) {
			return patInSetName != null && setInfo != null && (
					patInSetName.matcher(setInfo.getName()).find() ||
					patInSetName.matcher(setInfo.getDescription()).find());
		}

		public boolean matchesByEssence(Set<String> usedEssences) {
			return matchEssence != null && usedEssences.contains(matchEssence);
		}

		public boolean matchesByComponentName(String componentName) {
			return patInComponentName != null && patInComponentName.matcher(componentName).find();
		} 
	}

}
