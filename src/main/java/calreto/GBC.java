/*
 * Builds GridBagConstraints through chained calls: the static xy factory creates an instance with
 * its grid cell set, and each instance method sets one group of fields and returns the same object
 * so further settings can follow in one expression. Short constants mirror the standard anchor and
 * fill values, and the short-named methods simply delegate to their longer counterparts.
 */
package calreto;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GBC extends GridBagConstraints
{
	private static final long serialVersionUID = 4269L;

	/**
	 * Anchor values, for use with anchor or anc, that place a component inside its cell when the
	 * cell is larger than the component.
	 */
	public static final int N = GridBagConstraints.NORTH;
	public static final int S = GridBagConstraints.SOUTH;
	public static final int E = GridBagConstraints.EAST;
	public static final int W = GridBagConstraints.WEST;
	public static final int NE = GridBagConstraints.NORTHEAST;
	public static final int NW = GridBagConstraints.NORTHWEST;
	public static final int SE = GridBagConstraints.SOUTHEAST;
	public static final int SW = GridBagConstraints.SOUTHWEST;
	public static final int C = GridBagConstraints.CENTER;
	public static final int PS = GridBagConstraints.PAGE_START;
	public static final int PE = GridBagConstraints.PAGE_END;
	public static final int LS = GridBagConstraints.LINE_START;
	public static final int LE = GridBagConstraints.LINE_END;
	public static final int FLS = GridBagConstraints.FIRST_LINE_START;
	public static final int FLE = GridBagConstraints.FIRST_LINE_END;
	public static final int LLS = GridBagConstraints.LAST_LINE_START;
	public static final int LLE = GridBagConstraints.LAST_LINE_END;

	/**
	 * Fill values, for use with fill or fl; HV stretches the component both ways.
	 */
	public static final int H = GridBagConstraints.HORIZONTAL;
	public static final int V = GridBagConstraints.VERTICAL;
	public static final int HV = GridBagConstraints.BOTH;
	public static final int NO = GridBagConstraints.NONE;

	/**
	 * Kept private so every instance starts from xy with a grid position set.
	 */
	private GBC()
	{
		super();
	}

	public static GBC xy(int x, int y)
	{
		GBC gbc = new GBC();
		gbc.gridx = x;
		gbc.gridy = y;
		return gbc;
	}

	/**
	 * Number of grid cells the component spans across and down.
	 */
	public GBC wh(int w, int h)
	{
		gridwidth = w;
		gridheight = h;
		return this;
	}

	public GBC fill(int fill)
	{
		this.fill = fill;
		return this;
	}
	public GBC fl(int fill) { return fill(fill); } // alias

	public GBC pad(int x, int y)
	{
		ipadx = x;
		ipady = y;
		return this;
	}

	/**
	 * Keeps a reference to the given Insets object rather than a copy of it.
	 */
	public GBC inset(Insets insets)
	{
		this.insets = insets;
		return this;
	}
	public GBC in(Insets insets) { return inset(insets); } // alias

	/**
	 * h sets both left and right, v sets both top and bottom; inset(4, 2) yields Insets(2, 4, 2,
	 * 4).
	 */
	public GBC inset(int h, int v)
	{
		insets = new Insets(v, h, v, h);
		return this;
	}
	public GBC in(int h, int v) { return inset(h, v); }

	public GBC inset(int t, int l, int b, int r)
	{
		insets = new Insets(t, l, b, r);
		return this;
	}
	public GBC in(int t, int l, int b, int r) { return inset(t, l, b, r); }

	public GBC anchor(int anchor)
	{
		this.anchor = anchor;
		return this;
	}
	public GBC anc(int anchor) { return anchor(anchor); } // alias

	/**
	 * Weights share out extra container space; a weight of 0 on an axis gives that component none
	 * of it.
	 */
	public GBC wgt(double x, double y)
	{
		weightx = x;
		weighty = y;
		return this;
	}
}
