/*
 * Tests collecting orders from ListarVentas: change, partial payments, negative amounts,
 * cancellation, a partial return and the matching tickets. Each test rebuilds the database and
 * opens the main window for user id 2. In the assertions tipoMovimiento 1 lists open orders, 2
 * paid sales, 3 cancelled ones and 4 all of them, and getRows reloads the grid for the current
 * value. The two-product order used throughout totals 218.60.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CobroTest {
    private MainForm main;

    @BeforeEach
    void preparar() throws Exception {
        Entorno.baseConfigurada();
        main = new MainForm(2, "Jorge Ruiz");
        Entorno.enEDT(() -> main.setVisible(true));
    }

    @AfterEach
    void cerrar() throws Exception {
        Entorno.cerrarVentanas();
    }

    @Test
    void pedidoPagadoEsVentaConSuCambioYSuTicket() throws Exception {
        // Keeps the new order's id for the queries and ticket below.
        int id = Entorno.pedido(main, "7501000000011", "TIE-005");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        Entorno.cobrar(lv, "500");

        // 500.00 - 218.60 = 281.40 change.
        assertTrue(Entorno.mensajes.contains("Cambio: $281.40"));
        // A fully paid order drops out of the open-orders list.
        assertEquals(0, lv.tblModel.getRowCount(), "ya no es pedido");
        lv.tipoMovimiento = 2;
        Entorno.enEDT(lv::getRows);
        assertEquals(1, lv.tblModel.getRowCount());
        // Amount, change, payment method 1 and the paying user id 2 for this sale.
        assertEquals("500.00 281.40 1 2", Entorno.valor("SELECT CONCAT_WS(' ', importe_cobro, cambio, id_forma_pago, "
                + "id_usuario_pago) FROM ventas_pagos WHERE id_venta = " + id));

        TicketVenta ticket = new TicketVenta();
        // false prints the normal ticket; the true call below prints the reprint.
        ticket.setIdVenta(id, false);
        assertTrue(Entorno.ticketDibuja(ticket, "$218.60", new Font("Sans Serif", Font.BOLD, 8)), "total");
        assertTrue(Entorno.ticketDibuja(ticket, "103.45", new Font("Courier NEW", Font.PLAIN, 6)), "subtotal de la maceta");

        //Mensaje en varias líneas: una palabra sola en su línea, signos y teléfono
        Entorno.ejecutar("UPDATE sucursales SET mensaje_ticket = 'Facture en www.garderia.com.mx/facturacion-en-linea/sucursales "
                + "Dudas: (33) 3614 0000' WHERE id_sucursal = 1");
        // The long message has to wrap on the narrow ticket, yet this last line must still come
        // out whole.
        assertTrue(Entorno.ticketDibuja(ticket, "Dudas: (33) 3614 0000", new Font("Sans Serif", Font.PLAIN, 7)), "mensaje");
        ticket.setIdVenta(id, true);
        // The reprint line uses today's date in dd/MM/yyyy.
        String hoy = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertTrue(Entorno.ticketDibuja(ticket, "Reimpresión " + hoy, new Font("Sans Serif", Font.PLAIN, 7)), "reimpresión");
    }

    @Test
    void pagoParcialDejaElSaldo() throws Exception {
        Entorno.pedido(main, "7501000000011", "TIE-005");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        Entorno.cobrar(lv, "100");
        // 218.60 - 100 = 118.60 still owed.
        assertTrue(Entorno.mensajes.contains("Pago parcial aplicado. Saldo: $118.60"));
        assertEquals(1, lv.tblModel.getRowCount());
        // Column 6 holds the balance, as text.
        assertEquals("118.60", lv.tblModel.getValueAt(0, 6));
        Entorno.seleccionar(lv, 0);
        Entorno.cobrar(lv, "-50");
        // Only the first payment of 100 was stored.
        assertEquals("1", Entorno.valor("SELECT COUNT(*) FROM ventas_pagos"), "un importe negativo no se cobra");
    }

    @Test
    void cancelarConAutorizacionLlevaACancelados() throws Exception {
        Entorno.pedido(main, "SEM-010");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        // Cancelling asks for authorization, which the watcher answers with the default admin
        // credentials.
        Entorno.clic(lv, "btnCancelar");
        // Waits for any refresh in progress so the grid is not reloaded under the assertions.
        Entorno.detener(lv);
        assertEquals(0, lv.tblModel.getRowCount());
        lv.tipoMovimiento = 3;
        Entorno.enEDT(lv::getRows);
        assertEquals(1, lv.tblModel.getRowCount());
        lv.tipoMovimiento = 4;
        Entorno.enEDT(lv::getRows);
        // The cancelled order also appears under the all-movements filter.
        assertEquals(1, lv.tblModel.getRowCount(), "todos");
    }

    @Test
    void devolucionParcialDeUnaPartida() throws Exception {
        // Set before the product is captured so the line gets quantity 2.
        Entorno.texto(main, "txtCantidad", "2");
        int id = Entorno.pedido(main, "7501000000011");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        // Two units at 120.00 each, paid exactly.
        Entorno.cobrar(lv, "240");
        lv.tipoMovimiento = 2;
        Entorno.enEDT(lv::getRows);
        Entorno.seleccionar(lv, 0);
        Entorno.clic(lv, "btnConsultar");
        ConsultarVenta consulta = Entorno.ventana(ConsultarVenta.class);
        JTable grid = (JTable) Entorno.campo(consulta, "grdDetalle");
        Entorno.enEDT(() -> grid.setRowSelectionInterval(0, 0));
        Entorno.clic(consulta, "btnDevolucion");
        DevolucionProducto devolucion = Entorno.ventana(DevolucionProducto.class);
        assertNotNull(devolucion);

        Entorno.texto(devolucion, "txtCantidad", "3");
        Entorno.clic(devolucion, "btnAplicar");
        // Asking to return 3 of the 2 sold is rejected and stores no return.
        assertTrue(Entorno.mensajes.stream().anyMatch(m -> m.startsWith("Cantidad incorrecta.")), "más de lo vendido");
        assertEquals("0", Entorno.valor("SELECT COUNT(*) FROM devoluciones"));

        Entorno.texto(devolucion, "txtCantidad", "1");
        Entorno.clic(devolucion, "btnAplicar");
        // Returning 1 unit refunds 120.00; the cashier is user 2 and the authorizer user 1.
        assertEquals("1 120.00 2 1", Entorno.valor("SELECT CONCAT_WS(' ', cantidad, importe, id_usuario_caja, "
                + "id_usuario_autoriza) FROM devoluciones WHERE id_venta = " + id));
        // 240.00 taken in minus 120.00 refunded; only the first six characters are compared.
        assertEquals("120.00", Entorno.valor("CALL stp_efectivoEnCaja()").substring(0, 6));
        TableModel detalle = grid.getModel();
        // Column 3 now allows 1 more unit to be returned.
        assertEquals(1, detalle.getValueAt(0, 3), "cantidad que aún se puede devolver");

        TicketDevolucion ticket = new TicketDevolucion();
        ticket.setIdDevolucion(Integer.parseInt(Entorno.valor("SELECT MAX(id_devolucion) FROM devoluciones")));
        assertTrue(Entorno.ticketDibuja(ticket, "IMPORTE: $120.00", new Font("Sans Serif", Font.BOLD, 10)));
    }
}
