/*
 * Login window that opens the program. It checks the typed user and password with a stored
 * procedure. On success it either opens the sales window or, after a second authorization, the
 * cash cut window. Both buttons share validarUsuario, which clears the password field after every
 * attempt. main builds the window on the Swing event thread and opens the initial configuration
 * dialog when the configured token is blank.
 */
package gardeRia.Login;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import gardeRia.Main.ConfiguracionInicial;
import gardeRia.Main.CorteCaja;
import gardeRia.Main.MainForm;
import gardeRia.utils.DBO;
import gardeRia.utils.GeneralConfig;
import gardeRia.utils.ValidaAutorizacion;

/**
 * Pantalla de acceso: inicio del programa.
 */
public class LoginUI extends JFrame {
    /**
     * Loaded once in the constructor. main also reads it through the login instance to check the
     * token.
     */
    private GeneralConfig config;

    public LoginUI() {
        initComponents();
        // The same icon image is handed on to MainForm and CorteCaja so the later windows share
        // it.
        this.setIconImage(new ImageIcon(getClass().getResource("/resources/images/softnet.png")).getImage());
        // Pressing Enter in either field fires Entrar.
        this.getRootPane().setDefaultButton(btnEntrar);
        config = new GeneralConfig();
        // The label shows the store name, three spaces, "v" and the trimmed version text.
        lblTienda.setText(config.getNombreTienda() + "   v" + config.getVersion().trim());
        // Runs after pack() in initComponents, so the final size is known when the window is
        // centered on screen.
        setLocationRelativeTo(null);
    }

    /**
     * Generated layout with absolute pixel positions (x, y, width, height). A width or height of
     * -1 means the component's preferred size.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblUsuario = new JLabel();
        txtUsuario = new JTextField();
        lblClave = new JLabel();
        txtClave = new JPasswordField();
        btnEntrar = new JButton();
        btnCorte = new JButton();
        btnSalir = new JButton();
        lblTienda = new JLabel();

        // Closing this window ends the whole program, not just the login.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("gardeRia - Acceso");
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        lblUsuario.setText("Usuario");
        getContentPane().add(lblUsuario, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 90, 25));
        getContentPane().add(txtUsuario, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 20, 206, 25));

        lblClave.setText("Contraseña");
        getContentPane().add(lblClave, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 55, 90, 25));
        getContentPane().add(txtClave, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 55, 206, 25));

        btnEntrar.setText("Entrar");
        btnEntrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEntrarActionPerformed(evt);
            }
        });
        getContentPane().add(btnEntrar, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, -1, -1));

        btnCorte.setText("Corte de Caja");
        btnCorte.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCorteActionPerformed(evt);
            }
        });
        getContentPane().add(btnCorte, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 100, -1, -1));

        btnSalir.setText("Salir");
        btnSalir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Salir ends the JVM at once, with no further checks.
                System.exit(0);
            }
        });
        getContentPane().add(btnSalir, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 100, -1, -1));
        getContentPane().add(lblTienda, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 140, 326, 20));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnEntrarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEntrarActionPerformed
        // Element 0 is the user id, which is parsed as an int. Element 1 is the display name shown
        // in MainForm's title.
        Object[] usuario = validarUsuario();
        if (usuario != null) {
            MainForm main = new MainForm(Integer.parseInt(usuario[0].toString()), usuario[1].toString());
            main.setIconImage(this.getIconImage());
            main.setVisible(true);
            // Disposed only after MainForm is visible. MainForm's logout creates a fresh LoginUI
            // rather than reusing this one.
            this.dispose();
        }
    }//GEN-LAST:event_btnEntrarActionPerformed

    private void btnCorteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCorteActionPerformed
        // A cash cut needs a valid login plus a separate authorization. The logged-in user id and
        // the authorizing user id are both passed on.
        Object[] usuario = validarUsuario();
        if (usuario != null) {
            ValidaAutorizacion auth = new ValidaAutorizacion();
            auth.autorizaOperacion("Autorización para Corte de Caja", "[MN_POS_CORTECAJA|");
            // Only a positive id opens the cash cut. Any other value skips it silently.
            if (auth.id_usuario > 0) {
                // The login window stays open and is passed as the parent.
                CorteCaja corte = new CorteCaja(this, Integer.parseInt(usuario[0].toString()), auth.id_usuario);
                corte.setIconImage(this.getIconImage());
                corte.setVisible(true);
            }
        }
    }//GEN-LAST:event_btnCorteActionPerformed

    /** Regresa id y nombre del usuario capturado, o null si no es válido */
    private Object[] validarUsuario() {
        // Stays null unless the procedure returns a row.
        Object[] usuario = null;
        DBO db = new DBO();
        db.prepare("{CALL stp_validarUsuario(?,?)}");
        // The user name is trimmed but the password is not, so spaces typed in the password count.
        db.bindString(1, txtUsuario.getText().trim());
        db.bindString(2, new String(txtClave.getPassword()));
        db.execute();
        // Only the first row of the result is used.
        if (db.first()) {
            usuario = db.fetchRow();
        } else {
            JOptionPane.showMessageDialog(this, "Usuario o contraseña incorrectos.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        db.close();
        // Cleared on success and on failure alike, so every attempt needs the password typed
        // again.
        txtClave.setText("");
        return usuario;
    }

    public static void main(String args[]) {
        // Creates and shows the Swing components on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                LoginUI login = new LoginUI();
                login.setVisible(true);
                //Primera ejecución: sin token se abre la configuración inicial
                if (login.config.getToken().trim().equals("")) {
                    // Opened after the login window is visible, with the login window as its
                    // parent.
                    new ConfiguracionInicial(login).setVisible(true);
                }
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCorte;
    private JButton btnEntrar;
    private JButton btnSalir;
    private JLabel lblClave;
    private JLabel lblTienda;
    private JLabel lblUsuario;
    private JPasswordField txtClave;
    private JTextField txtUsuario;
    // End of variables declaration//GEN-END:variables
}
