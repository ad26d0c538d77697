/*
 * Sums what the current equipment in every available slot grants for each grid flag, giving a set
 * of active flags, per-flag pval totals and a combined light radius. Delta then compares two such
 * snapshots, typically before and after an equipment change, reporting which flags were gained or
 * lost and how the totals moved.
 */
package calreto.optimizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CombinedFlags {
	private final Set<String> flags;
	private final Map<String,Integer> pvals;
	private final int liteRadius;
	public CombinedFlags(CharSheetData data) {
		this.flags = new HashSet<String>();
		this.pvals = new HashMap<String,Integer>();
		List<CharSheetData.EquipSlot> equipSlots = data.getAvailSlots();
		int lrad = 0;
		for (String txt : CharSheetData.getGridFlagsText()) {
			String	flag = CharSheetData.getGridFlag(txt);
			boolean	isPvalFlag = CharSheetData.isPvalFlag(flag),
				isLite = flag.equals("LITE1");

			int pvalTotal = 0;
			for (CharSheetData.EquipSlot slot : equipSlots) {
				CharSheetData.Candidate item = data.getCurrentEquipment(slot.getKey());
				// An item counts for LITE1 either through the flag itself or through a positive
				// light radius, so a light source without the flag still adds its radius.
				if (item.hasFlag(flag) || (isLite && item.getLiteRadius() > 0)) {
					flags.add(flag);
					if (isPvalFlag)
						pvalTotal += item.getPval();
					else if (isLite)
						pvalTotal += item.getLiteRadius();
				}
			}
			// Player-intrinsic flags mark the flag active but add nothing to pvalTotal.
			if (data.hasPlayerFlag(flag))
				flags.add(flag);

			// Every pval flag gets an entry, even a zero total, so Delta sees its key.
			if (isPvalFlag)
				pvals.put(flag, pvalTotal);
			else if (isLite)
				lrad = pvalTotal;
		}
		this.liteRadius = lrad;
	}
	public boolean hasFlag(String flag) { return flags.contains(flag); }
	/**
	 * A flag with no entry reads as 0.
	 */
	public int getPvalOf(String flag) { Integer pval = pvals.get(flag); return pval == null ? 0 : pval; }
	public int getLiteRadius() { return liteRadius; }

	public static class Delta {
		private final Set<String> gainedFlags, lostFlags;
		private final Map<String,Integer> pvalDeltas;
		private final int liteDelta;
		public Delta(CombinedFlags cf1, CombinedFlags cf2) {
			this.gainedFlags = new HashSet<String>();
			this.gainedFlags.addAll(cf2.flags);
			this.gainedFlags.removeAll(cf1.flags);
			this.lostFlags = new HashSet<String>();
			this.lostFlags.addAll(cf1.flags);
			this.lostFlags.removeAll(cf2.flags);
			this.pvalDeltas = new HashMap<String,Integer>();
			// Deltas use cf1's keys only, e.g. pval 2 before and 5 after gives 3.
			for (String flag : cf1.pvals.keySet()) {
				int delta = cf2.getPvalOf(flag) - cf1.getPvalOf(flag);
				pvalDeltas.put(flag, delta);
			}
			this.liteDelta = cf2.liteRadius - cf1.liteRadius;
		}
		public boolean gainedFlag(String flag) { return gainedFlags.contains(flag); }
		public boolean lostFlag(String flag) { return lostFlags.contains(flag); }
		public int getPvalDelta(String flag) { Integer delta = pvalDeltas.get(flag); return delta == null ? 0 : delta; }
		public int getLiteDelta() { return liteDelta; }
	}
}
