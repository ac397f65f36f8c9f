/*
 * JUnit tests that drive the point-of-sale window and its dialogs through the Swing event thread.
 * Each test builds a fresh MainForm on a prepared base, and the helpers in Entorno type into
 * fields, click buttons and read values back, so the tests check pricing rules, product search,
 * editing a saved order and sync URL settings from what the screens and database finally show.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import gardeRia.utils.ConnectionsConfig;

class VentaTest {
    /**
     * This is a new window for each test, so sale rows never carry over between tests.
     */
    private MainForm main;

    @BeforeEach
    void preparar() throws Exception {
        // The base must be set up before MainForm is built, because the window is constructed
        // against it.
        Entorno.baseConfigurada();
        main = new MainForm(1, "Laura Méndez");
        Entorno.enEDT(() -> main.setVisible(true));
    }

    @AfterEach
    void cerrar() throws Exception {
        Entorno.cerrarVentanas();
    }

    /** Agrega el código con la cantidad y regresa la partida: precio, subtotal, iva, total */
    private String partida(String codigo, String cantidad) throws Exception {
        // The quantity is typed first because the lookup takes the quantity that is already in
        // txtCantidad when it adds the row.
        Entorno.texto(main, "txtCantidad", cantidad);
        Entorno.enEDT(() -> main.findProductByCode(codigo));
        JTable grid = (JTable) Entorno.campo(main, "grdVenta");
        DefaultTableModel m = (DefaultTableModel) grid.getModel();
        // This reads the model's last row, so it only gives the new line if the lookup appended
        // one; the product-not-found case is checked through rowCount instead.
        int r = m.getRowCount() - 1;
        return m.getValueAt(r, 3) + " " + m.getValueAt(r, 5) + " " + m.getValueAt(r, 6) + " " + m.getValueAt(r, 7);
    }

    @Test
    void precioMasBajoQueAplicaEIvaPorCodigoYClave() throws Exception {
        // The price includes IVA, so it is split: 120 / 1.16 = 103.45 and 120 - 103.45 = 16.55.
        assertEquals("120.00 103.45 16.55 120.0", partida("7501000000011", "1"), "precio de venta, IVA incluido");
        assertEquals("100.00 862.07 137.93 1000.0", partida("MAC-020", "10"), "tabulador alcanzado, por clave");
        // Here IVA is added on top: 11 × 85 = 935, 16% of 935 is 149.6, and 935 + 149.6 = 1084.6.
        assertEquals("85.00 935.0 149.6 1084.6", partida("TIE-005", "11"), "mayoreo no alcanzado, IVA aparte");
        assertEquals("70.00 840.0 134.4 974.4", partida("TIE-005", "12"), "mayoreo con la cantidad de la sucursal");
        assertEquals("129.00 111.21 17.79 129.0", partida("FER-001", "1"), "oferta vigente");
        assertEquals("25.00 25.0 0.0 25.0", partida("SEM-010", "1"), "oferta vencida");
        // The sale total is the sum of the six totals: 120 + 1000 + 1084.6 + 974.4 + 129 + 25 =
        // 3333.
        assertEquals("3,333.00", ((JTextField) Entorno.campo(main, "txtTotal")).getText());

        // An unknown code should only show a message, and the grid should still have six rows.
        Entorno.enEDT(() -> main.findProductByCode("NOEXISTE"));
        assertTrue(Entorno.mensajes.contains("Producto no encontrado: NOEXISTE"));
        assertEquals(6, main.rowCount());

        JTable grid = (JTable) Entorno.campo(main, "grdVenta");
        // Row 0 is the first line added (total 120), so removing it should leave 3333 - 120 =
        // 3213.
        Entorno.enEDT(() -> grid.setRowSelectionInterval(0, 0));
        Entorno.clic(main, "btnQuitar");
        assertEquals(5, main.rowCount());
        assertEquals("3,213.00", ((JTextField) Entorno.campo(main, "txtTotal")).getText());
    }

    @Test
    void buscarProductoYAgregarloALaVenta() throws Exception {
        BuscarProducto buscar = new BuscarProducto(main);
        Entorno.enEDT(() -> buscar.setVisible(true));
        Entorno.texto(buscar, "txtProducto", "barro");
        Entorno.clic(buscar, "btnBuscar");
        // The search text has to match exactly one product for the expected count and image to
        // hold.
        assertEquals("Productos encontrados: 1", ((JLabel) Entorno.campo(buscar, "lblFound")).getText());
        assertNotNull(((JLabel) Entorno.campo(buscar, "prodImg")).getIcon());

        Entorno.clic(buscar, "btnAgregaraVenta");
        assertEquals(1, main.rowCount());
        // Adding a product to the sale disposes of the search dialog and re-enables the main
        // window.
        assertFalse(buscar.isDisplayable());
        assertTrue(main.isEnabled());
    }

    @Test
    void pedidoGuardadoSeListaYAlModificarloSigueSiendoUno() throws Exception {
        int id = Entorno.pedido(main, "7501000000011", "SEM-010");
        // After the order is saved, the sale grid is expected to be empty.
        assertEquals(0, main.rowCount());
        ListarVentas lv = Entorno.listar(main, 1);
        assertEquals(1, lv.tblModel.getRowCount());
        // 145 = 120 + 25, the totals that the two products give at quantity 1 in the pricing test.
        assertEquals("145.00", lv.tblModel.getValueAt(0, 5));
        assertTrue(lv.tblModel.getValueAt(0, 3).toString().endsWith("-1"));

        // Modifying an order loads its two lines back into the grid and closes the list.
        Entorno.seleccionar(lv, 0);
        Entorno.clic(lv, "btnModificar");
        assertEquals(2, main.rowCount());
        assertFalse(lv.isDisplayable());

        Entorno.enEDT(() -> main.findProductByCode("FER-001"));
        Entorno.clic(main, "btnGuardar");
        // There is still one sale after saving again, so a modified order updates its row and does
        // not add a second one.
        assertEquals("1", Entorno.valor("SELECT COUNT(*) FROM ventas"));
        // 274 = 145 + 129 for the added FER-001 line, and the detail count rises from 2 to 3.
        assertEquals("274.00", Entorno.valor("SELECT total FROM ventas WHERE id_venta = " + id));
        assertEquals("3", Entorno.valor("SELECT COUNT(*) FROM ventas_detalle WHERE id_venta = " + id));
    }

    @Test
    void configuracionSyncMuestraYGuardaLasUrl() throws Exception {
        ConfiguracionSync cfg = new ConfiguracionSync(main);
        assertEquals("http://localhost:8090/erp/retiros", ((JTextField) Entorno.campo(cfg, "txtUrlRetiros")).getText());
        assertEquals("http://localhost:8090/erp/empresa", ((JTextField) Entorno.campo(cfg, "txtUrlEmpresa")).getText());
        Entorno.texto(cfg, "txtUrlVentas", "http://localhost:8091/erp/ventas");
        Entorno.texto(cfg, "txtUrlExistencias", "http://localhost:8091/erp/existencias");
        Entorno.clic(cfg, "btnGuardar");
        // A new ConnectionsConfig reads the settings again, so these asserts check what was saved
        // and not what the dialog holds.
        ConnectionsConfig leida = new ConnectionsConfig();
        assertEquals("http://localhost:8091/erp/ventas", leida.getURLSyncVentas());
        assertEquals("http://localhost:8091/erp/existencias", leida.getURLExistencias());
        // The cortes URL was not edited, so it should keep its port-8090 value after the save.
        assertEquals("http://localhost:8090/erp/cortes", leida.getURLSyncCortes());
        // The main window is enabled again after the config dialog closes.
        assertTrue(main.isEnabled());
    }
}
