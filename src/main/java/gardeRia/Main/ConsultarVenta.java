/*
 * Read-only view of the sale selected in ListarVentas. Header labels come from stp_infoVenta and
 * line items from stp_ventaDetail, shown in a non-editable table. Devolución asks for an
 * authorization, then opens DevolucionProducto with this window, the authorizing user and the
 * shared table model. The items are reloaded when that window closes. The parent list is disabled
 * while this window is open and only re-enabled by dispose, which does not reload the parent's
 * rows.
 */
package gardeRia.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import gardeRia.utils.DBO;
import gardeRia.utils.Format;
import gardeRia.utils.ValidaAutorizacion;

/**
 * Consulta de la venta seleccionada en la lista de ventas: encabezado, partidas y devoluciones.
 */
public class ConsultarVenta extends JFrame {
    /**
     * Same sale id column of the ListarVentas model that CobrarPedido uses.
     */
    private static final int IDX_ID_MOVIMIENTO = 7;

    public ListarVentas frmParent;
    public int idVenta;
    private DefaultTableModel tblModel;
    private Format format = new Format();

    public ConsultarVenta(ListarVentas parent) {
        frmParent = parent;
        frmParent.setEnabled(false);
        initComponents();
        this.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Read once from the parent's selected row. The parent is disabled, so the selection
        // cannot change meanwhile.
        idVenta = Integer.parseInt(frmParent.tblModel.getValueAt(frmParent.getGrdRow(), IDX_ID_MOVIMIENTO).toString());
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_infoVenta(?)}");
        dbP.bindInt(1, idVenta);
        dbP.execute();
        try {
            if (dbP.first()) {
                lblVenta.setText("Venta # " + dbP.rs.getString("consecutivo") + "   Referencia: " + dbP.rs.getString("referencia")
                        + "   Fecha: " + dbP.rs.getString("fecha") + " " + dbP.rs.getString("hora"));
                lblVendedor.setText("Vendedor: " + dbP.rs.getString("nombre_vendedor"));
                // If no header row comes back, the labels stay empty but the detail is still
                // loaded.
                lblTotal.setText("Total: $" + format.formatNumber(dbP.rs.getFloat("total")));
            }
        } catch (Exception e) {
            System.out.println("Error en la consulta:\n" + e.getMessage());
        }
        dbP.close();

        // Cells cannot be edited, so rows change only through cargarDetalle.
        tblModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Model index 5 holds the product id.
        tblModel.setColumnIdentifiers(new Object[]{"Modelo", "Descripción", "Precio", "Cantidad", "Importe", "ID"});
        grdDetalle.setModel(tblModel);
        grdDetalle.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Removes the ID column from the view only. The model keeps it, so getValueAt(row, 5)
        // still returns the product id to whoever holds tblModel.
        grdDetalle.removeColumn(grdDetalle.getColumnModel().getColumn(5));
        // Runs after the model is set on the table, so the rows appear immediately.
        cargarDetalle();
        setLocationRelativeTo(frmParent);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblVenta = new JLabel();
        lblVendedor = new JLabel();
        jScrollPane1 = new JScrollPane();
        grdDetalle = new JTable();
        lblTotal = new JLabel();
        btnDevolucion = new JButton();
        btnRegresar = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Consultar Venta");
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        getContentPane().add(lblVenta, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 640, 25));
        getContentPane().add(lblVendedor, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 35, 640, 25));

        grdDetalle.setRowHeight(24);
        jScrollPane1.setViewportView(grdDetalle);
        getContentPane().add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 65, 640, 250));
        getContentPane().add(lblTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 325, 200, 25));

        btnDevolucion.setText("Devolución");
        btnDevolucion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDevolucionActionPerformed(evt);
            }
        });
        getContentPane().add(btnDevolucion, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 325, 120, -1));

        btnRegresar.setText("Regresar");
        btnRegresar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        getContentPane().add(btnRegresar, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 325, 120, -1));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnDevolucionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDevolucionActionPerformed
        // With no row selected, getSelectedRow returns -1 and nothing happens, not even the
        // authorization prompt.
        if (selectedRow() < 0) {
            return;
        }
        ValidaAutorizacion auth = new ValidaAutorizacion();
        auth.autorizaOperacion("Autorización para Devolución", "[MN_POS_DEVOLUCION|");
        // Only a positive authorizing user id opens the return window.
        if (auth.id_usuario > 0) {
            DevolucionProducto devolucion = new DevolucionProducto(this, auth.id_usuario, tblModel);
            //Al cerrar la devolución se muestran las cantidades que quedan
            devolucion.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Reloads the whole detail from the database instead of patching rows in
                    // place.
                    cargarDetalle();
                }
            });
            devolucion.setVisible(true);
        }
    }//GEN-LAST:event_btnDevolucionActionPerformed

    public int selectedRow() {
        // This is a view index, but no row sorter is set, so it equals the model row index.
        return grdDetalle.getSelectedRow();
    }

    private void cargarDetalle() {
        // Clearing first keeps a reload from duplicating rows.
        tblModel.setRowCount(0);
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_ventaDetail(?)}");
        dbP.bindInt(1, idVenta);
        dbP.execute();
        try {
            while (dbP.next()) {
                // The Cantidad column is filled from the cantidad_devolver field. Price and total
                // are stored as formatted text, while the quantity and product id stay ints.
                tblModel.addRow(new Object[]{dbP.rs.getString("modelo"), dbP.rs.getString("descripcion"),
                    format.formatNumber(dbP.rs.getFloat("precio")), dbP.rs.getInt("cantidad_devolver"),
                    format.formatNumber(dbP.rs.getFloat("total")), dbP.rs.getInt("id_producto")});
            }
        } catch (Exception e) {
            System.out.println("Error en la consulta:\n" + e.getMessage());
        }
        dbP.close();
    }

    @Override
    public void dispose() {
        // Only re-enables the parent. Unlike CobrarPedido, it does not reload the parent or
        // restart its timer.
        frmParent.setEnabled(true);
        super.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnDevolucion;
    private JButton btnRegresar;
    private JTable grdDetalle;
    private JScrollPane jScrollPane1;
    private JLabel lblTotal;
    private JLabel lblVendedor;
    private JLabel lblVenta;
    // End of variables declaration//GEN-END:variables
}
