/*
 * Checks loading of the info-file folder at STUB. The loads go through the config pane's path box
 * and through its private tryLoad. Each load fills the static Item, Monster, AlchemyRecipe, Player
 * and quest-map tables that the counts here assert on. It also checks that a folder missing
 * v_info.txt is refused and dropped from the list, and that loading twice keeps each entry once.
 */
package calreto;

import static org.junit.Assert.*;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Test;

public class InfoLoadTest
{
  static final String STUB = "stubs/tome/edit";

  @Test
  public void configPaneLoadsTheStandInFolderAndFillsEveryList() throws Exception
  {
    final List<String> progress = new ArrayList<String>();
    // Records every progress message so the test can check that loading ended with "Done".
    final Info.ProgressListener pl = new Info.ProgressListener()
    {
      public void setMaxProgress(final int max) { }
      public void loadProgress(final int pos, final String txt) { progress.add(txt); }
    };
    Info.addProgressListener(pl);
    try
    {
      final ConfigPane cfg = new ConfigPane();
      @SuppressWarnings("unchecked")
      final JComboBox<Object> path = Components.all(cfg, JComboBox.class).get(0);
      // Selecting a path in the first combo box starts the load; by the next line it has finished,
      // and the path is stored in the config under info_file_path.
      path.setSelectedItem(new File(STUB).getAbsolutePath());

      assertEquals("Done", progress.get(progress.size() - 1));
      assertEquals(new File(STUB).getAbsolutePath(), ToMESpoiler.config.getProperty("info_file_path"));
    }
    finally
    {
      // Unregistered in finally so that a failing assertion leaves no listener behind for later
      // tests.
      Info.removeProgressListener(pl);
    }
    // These counts are fixed by the contents of the STUB folder.
    assertEquals(36, Item.OBJECTS.size());
    assertEquals(8, Item.EGO_ITEMS.size());
    assertEquals(4, Item.ARTIFACTS.size());
    assertEquals(8, Monster.ENTRIES.size());
    assertEquals(10, AlchemyRecipe.RECIPES.size());
    assertEquals(10, Player.ENTRIES.size());
    assertTrue(Info.isVer23());
    // the mimic cloak stub gives way to one object per cloak name
    assertEquals("Mouse Fur", Item.get(35, 100).entryName());
    // the W:D line inside the ?:[ ... ?:1 block is skipped
    assertEquals(64, QuestFinderPane.MAP.size());
    assertEquals(79, QuestFinderPane.MAP_XMAX);
    assertEquals('1', QuestFinderPane.MAP.get(21).charAt(34));
  }

  @Test
  public void aFolderMissingAFileFailsWithIOException() throws Exception
  {
    final File dir = Files.createTempDirectory("tome").toFile();
    for (final File f : new File(STUB).listFiles()) { Files.copy(f.toPath(), new File(dir, f.getName()).toPath()); }
    // Browse... picks the only listed folder after it lost a file: the error dialog is reached, the folder leaves the list
    final ConfigPane cfg = new ConfigPane();
    // tryLoad is private and is reached by reflection; the first call, on a complete copy of the
    // folder, succeeds and lists the folder.
    final Method tryLoad = ConfigPane.class.getDeclaredMethod("tryLoad", String.class);
    tryLoad.setAccessible(true);
    tryLoad.invoke(cfg, dir.getPath());
    new File(dir, "v_info.txt").delete();
    try
    {
      tryLoad.invoke(cfg, dir.getPath());
      fail("loaded without v_info.txt");
    }
    catch (final InvocationTargetException x)
    {
      // A headless run throws HeadlessException when the error dialog opens, which proves the
      // failure path reached the dialog.
      assertTrue(x.getCause().toString(), x.getCause() instanceof HeadlessException);
    }
    // The folder that failed is removed, leaving the box empty.
    assertEquals(0, Components.all(cfg, JComboBox.class).get(0).getItemCount());
    try
    {
      Info.tryLoadFiles(dir.getPath());
      fail("loaded without v_info.txt");
    }
    catch (final IOException x)
    {
      assertTrue(x.getMessage().contains("v_info.txt"));
    }
  }

  @Test
  public void reloadingKeepsOneCopyOfEachEntry() throws Exception
  {
    // A second load over the same folder must replace entries, not append to them, so the recipe
    // count stays at 10.
    Info.tryLoadFiles(STUB);
    Info.tryLoadFiles(STUB);
    assertEquals(10, AlchemyRecipe.RECIPES.size());
    assertTrue(AlchemyRecipe.RECIPES.get(0).entryText(SpoilerTest.ALL).contains("2 Essences of Life"));
    final VaultPane vaults = new VaultPane();
    vaults.infoLoaded();
    assertEquals(3, Components.all(vaults, javax.swing.JList.class).get(0).getModel().getSize());
  }
}
