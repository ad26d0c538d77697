/*
 * Swing panel for choosing the directory of game data files: an editable combo box of known paths,
 * a Browse button and a progress bar. Typing or selecting a path, or choosing one in the directory
 * chooser, goes through `tryLoad`. `tryLoad` asks `Info` to load the files and, on success, saves
 * the current path and the comma-joined path list in `ToMESpoiler.config`; on failure it drops the
 * path and shows an error. At startup, `tryLoadViaConfig` refills the list from the configuration,
 * guessing install locations when no path is saved, and selecting the saved path triggers the
 * load. The `blockLoad` flag keeps the action events the combo box fires during its own updates
 * from starting a load.
 */
package calreto;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ConfigPane extends JPanel implements ActionListener,
    Info.ProgressListener
{
    private static final long serialVersionUID = 42L;
    
    /**
     * Each item is a path string; because the box is editable, a typed path also fires an action
     * event.
     */
    private JComboBox<Object> infoPathField;
    private JProgressBar progress;
    
    /**
     * Set around every change the code makes to the combo box, so that `actionPerformed` ignores
     * the events those changes fire.
     */
    private boolean blockLoad = false;

    public ConfigPane()
    {
        super();
        
        setLayout(new GridBagLayout());
        
        JPanel row = new JPanel(new FlowLayout());
        
        final JButton browseBtn = new JButton("Browse...");
        
        infoPathField = new JComboBox<Object>();
        infoPathField.setEditable(true);
        // The prototype value only fixes the width of the box.
        infoPathField.setPrototypeDisplayValue("Pad far enough for average paths");
        // One listener serves both controls: `actionPerformed` tells them apart by event source
        // and action command.
        infoPathField.addActionListener(this);
        
        browseBtn.addActionListener(this);
        browseBtn.setActionCommand("Browse");
        
        row.add(infoPathField);
        row.add(browseBtn);
        
        progress = new JProgressBar();
        progress.setStringPainted(true);
        
        add(new JLabel("Path to ToME info files.  " +
                       "Should end in 'edit'."),
            GBC.xy(0,0).wgt(1,0) );
        add(row,
            GBC.xy(0,1).wgt(1,0).fl(GridBagConstraints.HORIZONTAL) );
        // Only the progress row has vertical weight and is anchored north, so extra height is left
        // empty below it.
        add(progress,
                GBC.xy(0,2).wgt(1,1).fl(GridBagConstraints.HORIZONTAL).anc(GridBagConstraints.NORTH));
    }
    
    private void tryLoad(String path) {
        try {
            // If loading throws, control jumps to the catch block and neither the list nor the
            // configuration is changed.
            Info.tryLoadFiles(path);
            
            // Add the path to the list if it's not already there.
            boolean alreadyAdded = false;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < infoPathField.getItemCount(); ++i)
                if (infoPathField.getItemAt(i).equals(path)) {
                    alreadyAdded = true;
                    break;
                }
            if (!alreadyAdded) {
                // `addItem` can fire an action event (for example when the list was empty), which
                // would load the same path again without this guard.
                blockLoad = true;
                infoPathField.addItem(path);
                blockLoad = false;
            }
            
            // Update configuration
            for (int i = 0; i < infoPathField.getItemCount(); ++i) {
                String item = (String)infoPathField.getItemAt(i);
                buf.append((i==0)?"":",").append(item);
            }
            // `setSelectedItem` fires an action event even when the selection does not change, so
            // it too is guarded.
            blockLoad = true;
            infoPathField.setSelectedItem(path);
            blockLoad = false;
            
            ToMESpoiler.config.setProperty("info_file_path", path);
            ToMESpoiler.config.setProperty("info_file_paths", buf.toString());
        
        } catch (IOException x) {
            // Remove the offending text.
            infoPathField.removeItem(path);
            
            JOptionPane.showMessageDialog(
                this,
                "Could not load ToME data files at path "
                    + path + ":  " + x.getMessage(),
                "Load Data Failed",
                JOptionPane.ERROR_MESSAGE );
        }
    }
    
    /**
     * Scans platform-specific parent directories for application directories that have the data
     * subdirectory containing ab_info.txt. Each hit is added to `paths`, and `path` ends as the
     * last one found, which becomes the current path. Returns false and writes no configuration
     * when nothing is found.
     */
    private boolean guessInfoLocations() {
        // Search the usual install locations for the current platform.
        
        StringBuffer paths = new StringBuffer();
        
        String path = null;
        
        File[] searchDirs;
        final FileFilter isAppDir;
        String infoSubdir;
        
        final File homeDir = new File(System.getProperty("user.home"));
        
        if (ToMESpoiler.IS_MAC) {
            searchDirs = new File[] {
                new File("/Applications"),
                new File("/Applications/Games"),
                new File(homeDir, "Applications")
            };
            isAppDir = new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory() &&
                           pathname.getName().startsWith("ToME") &&
                           pathname.getName().endsWith(".app");
                }
            };
            infoSubdir = "Contents/Resources/edit";
            
        } else if (ToMESpoiler.IS_WIN) {
            searchDirs = new File[] { homeDir };
            isAppDir = new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory() &&
                           pathname.getName().startsWith("tome");
                }
            };
            infoSubdir = "lib/edit";
            
        } else {
            searchDirs = new File[] {
                new File("/usr/lib/games"),
                new File("/usr/local/lib"),
                new File(homeDir, "lib")
            };
            isAppDir = new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory() &&
                           pathname.getName().startsWith("tome");
                }
            };
            infoSubdir = "edit";
        }
        
        for (int i = 0; i < searchDirs.length; ++i) {
            // `listFiles` returns null for a missing or unreadable directory, so such search
            // directories are skipped.
            File[] appDirs = searchDirs[i].listFiles(isAppDir);
            if (appDirs != null)
                for (int j = 0; j < appDirs.length; ++j) {
                    File infoDir = new File(appDirs[j], infoSubdir);
                    if (infoDir.exists()) {
                        File abInfoTxt = new File(infoDir, "ab_info.txt");
                        if (abInfoTxt.exists()) {
                            try {
                                // A directory whose canonical path cannot be resolved is left out
                                // and the scan goes on.
                                path = infoDir.getCanonicalPath();
                                paths.append(paths.length()==0?"":",").append(path);
                            } catch (IOException x) { /* Skip it */ }
                        }
                    }
                }
        }
        
        if (path == null)
            return false;
        
        ToMESpoiler.config.setProperty("info_file_path", path);
        ToMESpoiler.config.setProperty("info_file_paths", paths.toString());
        
        return true;
    }
    
    /**
     * Load information from ToME based on previous configuration settings.
     * <p>
     * If configuration data is not found, this method attempts to find
     * the information files automatically.  If it fails, it explains the
     * problem to the user and returns, leaving the app waiting for data to
     * be configured.
     */
    public void tryLoadViaConfig() {
        // Main startup logic.
        
        boolean guessed = false;
        
        // Guessing runs only when no path was saved before, so a saved configuration is never
        // overwritten here.
        if (ToMESpoiler.config.getProperty("info_file_path") == null)
            guessed = guessInfoLocations();
        
        String infoPath = ToMESpoiler.config.getProperty("info_file_path");
        String infoPaths_ = ToMESpoiler.config.getProperty("info_file_paths");

        String[] infoPaths = new String[0];
        if (infoPaths_ != null)
            infoPaths = infoPaths_.split(",");

        // Filling the list must not load each path in turn.
        blockLoad = true;
        for (int i = 0; i < infoPaths.length; ++i)
            infoPathField.addItem(infoPaths[i]);
        blockLoad = false;
        
        // Still null here only when nothing was saved and guessing found nothing.
        if (infoPath == null) {
            String msg = "You will need to specify the location\n" +
                         "of ToME's data files via the Configuration\n" +
                         "tab.  The path will be remembered the next\n" +
                         "time you run this program.  You can enter\n" +
                         "more than one location if you have multiple\n" +
                         "ToME installations, and choose between them\n" +
                         "on the Configuration tab\n";
            JOptionPane.showMessageDialog(this, msg, "Game Data Location",
                                          JOptionPane.INFORMATION_MESSAGE );
        } else {
            // With `blockLoad` false, this selection fires an action event, so `actionPerformed`
            // passes the path to `tryLoad`, which performs the actual startup load.
            infoPathField.setSelectedItem(infoPath);
            if (guessed) {
                String msg;
                // More than one guessed path means several installations were found, and the last
                // one found was loaded.
                if (infoPaths.length > 1) {
                    msg = "I have found multiple installed versions\n" +
                          "of ToME and loaded the data files for one\n" +
                          "of them.  If you would prefer I use the\n" +
                          "data files for a different version, you can\n" +
                          "choose among them via the drop-down menu on\n" +
                          "the Configuration tab.  If you have other\n" +
                          "ToME versions installed that I did not\n" +
                          "find, you can enter them via the Browse\n" +
                          "button on the Configuration tab.  Your\n" +
                          "preferences will be remembered the next\n" +
                          "time you run this program.\n";
                } else {
                    msg = "I have found an installed version of ToME\n" +
                          "and loaded its data files.  If you have\n" +
                          "other versions of ToME installed that I did\n" +
                          "not find, you can enter them via the Browse\n" +
                          "button on the Configuration tab and choose\n" +
                          "among them via the drop-down menu.  Your\n" +
                          "preferences will be remembered the next\n" +
                          "time you run this program.\n";
                }
                JOptionPane.showMessageDialog(this, msg, "Game Data Location",
                                              JOptionPane.INFORMATION_MESSAGE );
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Combo box events that arrive while `blockLoad` is set fall through to the next test, and
        // since they do not carry the "Browse" command, nothing happens.
        if (e.getSource() == infoPathField && !blockLoad && infoPathField.getSelectedItem() != null) {
            tryLoad(infoPathField.getSelectedItem().toString());
            
        } else if (e.getActionCommand().equals("Browse")) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("ToME Info File Path");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Cancelling or closing the chooser returns something other than `APPROVE_OPTION`, and
            // no load is attempted.
            int ret = chooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                tryLoad(chooser.getSelectedFile().getAbsolutePath());
            }
            
        }
    }

    /**
     * Progress updates are queued onto the Swing event thread, so these callbacks may be called
     * from any thread.
     */
    public void setMaxProgress(int max) {
        Runnable run = new Runnable() {
            public void run() {
                progress.setMaximum(max);
            }
        };
        SwingUtilities.invokeLater(run);
    }

    public void loadProgress(int pos, String txt) {
        // Value and label are set in one queued task, so they change together.
        Runnable run = new Runnable() {
            public void run() {
                progress.setValue(pos);
                progress.setString(txt);
            }
        };
        SwingUtilities.invokeLater(run);
    }
}
