/*
 * Checks the help pane against the HTML packaged on the class path. One test reads the index page
 * and requires exactly three links, each of which must open. The other follows a link, then Back
 * and Forward, and checks that the buttons are enabled only where the history has a page to move
 * to. Pages load asynchronously, so each check after a navigation first waits through shown.
 */
package calreto;

import static org.junit.Assert.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

public class HelpPaneTest
{
  /** The editor pane loads HTML pages on a thread of its own. */
  private static URL shown(final JEditorPane text, final String name) throws InterruptedException
  {
    // Polls every 50 ms, at most 100 times (about five seconds), until the page URL ends with the
    // wanted name; on timeout it returns whatever is showing, so the caller's assertion fails
    // instead of hanging.
    for (int i = 0; i < 100 && (text.getPage() == null || !text.getPage().toString().endsWith(name)); ++i) { Thread.sleep(50); }
    return text.getPage();
  }

  @Test
  public void theIndexLoadsFromTheClassPathAndItsLinksLeadToPages() throws Exception
  {
    final URL index = HelpPane.class.getClassLoader().getResource("calreto/help/index.html");
    assertNotNull(index);
    final String html = new String(index.openStream().readAllBytes(), StandardCharsets.UTF_8);
    final Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
    int links = 0;
    for (; m.find(); ++links)
    {
      // Each href is resolved against the index URL, so relative names open from the same
      // class-path folder; a missing target makes openStream throw.
      assertNotNull(m.group(1), new URL(index, m.group(1)).openStream());
    }
    assertEquals(3, links);
  }

  @Test
  public void backAndForwardFollowTheHistory() throws Exception
  {
    final HelpPane help = new HelpPane();
    // Depth-first layout order puts Back first and Forward second.
    final List<JButton> buttons = Components.all(help, JButton.class);
    final JButton back = buttons.get(0), fwd = buttons.get(1);
    help.loadInitialPage();
    assertFalse(back.isEnabled() || fwd.isEnabled());

    final URL page = HelpPane.class.getClassLoader().getResource("calreto/help/spoilers.html");
    final JEditorPane text = Components.all(help, JEditorPane.class).get(0);
    help.hyperlinkUpdate(new HyperlinkEvent(text, HyperlinkEvent.EventType.ACTIVATED, page));
    assertEquals(page, shown(text, "spoilers.html"));
    assertTrue(back.isEnabled());
    assertFalse(fwd.isEnabled());

    back.doClick();
    assertTrue(shown(text, "index.html").toString().endsWith("index.html"));
    assertTrue(fwd.isEnabled());
    assertFalse(back.isEnabled());
    fwd.doClick();
    assertEquals(page, shown(text, "spoilers.html"));
  }
}
