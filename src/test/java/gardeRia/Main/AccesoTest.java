/*
 * Tests permission checks, the authorization prompt, the login window and the first-run path
 * against a freshly rebuilt database. The authorization prompt is answered by Entorno's watcher
 * thread with the credentials set just before each call. Windows left open are disposed after each
 * test.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import gardeRia.Login.LoginUI;
import gardeRia.utils.GeneralConfig;
import gardeRia.utils.ValidaAutorizacion;

class AccesoTest {

    @BeforeEach
    void preparar() throws Exception {
        Entorno.baseConfigurada();
    }

    @AfterEach
    void cerrar() throws Exception {
        Entorno.cerrarVentanas();
    }

    /**
     * Returns the authorizing user's id; 0 means the operation was refused.
     */
    private int autorizar(String usuario, String clave) throws Exception {
        Entorno.usuario = usuario;
        Entorno.clave = clave;
        ValidaAutorizacion auth = new ValidaAutorizacion();
        // Runs on the EDT because it shows a modal prompt, which Entorno answers from its
        // background thread.
        Entorno.enEDT(() -> auth.autorizaOperacion("Prueba", "[MN_POS_CORTECAJA|"));
        return auth.id_usuario;
    }

    @Test
    void permisosYAutorizacionSoloParaUsuarioActivoConPermisoYClave() throws Exception {
        GeneralConfig config = new GeneralConfig();
        assertTrue(config.grant(1, "MN_POS_CORTECAJA"));
        assertFalse(config.grant(2, "MN_POS_CORTECAJA"));

        // The collected messages are the failure text, to show why authorization was refused.
        assertEquals(1, autorizar("admin", "admin123"), Entorno.mensajes.toString());
        assertEquals(0, autorizar("cajero", "cajero1"), "sin el permiso");
        assertEquals(0, autorizar("baja", "baja123"), "usuario inactivo");
        assertEquals(0, autorizar("admin", "otra"), "clave incorrecta");
        // Each of the three refusals above adds exactly this message once.
        assertEquals(3, Entorno.mensajes.stream().filter(m -> m.equals("Clave de autorización inválida")).count());
    }

    @Test
    void accesoConClaveIncorrectaYCorrecta() throws Exception {
        LoginUI login = new LoginUI();
        Entorno.enEDT(() -> login.setVisible(true));
        Entorno.texto(login, "txtUsuario", "cajero");
        Entorno.texto(login, "txtClave", "mala");
        Entorno.clic(login, "btnEntrar");
        assertTrue(Entorno.mensajes.contains("Usuario o contraseña incorrectos."));
        assertNull(Entorno.ventana(MainForm.class));

        Entorno.texto(login, "txtClave", "cajero1");
        Entorno.clic(login, "btnEntrar");
        MainForm main = Entorno.ventana(MainForm.class);
        assertNotNull(main);
        // Id 2 belongs to this user in the configured test data.
        assertEquals(2, main.getIdUsuario());
        assertFalse(login.isDisplayable());
    }

    @Test
    void primeraEjecucionAbreLaConfiguracionInicial() throws Exception {
        Entorno.baseNueva();
        // Runs the application entry point against a database that has not been configured.
        LoginUI.main(new String[0]);
        // Waits for the window that main opens in the background.
        Thread.sleep(1500);
        ConfiguracionInicial ci = Entorno.ventana(ConfiguracionInicial.class);
        assertNotNull(ci);
        assertTrue(ci.frmParent instanceof LoginUI);
        // The login window stays disabled while the configuration window is open.
        assertFalse(ci.frmParent.isEnabled());
    }
}
