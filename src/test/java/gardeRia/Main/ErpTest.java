/*
 * Tests exchanges with the ERP: initial configuration, catalog sync from the menu, stock of every
 * branch, and sending pending sales. The catalogs the ERP serves come from the file named by the
 * erp.datos system property. One test edits that file in place and restores it in a finally block.
 * Each test starts from a configured database, and some rebuild it again to start unconfigured.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import gardeRia.utils.GeneralConfig;

class ErpTest {
    /**
     * Catalog file the sync test edits; the received-payload files lie in the same folder.
     */
    private final Path datos = Paths.get(System.getProperty("erp.datos"));

    @BeforeEach
    void preparar() throws Exception {
        Entorno.baseConfigurada();
    }

    @AfterEach
    void cerrar() throws Exception {
        Entorno.cerrarVentanas();
    }

    private String validar(ConfiguracionInicial ci, String token, String sucursal) throws Exception {
        // Cleared so the first message recorded comes from this validation.
        Entorno.mensajes.clear();
        Entorno.texto(ci, "txtToken", token);
        Entorno.texto(ci, "txtSucursal", sucursal);
        Entorno.clic(ci, "btnValidar");
        return Entorno.mensajes.get(0);
    }

    @Test
    void configuracionInicialSoloGuardaConTokenYSucursalValidos() throws Exception {
        Entorno.baseNueva();
        JFrame login = new JFrame();
        ConfiguracionInicial ci = new ConfiguracionInicial(login);
        assertEquals("El token no es válido.", validar(ci, "OTRO-TOKEN", "1"));
        assertEquals("La sucursal indicada no es válida.", validar(ci, Entorno.TOKEN, "9"));
        // Failed validations store neither a token nor any users.
        assertEquals("", Entorno.valor("SELECT token FROM configuracion"));
        assertEquals("0", Entorno.valor("SELECT COUNT(*) FROM usuarios"));

        // Branch 2 is valid; the rest of the test checks what was saved for it.
        assertEquals("Configuración inicial realizada correctamente!", validar(ci, Entorno.TOKEN, "2"));
        GeneralConfig config = new GeneralConfig();
        assertEquals(Entorno.TOKEN, config.getToken());
        assertEquals(2, config.getIdTienda());
        assertEquals("Jardín Zapopan", config.getNombreTienda());
        assertNotNull(config.getLogo());
        assertEquals("3", Entorno.valor("SELECT COUNT(*) FROM usuarios"));
        // The parent window is re-enabled once configuration succeeds.
        assertTrue(login.isEnabled());
    }

    /** Sincroniza los catálogos desde el menú; regresa la bitácora */
    private String sincronizar(MainForm main) throws Exception {
        Entorno.enEDT(((JMenuItem) Entorno.campo(main, "mniSincronizar"))::doClick);
        // Lets work queued by the click run; the log is read right after, so the sync must be done
        // by then.
        Entorno.enEDT(() -> { });
        SincronizarCatalogos sync = Entorno.ventana(SincronizarCatalogos.class);
        String log = ((JTextArea) Entorno.campo(sync, "txtLog")).getText();
        Entorno.clic(sync, "btnCerrar");
        return log;
    }

    @Test
    void sincronizacionDeCatalogosDesdeElMenuYSoloLoCambiado() throws Exception {
        Entorno.baseNueva();
        // Configured without running the syncs, so the first menu sync loads everything.
        Entorno.ejecutar("CALL stp_configuracionInicial('" + Entorno.TOKEN + "', 1)");
        MainForm main = new MainForm(1, "Laura Méndez");
        Entorno.enEDT(() -> main.setVisible(true));
        String log = sincronizar(main);
        assertTrue(log.contains("Actualización de precios completa."), log);
        assertTrue(log.contains("Precios Oferta = 2"), log);
        // 3 branches, 3 users, 4 products and 4 prices.
        assertEquals("3 3 4 4", Entorno.valor("SELECT CONCAT_WS(' ', (SELECT COUNT(*) FROM sucursales), (SELECT COUNT(*) "
                + "FROM usuarios), (SELECT COUNT(*) FROM productos), (SELECT COUNT(*) FROM precios))"));
        assertTrue(log.contains("Total de productos actualizados: 4"), log);

        String original = Files.readString(datos);
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        try {
            //Peso nulo en el producto cambiado; un precio que no se puede leer deja los precios como estaban
            String ahora = LocalDateTime.now().plusMinutes(1).format(formato);
            // Renames product 3, turns its empty weight into null, moves its modified time
            // forward, and writes one price with a comma decimal.
            Files.writeString(datos, original.replace("\"Semillas de girasol\"", "\"Semillas de girasol enano\"")
                    .replaceFirst("(\"id_producto\": \"3\"(?s:.*?)\"peso\": )\"\"", "$1null")
                    .replaceFirst("(\"id_producto\": \"3\"(?s:.*?)\"modificado\": )\"[^\"]*\"", "$1\"" + ahora + "\"")
                    .replace("\"precio\": \"20.00\"", "\"precio\": \"20,00\""));
            log = sincronizar(main);
            // Only product 3 is newer than the last sync.
            assertTrue(log.contains("Total de productos actualizados: 1"), log);
            assertEquals("Semillas de girasol enano", Entorno.valor("SELECT nombre FROM productos WHERE id_producto = 3"));
            // The unreadable price leaves the four stored prices in place.
            assertEquals("4", Entorno.valor("SELECT COUNT(*) FROM precios"), log);

            //Un producto que no se pudo guardar llega otra vez en la siguiente sincronización
            Thread.sleep(1100);
            String cambio = original.replace("\"Fertilizante orgánico 1 L\"", "\"Fertilizante orgánico 1 litro\"")
                    .replaceFirst("(\"id_producto\": \"4\"(?s:.*?)\"modificado\": )\"[^\"]*\"",
                            "$1\"" + LocalDateTime.now().format(formato) + "\"");
            // The first version carries a weight text for product 4, the case the comment above
            // calls a product that could not be saved.
            Files.writeString(datos, cambio.replaceFirst("(\"id_producto\": \"4\"(?s:.*?)\"peso\": )\"\"", "$1\"1.05 kg con botella y tapa\""));
            sincronizar(main);
            // Same modified time, so the new name only arrives if the failed product is fetched
            // again.
            Files.writeString(datos, cambio);
            sincronizar(main);
            assertEquals("Fertilizante orgánico 1 litro", Entorno.valor("SELECT nombre FROM productos WHERE id_producto = 4"));
        } finally {
            // Restored even when an assertion fails, so later tests see the original catalogs.
            Files.writeString(datos, original);
        }
    }

    @Test
    void existenciasDeCadaSucursalDesdeBuscarProducto() throws Exception {
        MainForm main = new MainForm(1, "Laura Méndez");
        // Searched with the main window never shown.
        BuscarProducto buscar = new BuscarProducto(main);
        Entorno.enEDT(() -> buscar.setVisible(true));
        Entorno.texto(buscar, "txtProducto", "barro");
        Entorno.clic(buscar, "btnBuscar");
        Entorno.clic(buscar, "btnVerificarExistencias");
        VerificarExistencias existencias = Entorno.ventana(VerificarExistencias.class);
        JTable grid = (JTable) Entorno.campo(existencias, "grdExistencias");
        // One row per branch: the second row has 12 units, and all branches together have 47.
        assertEquals(3, grid.getRowCount());
        assertEquals("Jardín Zapopan", grid.getValueAt(1, 0));
        assertEquals("12", grid.getValueAt(1, 1));
        assertEquals("47", ((JTextField) Entorno.campo(existencias, "txtTotal")).getText());
    }

    @Test
    void enviarVentasPendientesAlErp() throws Exception {
        // Nothing answers on port 1, so the send fails and the sale stays unsent.
        Entorno.ejecutar("UPDATE configuracion SET url_ventas = 'http://localhost:1/erp/ventas'");
        MainForm main = new MainForm(2, "Jorge Ruiz");
        int id = Entorno.pedido(main, "SEM-010");
        ListarVentas lv = Entorno.listar(main, 1);
        Entorno.seleccionar(lv, 0);
        Entorno.cobrar(lv, "25");
        assertEquals("0", Entorno.valor("SELECT enviado FROM ventas WHERE id_venta = " + id), "ERP sin respuesta");

        // Points at the working ERP address before resending from the list.
        Entorno.ejecutar("UPDATE configuracion SET url_ventas = 'http://localhost:8090/erp/ventas'");
        lv.tipoMovimiento = 2;
        Entorno.enEDT(lv::getRows);
        Entorno.clic(lv, "btnEnviar");
        assertEquals("1", Entorno.valor("SELECT enviado FROM ventas WHERE id_venta = " + id));
        // Column 8 shows whether the sale was sent.
        assertEquals("Sí", lv.tblModel.getValueAt(0, 8));
        String recibido = Files.readString(datos.resolveSibling("recibidos-ventas.jsonl"));
        // Items and payments are sent under indexed form-style keys.
        assertTrue(recibido.contains("\"items[0][:id_producto]\":\"3\""), recibido);
        assertTrue(recibido.contains("\"pagos[0][:importe_cobro]\":\"25.0\""), recibido);
    }
}
