/*
 * Shared static support for the UI tests. It rebuilds the database by feeding the schema script to
 * the mysql client, configures branch 1, and runs the sync classes. Setup and checks go through
 * direct JDBC connections built from DBO.settings. Private Swing fields are reached by reflection,
 * and actions run on the event dispatch thread. Ticket text is found by matching pixels on an
 * image. A daemon thread started when the class loads polls all windows every 50 ms and answers
 * each JOptionPane once. For a form it fills user and password from usuario and clave, it records
 * plain messages in mensajes, and it always replies with respuesta. baseConfigurada resets those
 * shared fields for each test.
 */
package gardeRia.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import gardeRia.utils.DBO;
import gardeRia.utils.SyncEmpresa;
import gardeRia.utils.SyncPrecios;
import gardeRia.utils.SyncProductos;
import gardeRia.utils.SyncSucursal;
import gardeRia.utils.SyncUsuarios;

/**
 * Apoyo de las pruebas: base de datos de la sucursal, respuesta automática a los JOptionPane,
 * acceso a los controles de las ventanas y tickets dibujados sobre una imagen.
 */
final class Entorno {
    /**
     * Token passed to stp_configuracionInicial and compared in the configuration tests.
     */
    static final String TOKEN = "GRD-7F3A-2026";
    /** Mensajes de los JOptionPane que se han mostrado */
    static final List<String> mensajes = new CopyOnWriteArrayList<>();
    /** Usuario y clave con que se contesta la autorización; respuesta a las confirmaciones */
    static volatile String usuario = "admin";
    /**
     * Read by the watcher thread, hence volatile.
     */
    static volatile String clave = "admin123";
    /**
     * Value put into every answered pane; YES_OPTION is 0, the same as OK_OPTION.
     */
    static volatile int respuesta = JOptionPane.YES_OPTION;
    /**
     * Identity-based so each pane instance is answered once, even while it stays visible for
     * several polls.
     */
    private static final Set<JOptionPane> atendidos = Collections.newSetFromMap(new IdentityHashMap<>());

    static {
        Thread vigilante = new Thread(Entorno::contestarDialogos);
        // Daemon so the endless polling loop never keeps the JVM alive after the tests end.
        vigilante.setDaemon(true);
        vigilante.start();
    }

    private Entorno() {
    }

    /** Base recién creada, sin configurar */
    static void baseNueva() throws Exception {
        // The schema script goes to the client's standard input as root, with errors merged into
        // the output.
        Process p = new ProcessBuilder("mysql", "-u", "root").redirectInput(new File("src/main/sql/garderia.sql"))
                .redirectErrorStream(true).start();
        // Any exit code other than 0 fails the setup, with the client output as the message.
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
    }

    /** Base configurada para la sucursal 1 con los catálogos del ERP de prueba */
    static void baseConfigurada() throws Exception {
        baseNueva();
        ejecutar("CALL stp_configuracionInicial('" + TOKEN + "', 1)");
        JTextArea log = new JTextArea();
        JProgressBar barra = new JProgressBar();
        // Built only for what their constructors do, in this order, with a log area and progress
        // bar that nobody reads.
        new SyncEmpresa(log);
        new SyncSucursal(log);
        new SyncUsuarios(log);
        new SyncProductos(log, barra);
        new SyncPrecios(log, barra);
        // Clears what the previous test left in the shared fields.
        mensajes.clear();
        usuario = "admin";
        clave = "admin123";
        respuesta = JOptionPane.YES_OPTION;
    }

    private static Connection conexion() throws Exception {
        Properties cfg = DBO.settings();
        // Same URL form as DBO, but a new connection for every helper call, separate from the
        // application's own.
        return DriverManager.getConnection("jdbc:mariadb://" + cfg.getProperty("host") + ":" + cfg.getProperty("port") + "/"
                + cfg.getProperty("database"), cfg.getProperty("user"), cfg.getProperty("password"));
    }

    static void ejecutar(String sql) throws Exception {
        try (Connection c = conexion()) {
            c.createStatement().execute(sql);
        }
    }

    /** Primera columna de la primera fila, como texto (null si no hay filas) */
    static String valor(String sql) throws Exception {
        try (Connection c = conexion(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Null both when there are no rows and when the first value is SQL NULL.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static Object campo(Object obj, String nombre) throws Exception {
        // getDeclaredField only sees one class, so the search climbs the superclasses until Object
        // has been checked.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nombre);
                // Needed because the form controls are private fields.
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // se busca en la clase padre
            }
        }
        throw new NoSuchFieldException(nombre);
    }

    static void texto(Object ventana, String campo, String valor) throws Exception {
        JTextField txt = (JTextField) campo(ventana, campo);
        // Sets the text without firing focus events, unlike capturar.
        enEDT(() -> txt.setText(valor));
    }

    /** Texto capturado y foco perdido, como al pasar al siguiente campo */
    static void capturar(Object ventana, String campo, String valor) throws Exception {
        JTextField txt = (JTextField) campo(ventana, campo);
        enEDT(() -> {
            txt.setText(valor);
            // Each focus listener is called directly with a synthetic FOCUS_LOST, so handlers that
            // react on leaving the field run without a real focus change.
            for (java.awt.event.FocusListener l : txt.getFocusListeners()) {
                l.focusLost(new FocusEvent(txt, FocusEvent.FOCUS_LOST));
            }
        });
    }

    static void clic(Object ventana, String boton) throws Exception {
        AbstractButton b = (AbstractButton) campo(ventana, boton);
        // The click, and the listeners it triggers, run synchronously on the EDT.
        enEDT(b::doClick);
        // An empty task, queued after whatever the click scheduled with invokeLater, returns only
        // once that work has run.
        enEDT(() -> { });
    }

    static void enEDT(Runnable r) throws Exception {
        // Blocks until r has run; must not be called from the EDT itself, where invokeAndWait
        // throws.
        SwingUtilities.invokeAndWait(r);
    }

    /** La ventana visible de ese tipo, o null */
    static <T extends Window> T ventana(Class<T> tipo) {
        // Returns the first showing match in the order of Window.getWindows.
        for (Window w : Window.getWindows()) {
            if (tipo.isInstance(w) && w.isShowing()) {
                return tipo.cast(w);
            }
        }
        return null;
    }

    static void cerrarVentanas() throws Exception {
        for (Window w : Window.getWindows()) {
            // Timers are stopped first so no refresh runs while windows are being disposed.
            if (w instanceof ListarVentas) {
                ((ListarVentas) w).timerStop();
            }
        }
        //Algunas ventanas muestran otra al cerrarse (el acceso, su ventana padre)
        for (int vuelta = 0; vuelta < 5; vuelta++) {
            // Each round only disposes windows still displayable.
            enEDT(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isDisplayable()) {
                        w.dispose();
                    }
                }
            });
        }
    }

    /** ListarVentas sin su refresco automático, con las filas del tipo indicado */
    static ListarVentas listar(MainForm main, int tipo) throws Exception {
        ListarVentas lv = new ListarVentas(main);
        // Stopped before the type is set, so an automatic refresh cannot reload the grid behind
        // the test.
        detener(lv);
        lv.tipoMovimiento = tipo;
        enEDT(lv::getRows);
        return lv;
    }

    static void seleccionar(ListarVentas lv, int fila) throws Exception {
        javax.swing.JTable grid = (javax.swing.JTable) campo(lv, "grdPedidos");
        // The row must exist, or the table rejects the selection.
        enEDT(() -> grid.setRowSelectionInterval(fila, fila));
    }

    /** Captura un pedido en MainForm con los códigos dados (cantidad 1) y lo guarda; regresa su id */
    static int pedido(MainForm main, String... codigos) throws Exception {
        for (String codigo : codigos) {
            // Each code is looked up on the EDT as if typed in; the quantity comes from whatever
            // txtCantidad holds.
            enEDT(() -> main.findProductByCode(codigo));
        }
        clic(main, "btnGuardar");
        // The highest id is the order just saved.
        return Integer.parseInt(valor("SELECT MAX(id_venta) FROM ventas"));
    }

    /** Cobra el pedido seleccionado en la lista con el importe dado */
    static void cobrar(ListarVentas lv, String importe) throws Exception {
        clic(lv, "btnCobrar");
        // The payment dialog opened by the click is found among the showing windows.
        CobrarPedido cobro = ventana(CobrarPedido.class);
        texto(cobro, "txtImporte", importe);
        clic(cobro, "btnCobrar");
        // Stopped again so the list stays as the payment left it.
        detener(lv);
    }

    /** Detiene el refresco automático y espera a que termine el que estuviera en curso */
    static void detener(ListarVentas lv) throws Exception {
        lv.timerStop();
        Thread.sleep(300);
    }

    /** Si el ticket, dibujado sobre una imagen, contiene el texto en esa fuente */
    static boolean ticketDibuja(Printable ticket, String texto, Font fuente) throws Exception {
        // A white 300 x 1500 sheet; the ticket draws page 0 with no page format.
        BufferedImage hoja = imagen(300, 1500);
        Graphics2D papel = hoja.createGraphics();
        papel.setColor(Color.BLACK);
        ticket.print(papel, null, 0);
        BufferedImage muestra = imagen(400, 40);
        Graphics2D g = muestra.createGraphics();
        g.setColor(Color.BLACK);
        g.setFont(fuente);
        // The sample is drawn at baseline y = 30 on a 400 x 40 white image, in the font being
        // checked.
        g.drawString(texto, 5, 30);
        // Start values are outside the image, so the first dark pixel sets the bounding box and
        // later ones widen it.
        int x0 = 400, y0 = 40, x1 = 0, y1 = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 400; x++) {
                if (oscuro(muestra, x, y)) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
            }
        }
        // Slides the box over the sheet; dx = ox - x0 puts its left edge at ox, and the bounds
        // keep it inside: a box 100 pixels wide is tried at ox 0 to 200.
        for (int oy = 0; oy + y1 - y0 < 1500; oy++) {
            for (int ox = 0; ox + x1 - x0 < 300; ox++) {
                if (coincide(hoja, muestra, ox - x0, oy - y0, x0, y0, x1, y1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean coincide(BufferedImage hoja, BufferedImage muestra, int dx, int dy, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Light pixels must match as well, so font, size and rendering have to be exactly
                // what the ticket used.
                if (oscuro(muestra, x, y) != oscuro(hoja, x + dx, y + dy)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean oscuro(BufferedImage img, int x, int y) {
        // The low byte is the blue channel; below 128 counts as ink on the black-on-white images
        // drawn here.
        return (img.getRGB(x, y) & 0xFF) < 128;
    }

    private static BufferedImage imagen(int ancho, int alto) {
        // New TYPE_INT_RGB images start black, hence the white fill.
        BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, ancho, alto);
        return img;
    }

    private static void contestarDialogos() {
        while (true) {
            for (Window w : Window.getWindows()) {
                // Only showing JDialogs are searched for a pane.
                JOptionPane pane = (w instanceof JDialog && w.isShowing()) ? buscarPanel(w) : null;
                // add returns false for a pane already answered, so it is skipped.
                if (pane != null && atendidos.add(pane)) {
                    // Handed to the EDT without waiting, so polling continues while a modal dialog
                    // blocks there.
                    SwingUtilities.invokeLater(() -> contestar(pane));
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void contestar(JOptionPane pane) {
        Object mensaje = pane.getMessage();
        if (mensaje instanceof Object[]) {
            for (Object o : (Object[]) mensaje) {
                // Checked before JTextField because JPasswordField is a subclass of it.
                if (o instanceof JPasswordField) {
                    ((JPasswordField) o).setText(clave);
                } else if (o instanceof JTextField) {
                    ((JTextField) o).setText(usuario);
                }
            }
        } else {
            // Plain messages are recorded as text; forms are not recorded.
            mensajes.add(String.valueOf(mensaje));
        }
        // Setting the value closes the dialog, and showXxxDialog returns this value to its caller.
        pane.setValue(respuesta);
    }

    private static JOptionPane buscarPanel(Container c) {
        // Depth-first search; the first JOptionPane found in component order wins.
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JOptionPane) {
                return (JOptionPane) hijo;
            }
            if (hijo instanceof Container) {
                JOptionPane p = buscarPanel((Container) hijo);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
