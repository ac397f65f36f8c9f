/*
 * Follows cash through a sale, a withdrawal and a cash cut, comparing stored rows, the payloads
 * written to the recibidos files and the printed tickets. Cash rises by the sale, falls by the
 * withdrawal, and the cut resets it to zero. A cut started from the menu closes the session, while
 * one started from the login window leaves that window usable.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import gardeRia.Login.LoginUI;

class CajaTest {

    @BeforeEach
    void preparar() throws Exception {
        Entorno.baseConfigurada();
    }

    @AfterEach
    void cerrar() throws Exception {
        Entorno.cerrarVentanas();
    }

    /**
     * Reads recibidos-<servicio>.jsonl from the folder of the path in the erp.datos system
     * property, where the assertions look for sent payloads.
     */
    private String recibido(String servicio) throws Exception {
        return Files.readString(Paths.get(System.getProperty("erp.datos")).resolveSibling("recibidos-" + servicio + ".jsonl"));
    }

    @Test
    void retiroYCorteDesdeElMenuSiguenElEfectivoYCierranLaSesion() throws Exception {
        // Main window for user id 2, who becomes the cashier on the withdrawal and the cut.
        MainForm main = new MainForm(2, "Jorge Ruiz");
        Entorno.enEDT(() -> main.setVisible(true));
        Entorno.pedido(main, "7501000000011", "TIE-005");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        // 500 paid on a 218.60 order with 281.40 change leaves 218.60 in the drawer.
        Entorno.cobrar(lv, "500");
        Entorno.clic(lv, "btnRegresar");

        Entorno.enEDT(((JMenuItem) Entorno.campo(main, "mniRetiro"))::doClick);
        RetiroCaja_x_denominacion retiro = Entorno.ventana(RetiroCaja_x_denominacion.class);
        Entorno.capturar(retiro, "txtn100", "1");
        Entorno.capturar(retiro, "txtn20", "2");
        // A non-numeric count for the 50 bill; the 140.00 expected below shows it adds nothing.
        Entorno.capturar(retiro, "txtn50", "x");
        Entorno.clic(retiro, "btnGuardar");
        // 1 x 100 + 2 x 20 = 140.00 withdrawn, and 218.60 - 140.00 = 78.60 left; the last value is
        // the sent flag.
        assertEquals("1 218.60 140.00 78.60 2 1 1", Entorno.valor("SELECT CONCAT_WS(' ', consecutivo, efectivo_inicial, "
                + "retiro, efectivo_final, id_usuario_caja, id_usuario_retiro, enviado) FROM retiros"));
        assertTrue(recibido("retiros").contains("\"data[:retiro]\":\"140.0\""));
        TicketRetiroCaja ticketRetiro = new TicketRetiroCaja();
        ticketRetiro.setIdRetiro(1);
        assertTrue(Entorno.ticketDibuja(ticketRetiro, "TOTAL RETIRADO: $140.00", new Font("Sans Serif", Font.BOLD, 10)));

        Entorno.enEDT(((JMenuItem) Entorno.campo(main, "mniCorte"))::doClick);
        CorteCaja corte = Entorno.ventana(CorteCaja.class);
        Entorno.capturar(corte, "txtn500", "1");
        Entorno.capturar(corte, "txtn10", "3");
        Entorno.clic(corte, "btnGuardar");
        // Counted 1 x 500 + 3 x 10 = 530.00 against an expected 78.60, a difference of 451.40.
        assertEquals("78.60 530.00 451.40 2 1 1", Entorno.valor("SELECT CONCAT_WS(' ', efectivo_caja, efectivo_real, "
                + "diferencia, id_usuario_caja, id_usuario_corte, enviado) FROM cortes"));
        assertTrue(Entorno.valor("SELECT desglose FROM cortes").contains("  1 @ $500    |    3 @ $10"));
        assertTrue(recibido("cortes").contains("\"data[:efectivo_real]\":\"530.0\""));
        assertEquals("0.00", Entorno.valor("CALL stp_efectivoEnCaja()"), "el corte deja la caja en cero");
        TicketCorteCaja ticketCorte = new TicketCorteCaja();
        ticketCorte.setIdCorte(1);
        assertTrue(Entorno.ticketDibuja(ticketCorte, "TOTAL DEL CORTE: $530.00", new Font("Sans Serif", Font.BOLD, 10)));
        assertTrue(Entorno.ticketDibuja(ticketCorte, "  1 @ $500    |    3 @ $10", new Font("Courier NEW", Font.BOLD, 10)));
        // The street is changed after the cut, so the ticket must read the branch address when it
        // prints, not when it was created.
        Entorno.ejecutar("UPDATE sucursales SET calle = 'Av. Juárez (local 3)' WHERE id_sucursal = 1");
        assertTrue(Entorno.ticketDibuja(ticketCorte, "Av. Juárez (local 3) # 120, Centro C.P. 44100", new Font("Sans Serif", Font.PLAIN, 6)));

        assertFalse(main.isDisplayable(), "se cierra la sesión");
        assertNotNull(Entorno.ventana(LoginUI.class));
    }

    @Test
    void corteDesdeElAccesoNoCierraNada() throws Exception {
        LoginUI login = new LoginUI();
        Entorno.enEDT(() -> login.setVisible(true));
        Entorno.texto(login, "txtUsuario", "cajero");
        Entorno.texto(login, "txtClave", "cajero1");
        Entorno.clic(login, "btnCorte");
        CorteCaja corte = Entorno.ventana(CorteCaja.class);
        // The login window is disabled while the cut is open.
        assertFalse(login.isEnabled());
        Entorno.capturar(corte, "txtn1", "5");
        Entorno.clic(corte, "btnGuardar");
        // No sales yet, so expected cash is 0.00 against 5 x 1 = 5.00 counted; cashier and cutter
        // are both user 2.
        assertEquals("0.00 5.00 2 1", Entorno.valor("SELECT CONCAT_WS(' ', efectivo_caja, efectivo_real, id_usuario_caja, "
                + "id_usuario_corte) FROM cortes"));
        assertTrue(login.isShowing());
        assertTrue(login.isEnabled());
    }
}
