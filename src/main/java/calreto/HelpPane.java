/*
 * Shows HTML help pages in a read-only editor pane with browser-style back and forward buttons.
 * The history stack holds pages behind the current one and revHistory holds pages ahead of it.
 * Nothing is shown until loadInitialPage is called. Following a link goes through showPage, while
 * the buttons move URLs between the two stacks; both paths end in setPage, which updates the
 * buttons and loads currentURL.
 */
package calreto;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/* 
 * Browse-able help file pane using Java's limited Swing HTML engine.
 * */
public class HelpPane extends JPanel implements ActionListener, HyperlinkListener
{
	private static final long serialVersionUID = 42L;
	/**
	 * Resolved on the classpath through the class loader, so the page is read as a bundled
	 * resource.
	 */
	private static final String PATH = "calreto/help/index.html";

	private final JEditorPane text;
	private final Stack<URL> history = new Stack<URL>(); // Undo stack
	private final Stack<URL> revHistory = new Stack<URL>(); // Redo stack
	private final JButton btnBack = new JButton("<<");
	private final JButton btnFwd = new JButton(">>");
	/**
	 * Null until the first page, so the first showPage pushes nothing onto history.
	 */
	private URL currentURL = null;
	
	
	
	public HelpPane()
	{
		super(new GridBagLayout());

		// Work with html content
		text = new JEditorPane();
		text.setEditable(false);
		text.setContentType("text/html");
		text.addHyperlinkListener(this);
		
		// Back and forward buttons
		final JPanel btns = new JPanel(new FlowLayout());
		btnBack.setActionCommand("back");
		// Each button is enabled only while its stack has an entry, which keeps the pops in
		// actionPerformed off empty stacks.
		btnBack.setEnabled(false);
		btnBack.addActionListener(this);
		btns.add(btnBack);
		btnFwd.setActionCommand("fwd");
		btnFwd.setEnabled(false);
		btnFwd.addActionListener(this);
		btns.add(btnFwd);
		add(btns, GBC.xy(0, 0).wgt(1.0, 0.0).fl(GBC.H).anc(GBC.W));

		// Scrollable reader pane
		add(new JScrollPane(text), GBC.xy(0, 1).wgt(1.0, 1.0).fl(GBC.HV));
	}

	public void loadInitialPage()
	{
        showPage(getClass().getClassLoader().getResource(PATH));
	}
	
	private void showPage(URL url)
	{
		if (currentURL != null) history.push(currentURL);
		currentURL = url;
		// Opening a new page discards forward history, as a browser does.
		revHistory.clear();
		setPage();
	}

	private void setPage()
	{
		try {
			// Button states are set before loading, so they stay correct even when loading fails.
			btnBack.setEnabled(!history.isEmpty());
			btnFwd.setEnabled(!revHistory.isEmpty());
			text.setPage(currentURL);
		} catch (Exception x) {
			// A failed load shows the exception message as HTML in place of the page, and
			// currentURL keeps the URL that failed.
			text.setText("<P>" + x.getMessage());
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("back"))
		{
			// Trace: history [A], current B; back leaves revHistory [B] and current A, and forward
			// then restores history [A] and current B.
			revHistory.push(currentURL);
			currentURL = history.pop();
			setPage();
		}
		if(e.getActionCommand().equals("fwd"))
		{
			history.push(currentURL);
			currentURL = revHistory.pop();
			setPage();
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// Only clicks navigate; hover enter and exit events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			showPage(e.getURL());			
		}
	}	
}
