/*
 * A panel for picking a character sheet file, either by typing its path and pressing Enter or
 * through a file dialog. Both routes open an EquipmentOptimizerWindow for that file, along with
 * the largest character bounds of a monospaced font measured from the panel's own graphics
 * context.
 */
package calreto;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import calreto.optimizer.EquipmentOptimizerWindow;

public class OptimizerPane extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 42L;

	private final JTextField filenameField = new JTextField();
	private final JButton browseBtn = new JButton("Browse...");

	public OptimizerPane()
	{
		super();
		setLayout(new GridBagLayout());
		filenameField.addActionListener(this);
		browseBtn.addActionListener(this);
		add(new JLabel("Load character sheet:"), GBC.xy(0, 0).wgt(0.0, 1.0).anc(GridBagConstraints.WEST));
		add(filenameField, GBC.xy(1, 0).wgt(1.0, 1.0).fl(GridBagConstraints.HORIZONTAL).in(5, 0));
		add(browseBtn, GBC.xy(2, 0).wgt(0.0, 1.0).anc(GridBagConstraints.EAST));
	}
	private void openOptimizer(File file)
	{
		// Stays null when no Graphics2D is available, and the window then receives null bounds.
		Rectangle2D r = null;

		// getGraphics returns a new context, or null if the panel is not displayable, so it is
		// disposed below.
		Graphics g = getGraphics();
		if (g instanceof Graphics2D) {
			FontRenderContext frc = ((Graphics2D)g).getFontRenderContext();
			r = Font.decode("Monospaced").getMaxCharBounds(frc);
		}
		if (g != null) g.dispose();
		new EquipmentOptimizerWindow(file, r).setVisible(true);
	}

	// --- ActionListener
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == browseBtn) {
			JFileChooser chooser = new JFileChooser();
			// Cancel or an error leaves the field and window untouched.
			int retval = chooser.showOpenDialog(this);
			if (retval == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				try {
					filenameField.setText(file.getCanonicalPath());
				} catch (IOException x) {
					filenameField.setText(file.getAbsolutePath());
				}
				openOptimizer(file);
			}
		} else if (e.getSource() == filenameField) {
			// The typed text is used as is, with no check that the file exists.
			openOptimizer(new File(filenameField.getText()));
		}
	}
}
