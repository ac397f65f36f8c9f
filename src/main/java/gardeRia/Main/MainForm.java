/*
 * Sales capture window opened after login. A code and quantity go through agregarProducto, which
 * looks up the product with stp_productoVenta, computes subtotal, VAT and total rounded to cents,
 * and appends a row. calcularTotales then sums the hidden columns into the total fields. Guardar
 * writes the header with stp_guardarVenta using idVenta (0 for a new order), then writes one
 * detail row per grid row and clears the grid. loadVentaDetail refills the grid from an existing
 * order so that saving writes over it. The menus open product search, the sales list, cash
 * withdrawal and cash cut (both behind authorization), catalog sync, sync settings and logout.
 */
package gardeRia.Main;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import gardeRia.Login.LoginUI;
import gardeRia.utils.DBO;
import gardeRia.utils.Format;
import gardeRia.utils.GeneralConfig;
import gardeRia.utils.PositiveIntVerifier;
import gardeRia.utils.ValidaAutorizacion;

/**
 * Captura de ventas: productos por código o clave, cantidades, partidas y totales.
 * La venta se guarda como pedido para cobrarse desde la lista de ventas.
 */
public class MainForm extends JFrame {
    // Columnas del grid de partidas
    private static final int COL_PRECIO = 3;
    /**
     * Columns 5 to 7 hold raw Float values so sumaColumna can cast and add them. Columns 3 and 4
     * hold formatted text for display.
     */
    private static final int COL_SUBTOTAL = 5;
    private static final int COL_IVA = 6;
    private static final int COL_TOTAL = 7;
    private static final int COL_ID_PRODUCTO = 8;

    /**
     * Public because CobrarPedido reads the number of ticket copies from it through ListarVentas.
     */
    public GeneralConfig config = new GeneralConfig();
    /**
     * Read from the "servidor" DBO setting, defaulting to false. parseBoolean gives true only for
     * "true" in any letter case.
     */
    public boolean isServer = Boolean.parseBoolean(DBO.settings().getProperty("servidor", "false"));
    private int idUsuario;
    private int idVenta = 0; // Pedido que se está modificando (0 = nuevo)
    private DefaultTableModel tblModel;
    /**
     * Created with no button and used only to read the quantity field as an int.
     */
    private PositiveIntVerifier intVerifier = new PositiveIntVerifier(null);
    private Format format = new Format();

    public MainForm(int id_usuario, String nombre) {
        this.idUsuario = id_usuario;
        initComponents();
        setTitle("gardeRia - " + config.getNombreTienda() + " - " + nombre);
        // formatGrid creates tblModel, which rowCount, calcularTotales and agregarProducto all
        // need, so it must run before any row is added.
        formatGrid();
        // Pressing Enter adds the typed product.
        this.getRootPane().setDefaultButton(btnAgregar);
        setLocationRelativeTo(null);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblCodigo = new JLabel();
        txtCodigo = new JTextField();
        lblCantidad = new JLabel();
        txtCantidad = new JTextField();
        btnAgregar = new JButton();
        jScrollPane1 = new JScrollPane();
        grdVenta = new JTable();
        btnQuitar = new JButton();
        btnGuardar = new JButton();
        lblSubtotal = new JLabel();
        txtSubtotal = new JTextField();
        lblIva = new JLabel();
        txtIva = new JTextField();
        lblTotal = new JLabel();
        txtTotal = new JTextField();
        mnuBar = new JMenuBar();
        mnuVentas = new JMenu();
        mniBuscar = new JMenuItem();
        mniListar = new JMenuItem();
        mnuCaja = new JMenu();
        mniRetiro = new JMenuItem();
        mniCorte = new JMenuItem();
        mnuSistema = new JMenu();
        mniSincronizar = new JMenuItem();
        mniConfigSync = new JMenuItem();
        mniCerrarSesion = new JMenuItem();

        // Closing this window ends the program. Logout uses dispose instead so the program can
        // return to login.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        lblCodigo.setText("Código / Clave");
        getContentPane().add(lblCodigo, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 110, 25));
        getContentPane().add(txtCodigo, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 10, 220, 25));

        lblCantidad.setText("Cantidad");
        getContentPane().add(lblCantidad, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 10, 70, 25));
        txtCantidad.setText("1");
        txtCantidad.setInputVerifier(new PositiveIntVerifier(btnAgregar));
        getContentPane().add(txtCantidad, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 10, 60, 25));

        btnAgregar.setText("Agregar");
        btnAgregar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAgregarActionPerformed(evt);
            }
        });
        getContentPane().add(btnAgregar, new org.netbeans.lib.awtextra.AbsoluteConstraints(510, 10, 100, -1));

        grdVenta.setRowHeight(24);
        jScrollPane1.setViewportView(grdVenta);
        getContentPane().add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 760, 330));

        btnQuitar.setText("Quitar partida");
        btnQuitar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnQuitarActionPerformed(evt);
            }
        });
        getContentPane().add(btnQuitar, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 395, -1, -1));

        btnGuardar.setText("Guardar Pedido");
        btnGuardar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGuardarActionPerformed(evt);
            }
        });
        getContentPane().add(btnGuardar, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 395, -1, -1));

        lblSubtotal.setText("Subtotal");
        getContentPane().add(lblSubtotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 395, 70, 25));
        txtSubtotal.setEditable(false);
        txtSubtotal.setFocusable(false);
        getContentPane().add(txtSubtotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 395, 130, 25));

        lblIva.setText("I.V.A.");
        getContentPane().add(lblIva, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 425, 70, 25));
        txtIva.setEditable(false);
        txtIva.setFocusable(false);
        getContentPane().add(txtIva, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 425, 130, 25));

        lblTotal.setText("Total");
        getContentPane().add(lblTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(560, 455, 70, 25));
        txtTotal.setEditable(false);
        txtTotal.setFocusable(false);
        getContentPane().add(txtTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 455, 130, 25));

        mnuVentas.setText("Ventas");
        mniBuscar.setText("Buscar Producto");
        mniBuscar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                new BuscarProducto(MainForm.this).setVisible(true);
            }
        });
        mnuVentas.add(mniBuscar);
        mniListar.setText("Listar Ventas");
        mniListar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ListarVentas frm = new ListarVentas(MainForm.this);
                frm.setIconImage(getIconImage());
                frm.setVisible(true);
            }
        });
        mnuVentas.add(mniListar);
        mnuBar.add(mnuVentas);

        mnuCaja.setText("Caja");
        mniRetiro.setText("Retiro de Caja");
        mniRetiro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniRetiroActionPerformed(evt);
            }
        });
        mnuCaja.add(mniRetiro);
        mniCorte.setText("Corte de Caja");
        mniCorte.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mniCorteActionPerformed(evt);
            }
        });
        mnuCaja.add(mniCorte);
        mnuBar.add(mnuCaja);

        mnuSistema.setText("Sistema");
        mniSincronizar.setText("Sincronizar Catálogos");
        mniSincronizar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The window is shown first and the sync is queued as a later event, so this
                // handler returns before the sync starts.
                final SincronizarCatalogos frm = new SincronizarCatalogos(MainForm.this);
                frm.setVisible(true);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        frm.sincronizar();
                    }
                });
            }
        });
        mnuSistema.add(mniSincronizar);
        mniConfigSync.setText("Configuración de Sincronización");
        mniConfigSync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                new ConfiguracionSync(MainForm.this).setVisible(true);
            }
        });
        mnuSistema.add(mniConfigSync);
        mniCerrarSesion.setText("Cerrar Sesión");
        mniCerrarSesion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWorkSession();
            }
        });
        mnuSistema.add(mniCerrarSesion);
        mnuBar.add(mnuSistema);

        setJMenuBar(mnuBar);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formatGrid() {
        tblModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Nine model columns. Indexes 2, 3, 5, 6, 7 and 8 are the ones read back by saving and by
        // the totals.
        tblModel.setColumnIdentifiers(new Object[]{"Código", "Descripción", "Cantidad", "Precio", "Importe", "Subtotal", "IVA", "Total", "ID"});
        grdVenta.setModel(tblModel);
        grdVenta.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Preferred widths for the five columns that stay visible.
        int[] w = {120, 360, 80, 100, 100};
        for (int t = 0; t < w.length; t++) {
            grdVenta.getColumnModel().getColumn(t).setPreferredWidth(w[t]);
        }
        //Subtotal, IVA, Total e ID sólo se usan para guardar la venta
        for (int t = COL_ID_PRODUCTO; t >= COL_SUBTOTAL; t--) {
            // Columns are removed from the highest index down so each remaining index stays valid.
            // Removing 5 first would shift 6 into 5. The model keeps all nine columns.
            grdVenta.removeColumn(grdVenta.getColumnModel().getColumn(t));
        }
        // Shows zero totals on an empty grid.
        calcularTotales();
    }

    private void btnAgregarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAgregarActionPerformed
        findProductByCode(txtCodigo.getText().trim());
    }//GEN-LAST:event_btnAgregarActionPerformed

    private void btnQuitarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnQuitarActionPerformed
        // No row sorter is set, so the selected view row is also the model row to remove.
        if (grdVenta.getSelectedRow() > -1) {
            tblModel.removeRow(grdVenta.getSelectedRow());
            calcularTotales();
        }
    }//GEN-LAST:event_btnQuitarActionPerformed

    private void btnGuardarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGuardarActionPerformed
        // An empty grid saves nothing and shows no message.
        if (rowCount() == 0) {
            return;
        }
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_guardarVenta(?,?,?,?,?,?)}");
        dbP.bindInt(1, idVenta);
        // The hostname from GeneralConfig is stored with the order.
        dbP.bindString(2, config.getHostname());
        dbP.bindInt(3, idUsuario);
        // Totals are recomputed from the rows at save time, not read from the text fields.
        dbP.bindFloat(4, sumaColumna(COL_SUBTOTAL));
        dbP.bindFloat(5, sumaColumna(COL_IVA));
        dbP.bindFloat(6, sumaColumna(COL_TOTAL));
        dbP.execute();
        if (dbP.first()) {
            // The first column returned is the order id used for every detail row, whether new or
            // the one being modified.
            int id = Integer.parseInt(dbP.fetchRow()[0].toString());
            for (int r = 0; r < rowCount(); r++) {
                // The same DBO is re-prepared for each row, so each detail row is one call.
                dbP.prepare("{CALL stp_insertarVentaDetalle(?,?,?,?,?,?,?)}");
                dbP.bindInt(1, id);
                dbP.bindInt(2, Integer.parseInt(tblModel.getValueAt(r, COL_ID_PRODUCTO).toString()));
                // Column 2 holds the quantity as an Integer.
                dbP.bindInt(3, Integer.parseInt(tblModel.getValueAt(r, 2).toString()));
                // The price column holds formatted text and is converted back to a float.
                dbP.bindFloat(4, format.toFloat(tblModel.getValueAt(r, COL_PRECIO)));
                dbP.bindFloat(5, (Float) tblModel.getValueAt(r, COL_SUBTOTAL));
                dbP.bindFloat(6, (Float) tblModel.getValueAt(r, COL_IVA));
                dbP.bindFloat(7, (Float) tblModel.getValueAt(r, COL_TOTAL));
                dbP.execute();
            }
            // Clearing also resets idVenta to 0 so the next save starts a new order. If the header
            // save fails, the grid is kept and an error is shown.
            limpiarVenta();
        } else {
            JOptionPane.showMessageDialog(this, "No se pudo guardar el pedido.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        dbP.close();
    }//GEN-LAST:event_btnGuardarActionPerformed

    private void mniRetiroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mniRetiroActionPerformed
        ValidaAutorizacion auth = new ValidaAutorizacion();
        auth.autorizaOperacion("Autorización para Retiro de Caja", "[MN_POS_RETIROCAJA|");
        if (auth.id_usuario > 0) {
            // The withdrawal window receives only the authorizing user's id.
            RetiroCaja_x_denominacion retiro = new RetiroCaja_x_denominacion(this, auth.id_usuario);
            retiro.setIconImage(getIconImage());
            retiro.setVisible(true);
        }
    }//GEN-LAST:event_mniRetiroActionPerformed

    private void mniCorteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mniCorteActionPerformed
        ValidaAutorizacion auth = new ValidaAutorizacion();
        auth.autorizaOperacion("Autorización para Corte de Caja", "[MN_POS_CORTECAJA|");
        if (auth.id_usuario > 0) {
            // The cash cut receives both the logged-in user and the authorizing user.
            CorteCaja corte = new CorteCaja(this, idUsuario, auth.id_usuario);
            corte.setIconImage(getIconImage());
            corte.setVisible(true);
        }
    }//GEN-LAST:event_mniCorteActionPerformed

    public int getIdUsuario() {
        return idUsuario;
    }

    /** Número de partidas de la venta en captura */
    public int rowCount() {
        return tblModel.getRowCount();
    }

    /** Agrega una partida con el producto del código o clave y la cantidad capturada */
    public void findProductByCode(String codigo) {
        int cantidad = intVerifier.intVal(txtCantidad);
        // Any quantity that is not positive falls back to 1.
        if (!agregarProducto(codigo, cantidad > 0 ? cantidad : 1)) {
            JOptionPane.showMessageDialog(this, "Producto no encontrado: " + codigo, "Error", JOptionPane.ERROR_MESSAGE);
        }
        // The fields are reset after every attempt, whether or not the product was found.
        txtCodigo.setText("");
        txtCantidad.setText("1");
        txtCodigo.requestFocus();
    }

    /** Carga un pedido para modificarlo; al guardar se guarda sobre sí mismo */
    public void loadVentaDetail(int id_venta) {
        // All rows are collected and the connection closed before adding them, because
        // agregarProducto opens its own DBO for each product.
        List<Object[]> partidas = new ArrayList<>();
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_syncVentaDetail(?)}");
        dbP.bindInt(1, id_venta);
        dbP.execute();
        while (dbP.next()) {
            partidas.add(dbP.fetchRow());
        }
        dbP.close();

        // limpiarVenta sets idVenta to 0, so the order id must be assigned after it.
        limpiarVenta();
        this.idVenta = id_venta;
        for (Object[] p : partidas) {
            // Column 4 is used as the product code and column 2 as the quantity. Prices and VAT
            // are recomputed from the current product data, not copied from the stored order.
            agregarProducto(p[4].toString(), Integer.parseInt(p[2].toString()));
        }
    }

    /** Cierra la ventana principal y regresa al acceso */
    public void closeWorkSession() {
        // Disposes instead of exiting, so the program goes on with a new login window.
        this.dispose();
        new LoginUI().setVisible(true);
    }

    private boolean agregarProducto(String codigo, int cantidad) {
        boolean encontrado = false;
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_productoVenta(?,?)}");
        dbP.bindString(1, codigo);
        dbP.bindInt(2, cantidad);
        dbP.execute();
        if (dbP.first()) {
            try {
                float precio = dbP.rs.getFloat("precio");
                // The rate comes as a percentage, so 16 becomes 0.16.
                float tasa = dbP.rs.getFloat("tasa_iva") / 100f;
                float importe = redondear(precio * cantidad);
                float subtotal, iva, total;
                //La tasa de IVA es un porcentaje; el precio puede incluirlo o no
                if (dbP.rs.getInt("iva_incluido") == 1) {
                    total = importe;
                    subtotal = redondear(importe / (1 + tasa));
                } else {
                    subtotal = importe;
                    total = redondear(importe * (1 + tasa));
                }
                // VAT is the difference of two rounded values, so subtotal plus VAT equals total
                // exactly on each row.
                iva = redondear(total - subtotal);
                // The row layout must follow the column constants, with Float objects in columns 5
                // to 7.
                tblModel.addRow(new Object[]{dbP.rs.getString("codigo"), dbP.rs.getString("nombre"), cantidad,
                    format.formatNumber(precio), format.formatNumber(total), subtotal, iva, total,
                    dbP.rs.getInt("id_producto")});
                encontrado = true;
            } catch (Exception e) {
                // On an error no row is added and false is returned, so the caller reports the
                // product as not found.
                System.out.println("Error al agregar el producto:\n" + e.getMessage());
            }
        }
        dbP.close();
        // Totals are refreshed even when nothing was added.
        calcularTotales();
        return encontrado;
    }

    private void limpiarVenta() {
        tblModel.setRowCount(0);
        idVenta = 0;
        calcularTotales();
    }

    private void calcularTotales() {
        txtSubtotal.setText(format.formatNumber(sumaColumna(COL_SUBTOTAL)));
        txtIva.setText(format.formatNumber(sumaColumna(COL_IVA)));
        txtTotal.setText(format.formatNumber(sumaColumna(COL_TOTAL)));
    }

    private Float sumaColumna(int col) {
        float suma = 0;
        for (int r = 0; r < rowCount(); r++) {
            // Each cell in the column must be a Float; the cast fails on any other type.
            suma += (Float) tblModel.getValueAt(r, col);
        }
        // Rounds once after summing the already rounded row values.
        return redondear(suma);
    }

    private float redondear(float valor) {
        // Rounds to cents: 10.236 becomes 1023.6, Math.round gives 1024, and the result is 10.24.
        return Math.round(valor * 100) / 100f;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAgregar;
    private JButton btnGuardar;
    private JButton btnQuitar;
    private JTable grdVenta;
    private JScrollPane jScrollPane1;
    private JLabel lblCantidad;
    private JLabel lblCodigo;
    private JLabel lblIva;
    private JLabel lblSubtotal;
    private JLabel lblTotal;
    private JMenuItem mniBuscar;
    private JMenuItem mniCerrarSesion;
    private JMenuItem mniConfigSync;
    private JMenuItem mniCorte;
    private JMenuItem mniListar;
    private JMenuItem mniRetiro;
    private JMenuItem mniSincronizar;
    private JMenuBar mnuBar;
    private JMenu mnuCaja;
    private JMenu mnuSistema;
    private JMenu mnuVentas;
    private JTextField txtCantidad;
    private JTextField txtCodigo;
    private JTextField txtIva;
    private JTextField txtSubtotal;
    private JTextField txtTotal;
    // End of variables declaration//GEN-END:variables
}
