/*
 * Builds the program's main window, a frame whose tabs hold the configuration, skill, equipment,
 * spoiler, vault, quest and help panes, and keeps a shared Properties object saved in a
 * per-platform file. main reads an optional -geometry argument and hands over to realMain on the
 * Swing event thread. realMain loads the saved properties, builds, packs, places and shows the
 * frame, then calls loadData on a new thread so loading does not block the event thread. The close
 * hook writes the properties back before the application exits.
 */
package calreto;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ToMESpoiler extends JFrame
{
  private static final long serialVersionUID = 42L;

  /**
   * Both flags test the prefix of the os.name system property; when neither matches, the
   * Unix-style dot file in the home directory is used.
   */
  public static final boolean IS_MAC = System.getProperty("os.name").startsWith("Mac OS");
  public static final boolean IS_WIN = System.getProperty("os.name").startsWith("Windows");


  /**
   * Shared by the whole program: filled once in realMain before the window exists and written out
   * whole by saveConfig.
   */
  public static final Properties config = new Properties();
  private static final File oldConfigFile = new File(System.getProperty("user.home"), "jtomespoiler.properties");
  private static final File configFile;

  /**
   * Chooses the config location once per run: on macOS ~/Library/Application
   * Support/JToMESpoiler/jtomespoiler.properties, on Windows
   * ~/JToMESpoiler/jtomespoiler.properties, elsewhere ~/.jtomespoilerrc.
   */
  static
  {
    final File homeDir = new File(System.getProperty("user.home"));
    final File configDir;
    final String configFileName;
    if      (IS_MAC) { configDir = new File(homeDir, "Library/Application Support/JToMESpoiler"); configFileName = "jtomespoiler.properties"; }
    else if (IS_WIN) { configDir = new File(homeDir, "JToMESpoiler"); configFileName = "jtomespoiler.properties"; }
    else             { configDir = homeDir;                                configFileName = ".jtomespoilerrc";         }
    // If the directory cannot be created, nothing is reported here; a later save then fails with
    // an IOException and shows the error dialog.
    if (!configDir.exists())
    {
      try { configDir.mkdirs(); }
      catch (final SecurityException x) { }
    }
    configFile = new File(configDir, configFileName);
  }


  private final ConfigPane cfg;
  private final HelpPane help;


  public ToMESpoiler()
  {
    super("JTomeSpoiler -- ToME 2.x.x Spoilers");

    final JTabbedPane tabs = new JTabbedPane();
    final SkillAllocationPane skills = new SkillAllocationPane();
    final SpoilerPane spoilers = new SpoilerPane();
    final QuestFinderPane quest = new QuestFinderPane();
    final VaultPane vaults = new VaultPane();
    this.cfg = new ConfigPane();
    this.help = new HelpPane();

    // Listeners are registered in the constructor, before loadData starts on its own thread, so
    // every pane is already listening when loading begins.
    Info.addProgressListener(this.cfg);
    Info.addLoadListener(skills);
    Info.addLoadListener(spoilers);
    Info.addLoadListener(quest);
    Info.addLoadListener(vaults);

    tabs.add("Configuration", this.cfg);
    tabs.add("Skill alloc", skills);
    tabs.add("Equip", new OptimizerPane());
    tabs.add("Spoilers", spoilers);
    tabs.add("Vaults", vaults);
    tabs.add("Find quest", quest);
    tabs.add("Help", this.help);

    this.getContentPane().add(tabs);

    // Window listeners are notified before JFrame applies EXIT_ON_CLOSE, so the save finishes
    // before the JVM exits.
    final WindowAdapter closeHook = new WindowAdapter()
    {
      @Override
      public void windowClosing(final WindowEvent e)
      {
        ToMESpoiler.this.saveConfig();
        super.windowClosing(e);
      }
    };
    this.addWindowListener(closeHook);
  }


  /**
   * Runs off the event thread; the configuration pane's load comes first, then the help pane's
   * first page.
   */
  public void loadData()
  {
    cfg.tryLoadViaConfig();
    help.loadInitialPage();
  }


  /**
   * Overwrites the file with every current property; on failure the user sees the path and
   * message, but the window still closes.
   */
  private void saveConfig()
  {
    try (final FileOutputStream out = new FileOutputStream(configFile))
    {
      config.store(out, "JTomeSpoiler saved configuration data");
    }
    catch (final IOException x)
    {
      JOptionPane.showMessageDialog(this,
        "Could not save configuration to file " + configFile.getAbsolutePath() + ":  " + x.getMessage(),
        "Save Config Failed", JOptionPane.ERROR_MESSAGE);
    }
  }


  public static void realMain(final String geometryArg)
  {
    try
    {
      // The current config file wins; otherwise the home-directory file is read once and deleted,
      // so later saves go only to the new location. Read errors are ignored and leave whatever was
      // loaded.
      if      (configFile.exists())    { try (final FileInputStream in = new FileInputStream(configFile)) { config.load(in); } }
      else if (oldConfigFile.exists()) { try (final FileInputStream in = new FileInputStream(oldConfigFile)) { config.load(in); } oldConfigFile.delete(); }
    }
    catch (final IOException x) { }

    // Must be called before the frame is created to affect it.
    JFrame.setDefaultLookAndFeelDecorated(true);

    final ToMESpoiler mainwin = new ToMESpoiler();
    mainwin.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    // pack comes before placement because negative offsets need the frame's final size.
    mainwin.pack();
    if (geometryArg != null)
    {
      final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                  .getDefaultScreenDevice()
                                                  .getDefaultConfiguration()
                                                  .getBounds();
      final Dimension size = mainwin.getSize();
      // Both signs are required, so "+10+20" matches but "10+20" is ignored and the frame keeps
      // its default place.
      final Pattern P = Pattern.compile("^([+-])(\\d+)([+-])(\\d+)$");
      final Matcher M = P.matcher(geometryArg);
      if (M.matches()) // else ignore
      {
        final boolean xNeg = M.group(1).startsWith("-");
        final boolean yNeg = M.group(3).startsWith("-");
        int x = Integer.parseInt(M.group(2));
        int y = Integer.parseInt(M.group(4));
        // A minus sign measures from the right or bottom edge: with a 1920-wide screen, an
        // 800-wide frame and "-10+20", x = 1920-800-10 = 1110 and y = 20.
        x = (!xNeg) ? x : screen.width -size.width- x;
        y = (!yNeg) ? y : screen.height-size.height- y;
        mainwin.setLocation(x, y);
      }
    }
    mainwin.setVisible(true);

    new Thread(new Runnable() { public void run() { mainwin.loadData(); } }).start();
  }


  public static void main(final String[] args)
  {
    String geometryArg = null;
    for (int i = 0; i < args.length; ++i)
    {
      // The last -geometry that has a following value wins; a trailing -geometry with nothing
      // after it is skipped.
      if (args[i].equals("-geometry") && i+1 < args.length)  { geometryArg = args[++i]; }
    }
    // Copied into a final local so the anonymous Runnable can capture it.
    final String geom = geometryArg;

    SwingUtilities.invokeLater(new Runnable() { public void run() { realMain(geom); } });
  }
}
