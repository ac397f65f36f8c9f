package gardeRia.utils;

import javax.swing.JOptionPane;

/**
 * Mensajes y confirmaciones al usuario.
 */
public class DialogBox {

    public void Notify(String mensaje) {
        JOptionPane.showMessageDialog(null, mensaje, "Notificación", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Regresa 0 si el usuario contesta que sí, 1 si contesta que no */
    public int Confirm(String mensaje) {
        int opcion = JOptionPane.showConfirmDialog(null, mensaje, "Confirmación", JOptionPane.YES_NO_OPTION);
        return (opcion == JOptionPane.YES_OPTION) ? 0 : 1;
    }
}
