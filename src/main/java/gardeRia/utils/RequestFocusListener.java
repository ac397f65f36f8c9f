/*
 * Moves keyboard focus to a component once it first appears in a shown window, then detaches
 * itself.
 */
package gardeRia.utils;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Pone el foco en el componente cuando se muestra su diálogo.
 */
public class RequestFocusListener implements AncestorListener {

    @Override
    public void ancestorAdded(AncestorEvent e) {
        JComponent component = e.getComponent();
        component.requestFocusInWindow();
        // Removing itself means the focus request happens only on the first add and not on later
        // re-adds.
        component.removeAncestorListener(this);
    }

    @Override
    public void ancestorMoved(AncestorEvent e) {
    }

    @Override
    public void ancestorRemoved(AncestorEvent e) {
    }
}
