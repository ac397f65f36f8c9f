/*
 * Window that runs the catalog synchronization and shows its log and progress. The constructor
 * disables the parent MainForm and dispose re-enables it, so the parent stays locked while this
 * window exists. sincronizar creates the five Sync steps one after another on the calling thread.
 * Each step gets the shared log area, and the product and price steps also get the progress bar.
 */
package gardeRia.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import gardeRia.utils.SyncEmpresa;
import gardeRia.utils.SyncPrecios;
import gardeRia.utils.SyncProductos;
import gardeRia.utils.SyncSucursal;
import gardeRia.utils.SyncUsuarios;

/**
 * Sincronización de catálogos con los módulos centrales, con su bitácora y avance.
 */
public class SincronizarCatalogos extends JFrame {
    private MainForm frmParent;

    public SincronizarCatalogos(MainForm parent) {
        frmParent = parent;
        // The parent stays disabled until dispose runs, so every way of closing this window has to
        // go through dispose.
        frmParent.setEnabled(false);
        initComponents();
        setIconImage(frmParent.getIconImage());
        // This runs after pack() in initComponents, so the frame already has its final size when
        // it is centered on the parent.
        setLocationRelativeTo(frmParent);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        txtLog = new JTextArea();
        pbrProgreso = new JProgressBar();
        btnCerrar = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Sincronizar Catálogos");
        setResizable(false);
        // Each AbsoluteConstraints gives x, y, width and height in pixels, and a height of -1
        // takes the preferred height.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        txtLog.setEditable(false);
        txtLog.setColumns(20);
        txtLog.setRows(5);
        jScrollPane1.setViewportView(txtLog);
        getContentPane().add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 460, 300));

        pbrProgreso.setStringPainted(true);
        getContentPane().add(pbrProgreso, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 320, 460, 20));

        btnCerrar.setText("Cerrar");
        btnCerrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        // The button ends at x = 380 + 90 = 470, the same right edge as the log area (10 + 460).
        getContentPane().add(btnCerrar, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 350, 90, -1));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /** Actualiza empresa, sucursal, usuarios, productos y precios, en ese orden */
    public void sincronizar() {
        btnCerrar.setEnabled(false);
        new SyncEmpresa(txtLog);
        new SyncSucursal(txtLog);
        new SyncUsuarios(txtLog);
        new SyncProductos(txtLog, pbrProgreso);
        new SyncPrecios(txtLog, pbrProgreso);
        // The bar is forced to full once all steps return, whatever value the product and price
        // steps left on it.
        pbrProgreso.setValue(100);
        pbrProgreso.setString("100%");
        btnCerrar.setEnabled(true);
    }

    @Override
    public void dispose() {
        // This runs for both the Cerrar button and the title-bar close, because DISPOSE_ON_CLOSE
        // calls dispose(), so the parent is re-enabled either way.
        frmParent.setEnabled(true);
        super.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCerrar;
    private JScrollPane jScrollPane1;
    private JProgressBar pbrProgreso;
    private JTextArea txtLog;
    // End of variables declaration//GEN-END:variables
}
