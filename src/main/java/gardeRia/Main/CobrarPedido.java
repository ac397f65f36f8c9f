/*
 * Payment window for the order selected in ListarVentas. The constructor disables the parent list
 * and reads the sale id from the selected row. It loads total and balance with stp_infoVenta,
 * fills the payment method combo from stp_formasPago, and prefills the amount received with the
 * full balance. Cobrar records the payment with stp_insertarPago. If the remaining balance
 * returned is zero or less, it prints tickets and sends the sale to SyncVenta; otherwise it
 * reports a partial payment. Escape, Regresar, the close box and a finished payment all end in the
 * overridden dispose, which re-enables the parent, reloads its rows and restarts its timer.
 */
package gardeRia.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import gardeRia.utils.DBO;
import gardeRia.utils.Format;
import gardeRia.utils.PositiveFloatVerifier;
import gardeRia.utils.SyncVenta;

/**
 * Cobro del pedido seleccionado en la lista de ventas.
 */
public class CobrarPedido extends JFrame {
    /**
     * Column of the parent's table model that holds the sale id. It must match ListarVentas'
     * column order, and ConsultarVenta uses the same index.
     */
    private static final int IDX_ID_MOVIMIENTO = 7;

    private ListarVentas frmParent;
    private Format format = new Format();
    private int idVenta;
    /**
     * Balance read once when the window opens. It is used to compute change, and as the remaining
     * amount if stp_insertarPago returns no row.
     */
    private float saldo;
    /**
     * Payment method ids in the same order as the combo items, so combo index i maps to
     * formasPago[i].
     */
    private int[] formasPago;

    public CobrarPedido(ListarVentas parent) {
        frmParent = parent;
        // The parent stays disabled until dispose re-enables it, so its selection cannot change
        // while this window is open.
        frmParent.setEnabled(false);
        initComponents();
        this.getRootPane().setDefaultButton(btnCobrar);
        this.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The selected grid row is read once. The window stays bound to this sale.
        idVenta = Integer.parseInt(frmParent.tblModel.getValueAt(frmParent.getGrdRow(), IDX_ID_MOVIMIENTO).toString());
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_infoVenta(?)}");
        dbP.bindInt(1, idVenta);
        dbP.execute();
        try {
            if (dbP.first()) {
                // If stp_infoVenta returns no row, the labels stay empty and saldo stays 0.
                lblReferencia.setText("Pedido # " + dbP.rs.getString("consecutivo") + "   " + dbP.rs.getString("referencia"));
                txtTotal.setText(format.formatNumber(dbP.rs.getFloat("total")));
                saldo = dbP.rs.getFloat("saldo");
                txtSaldo.setText(format.formatNumber(saldo));
            }
            //Formas de pago (efectivo primero)
            dbP.prepare("{CALL stp_formasPago()}");
            dbP.execute();
            // The array is sized by jumping to the last row, whose row number is the row count.
            // Three methods give length 3. beforeFirst then rewinds, so the loop starts at row 1.
            // This needs a scrollable result set.
            dbP.rs.last();
            formasPago = new int[dbP.rs.getRow()];
            dbP.rs.beforeFirst();
            while (dbP.next()) {
                // getRow is 1-based, so subtracting one gives the index that matches the order of
                // addItem calls.
                formasPago[dbP.rs.getRow() - 1] = dbP.rs.getInt("id_forma_pago");
                cmbFormaPago.addItem(dbP.rs.getString("nombre"));
            }
        } catch (Exception e) {
            // Errors are only printed. The window still opens with whatever was loaded.
            System.out.println("Error en la consulta:\n" + e.getMessage());
        }
        dbP.close();
        // Prefills the amount with the balance as plain text, so paying exactly the balance needs
        // no typing and the change starts at zero.
        txtImporte.setText(format.unformatNumber(txtSaldo.getText()));
        calcularCambio();
        setLocationRelativeTo(frmParent);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblReferencia = new JLabel();
        lblTotal = new JLabel();
        txtTotal = new JTextField();
        lblSaldo = new JLabel();
        txtSaldo = new JTextField();
        lblFormaPago = new JLabel();
        cmbFormaPago = new JComboBox<>();
        lblImporte = new JLabel();
        txtImporte = new JTextField();
        lblCambio = new JLabel();
        txtCambio = new JTextField();
        btnCobrar = new JButton();
        btnRegresar = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Aplicar Cobro");
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        getContentPane().add(lblReferencia, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 330, 25));

        lblTotal.setText("Total");
        getContentPane().add(lblTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 45, 120, 25));
        txtTotal.setEditable(false);
        txtTotal.setFocusable(false);
        getContentPane().add(txtTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 45, 200, 25));

        lblSaldo.setText("Saldo");
        getContentPane().add(lblSaldo, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 120, 25));
        txtSaldo.setEditable(false);
        txtSaldo.setFocusable(false);
        getContentPane().add(txtSaldo, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 80, 200, 25));

        lblFormaPago.setText("Forma de pago");
        getContentPane().add(lblFormaPago, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 115, 120, 25));
        getContentPane().add(cmbFormaPago, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 115, 200, 25));

        lblImporte.setText("Importe recibido");
        getContentPane().add(lblImporte, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 150, 120, 25));
        // Swing checks this verifier when focus tries to leave the amount field.
        txtImporte.setInputVerifier(new PositiveFloatVerifier(btnCobrar));
        txtImporte.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                // Change is refreshed as soon as the user leaves the amount field.
                calcularCambio();
            }
        });
        getContentPane().add(txtImporte, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 150, 200, 25));

        lblCambio.setText("Cambio");
        getContentPane().add(lblCambio, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 185, 120, 25));
        txtCambio.setEditable(false);
        txtCambio.setFocusable(false);
        getContentPane().add(txtCambio, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 185, 200, 25));

        btnCobrar.setText("Cobrar");
        btnCobrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCobrarActionPerformed(evt);
            }
        });
        getContentPane().add(btnCobrar, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 225, 95, -1));

        btnRegresar.setText("Regresar");
        btnRegresar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        getContentPane().add(btnRegresar, new org.netbeans.lib.awtextra.AbsoluteConstraints(245, 225, 95, -1));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCobrarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCobrarActionPerformed
        // Recomputed from the current text because Enter fires the default button without focus
        // leaving the field, so focusLost may not have run.
        float importe = calcularCambio();
        // Unparseable text becomes 0 in calcularCambio, so it also ends here without saving
        // anything.
        if (importe <= 0) {
            return;
        }
        // Read back from the field that calcularCambio has just written.
        float cambio = format.toFloat(txtCambio.getText());

        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_insertarPago(?,?,?,?,?)}");
        dbP.bindInt(1, idVenta);
        dbP.bindFloat(2, importe);
        dbP.bindFloat(3, cambio);
        dbP.bindInt(4, formasPago[cmbFormaPago.getSelectedIndex()]);
        // The cashier id comes from MainForm, reached through the ListarVentas parent.
        dbP.bindInt(5, frmParent.frmParent.getIdUsuario());
        dbP.execute();
        // The first column of the first row is the remaining balance. With no row, the balance
        // loaded at open is used instead.
        float restante = dbP.first() ? Float.parseFloat(dbP.fetchRow()[0].toString()) : saldo;
        dbP.close();

        // For example, a returned 0 takes the full-payment branch, while a returned 40 shows "Pago
        // parcial" with a balance of 40.
        if (restante <= 0) {
            //Pagada por completo: se imprime el ticket y se envía la venta al ERP
            TicketVenta ticket = new TicketVenta();
            ticket.setIdVenta(idVenta, false);
            // One ticket is printed per configured copy. Zero copies prints none.
            // actionPerformed(null) is the call that prints.
            for (int c = 0; c < frmParent.frmParent.config.getCopiasVenta(); c++) {
                ticket.actionPerformed(null);
            }
            // Only the constructor is called; the object is not kept.
            new SyncVenta(idVenta);
            JOptionPane.showMessageDialog(this, "Cambio: $" + txtCambio.getText(), "Cobro aplicado", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Pago parcial aplicado. Saldo: $" + format.formatNumber(restante), "Cobro aplicado", JOptionPane.INFORMATION_MESSAGE);
        }
        // Goes through the overridden dispose, so the parent list is reloaded.
        dispose();
    }//GEN-LAST:event_btnCobrarActionPerformed

    /** Muestra el cambio del importe recibido y regresa ese importe */
    private float calcularCambio() {
        // Returns the amount received, not the change. For saldo 80, an amount of 100 shows change
        // 20, while 50 shows 0 because negative change is clamped.
        float importe = 0;
        try {
            importe = Float.parseFloat(format.unformatNumber(txtImporte.getText()));
        } catch (NumberFormatException e) {
            importe = 0;
        }
        txtCambio.setText(format.formatNumber(Math.max(0, importe - saldo)));
        return importe;
    }

    @Override
    public void dispose() {
        // Order matters: enable the parent, reload its rows, restart its timer, then release this
        // window.
        frmParent.setEnabled(true);
        frmParent.getRows();
        frmParent.timerStart();
        super.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCobrar;
    private JButton btnRegresar;
    private JComboBox<String> cmbFormaPago;
    private JLabel lblCambio;
    private JLabel lblFormaPago;
    private JLabel lblImporte;
    private JLabel lblReferencia;
    private JLabel lblSaldo;
    private JLabel lblTotal;
    private JTextField txtCambio;
    private JTextField txtImporte;
    private JTextField txtSaldo;
    private JTextField txtTotal;
    // End of variables declaration//GEN-END:variables
}
