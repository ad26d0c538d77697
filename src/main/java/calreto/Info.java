/*
 * Loads every game info file from one directory into the static model classes in a fixed order,
 * reporting each step to progress listeners and then notifying load listeners. tryLoadFiles is the
 * only entry point. It hands each opened reader to a class loader, and it reads the wilderness map
 * itself into QuestFinderPane.MAP and its bounds. The listener lists and the version flag are
 * static, so they are shared by every caller.
 */
package calreto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Info
{

	/* Listener Interfaces */
	public interface LoadListener {
		void infoLoaded();
	}
	
	/**
	 * Gets setMaxProgress once before loading, then one loadProgress call per step, with positions
	 * counting up to that maximum.
	 */
	public interface ProgressListener {
		void setMaxProgress(int max);
		void loadProgress(int pos, String txt);		
	}

	
	/* Listener Lists */		
	private static final List<LoadListener> loadListeners = new ArrayList<LoadListener>(); 
	private static final List<ProgressListener> progressListeners = new ArrayList<ProgressListener>(); 
	/**
	 * Global flag that is only stored and returned here.
	 */
	private static boolean IS_V23 = false;

	public static boolean isVer23()	{ return IS_V23; }	
	public static void setVer23(boolean is_v23)	{ IS_V23 = is_v23; }

	
	
	/**
	 * Adding the same listener twice makes it notified twice; remove drops one occurrence.
	 */
	public static void addLoadListener(LoadListener listener)
	{
		loadListeners.add(listener);
	}
	
	
	public static void removeLoadListener(LoadListener listener)
	{
		loadListeners.remove(listener);
	}
	

	public static void addProgressListener(ProgressListener listener)
	{
		progressListeners.add(listener);
	}
	
	
	public static void removeProgressListener(ProgressListener listener)
	{
		progressListeners.remove(listener);
	}

	
	
	private static boolean infoFileExists(String path, String file)
	{
		File infoFile = new File(path, file);
		return infoFile.exists();
	}

	
	
	private static BufferedReader openInfoFile(String path, String file) throws IOException
	{
		return new BufferedReader(new FileReader(new File(path, file)));
	}

	
	
	private static void loadMap(String path) throws IOException
	{
		// Keeps only W:D: rows with their four-character prefix cut off. A line starting "?:["
		// stops collection until a line that is exactly "?:1", so rows inside such conditional
		// blocks are skipped.
		BufferedReader in = openInfoFile(path, "w_info.txt");
		
		// Wilderness map entry
		final String section = "W:D:";
		// Conditional block start; stops reading map lines
		final String eom = "?:[";
		// Resumes reading map lines
		final String recon = "?:1";
		
		String line;
		boolean live = true;
		
		final List<String> map = QuestFinderPane.MAP;
		map.clear();
		
		
		while ((line = in.readLine()) != null)
		{
			// While live is false, W:D: lines fall past every branch and are dropped.
			if (line.startsWith(section) && live)
			{
				map.add(line.substring(4));
			}
			else if (line.startsWith(eom))
			{
				live = false;
			}
			else if (line.equals(recon))
			{
				live = true;
			}
		}
		
		in.close();
		
		// For 66 rows of 198 characters, MAP_YMAX is 65 and MAP_XMAX is 197; with no rows,
		// map.get(0) throws IndexOutOfBoundsException.
		QuestFinderPane.MAP_YMAX = map.size()-1;
		QuestFinderPane.MAP_XMAX = map.get(0).length()-1;
	}
	
	
	
	private static void fireInfoLoaded()
	{
		for (LoadListener l : loadListeners)
		{
			l.infoLoaded();
		}
	}
	

	private static void fireLoadProgress(int pos, String txt)
	{
		for (ProgressListener l : progressListeners)
		{
			l.loadProgress(pos, txt);
		}
	}

	
	private static void fireSetMaxProgress(int max)
	{
		for (int i=0; i<progressListeners.size(); i++)
		{
			progressListeners.get(i).setMaxProgress(max);
		}
	}


	/* Attempts to parse info files into memory. Throws IOException if there's a problem.
	 * Calls fireInfoLoaded when finished. */
	public static void tryLoadFiles(String path) throws IOException
	{
		// There are 14 progress calls numbered 0 to 13, so "Done" is reported exactly at MAX.
		final int MAX = 13;
		int pos = 0;
		
		fireSetMaxProgress(MAX);
		
		fireLoadProgress(pos++, "Loading skill info...");
		Player.Skill.load(openInfoFile(path, "s_info.txt"));
		
		fireLoadProgress(pos++, "Loading ability info...");
		Player.Ability.load(openInfoFile(path, "ab_info.txt"));
		
		fireLoadProgress(pos++, "Loading player info...");
		Player.load(openInfoFile(path, "p_info.txt"));
				
		// Monsters and items load before dungeons and special levels, because those look up
		// Monster and Item by index.
		fireLoadProgress(pos++, "Loading monster info...");
		Monster.load(openInfoFile(path, "r_info.txt"));

		fireLoadProgress(pos++, "Loading object info...");
		Item.load(Item.OBJECT, openInfoFile(path, "k_info.txt"));

		fireLoadProgress(pos++, "Loading ego info...");
		Item.load(Item.EGO_ITEM, openInfoFile(path, "e_info.txt"));

		fireLoadProgress(pos++, "Loading artifact info...");
		Item.load(Item.ARTIFACT, openInfoFile(path, "a_info.txt"));

		fireLoadProgress(pos++, "Loading alchemy info...");
		AlchemyRecipe.load(openInfoFile(path, "al_info.txt"));
		
		fireLoadProgress(pos++, "Loading dungeon info...");
		Dungeon.load(openInfoFile(path, "d_info.txt"));

		fireLoadProgress(pos++, "Loading special level info...");
		// HashMap gives no fixed order here; level files that are absent are skipped without any
		// message.
		for (Map.Entry<String, String> entry : Dungeon.SPECIAL_LVLS.entrySet())
		{
			String levelFile = entry.getKey();
			if (infoFileExists(path, levelFile))
			{
				Dungeon.loadLevel(entry.getValue(), openInfoFile(path, levelFile));				
			}
		}
		
		fireLoadProgress(pos++, "Loading set info...");
		ArtifactSet.load(openInfoFile(path, "set_info.txt"));
		
		fireLoadProgress(pos++, "Loading wilderness map...");
		loadMap(path);
		
		fireLoadProgress(pos++, "Loading vault info...");
		VaultPane.load(openInfoFile(path, "v_info.txt"));

		fireLoadProgress(pos++, "Done");
		// Reached only if no loader threw; an IOException stops the remaining steps, and load
		// listeners are not told.
		fireInfoLoaded(); // Finished
	}


}
