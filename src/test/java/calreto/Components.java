package calreto;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the components of a given type inside a pane, in layout order. */
final class Components
{
  /**
   * Recurses after adding, so a matching container precedes its children; tests index into this
   * order.
   */
  static <T> List<T> all(final Container root, final Class<T> type)
  {
    final List<T> found = new ArrayList<T>();
    for (final Component c : root.getComponents())
    {
      if (type.isInstance(c)) { found.add(type.cast(c)); }
      if (c instanceof Container) { found.addAll(all((Container) c, type)); }
    }
    return found;
  }
}
