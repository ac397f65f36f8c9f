/*
 * Shows a cash-count window where the operator types how many bills and coins of each
 * denomination, from $1,000 down to $1, are in the drawer, and records that count as a register
 * closing. Leaving any count field recomputes each row's amount, the grand total and the shared
 * desglose text breakdown. The save button then reads that total and breakdown, asks the database
 * for the expected cash, inserts the closing through stp_insertarCorteCaja, triggers
 * TicketCorteCaja and passes the stp_syncCortes result to SyncCorte. The parent window is disabled
 * while this one is open and re-enabled by dispose, which also ends the work session when the
 * window was opened from MainForm.
 */
package gardeRia.Main;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import gardeRia.Login.LoginUI;
import gardeRia.utils.DBO;
import gardeRia.utils.Format;
import gardeRia.utils.PositiveIntVerifier;
import gardeRia.utils.SyncCorte;

/**
 * Frame that acts as a modal over its parent by disabling the parent in both constructors and
 * re-enabling it in the overridden dispose.
 */
public class CorteCaja extends JFrame {
    /**
     * Window that is disabled while this frame exists; dispose re-enables it and makes it visible
     * again.
     */
    JFrame frmParent;
    /**
     * Set only by the MainForm constructor and left null when the window is opened from LoginUI,
     * which is why dispose checks the parent's type and closeSession before using it.
     */
    MainForm frmMain;
    /**
     * Bound as the fourth parameter of stp_insertarCorteCaja when the closing is saved.
     */
    int idUsuarioAutoriza;
    /**
     * Bound as the third parameter of stp_insertarCorteCaja when the closing is saved.
     */
    int idUsuarioSesion;
    /**
     * Text breakdown of the counts, rebuilt by myFocusLstnr as five lines of two columns and bound
     * as the fifth procedure parameter on save.
     */
    String desglose;
    /**
     * True only when the window was opened from MainForm; dispose reads it to decide whether to
     * end the work session.
     */
    boolean closeSession;
    /**
     * Built with a null button and used here only through intVal to read each count field; the
     * fields' own input verifiers are separate instances created in initComponents.
     */
    PositiveIntVerifier intVerifier = new PositiveIntVerifier(null);
    Format format = new Format();
    
    /*
     * La ventana puede abrirse desde el Panel principal o desde el Modulo de Login.
     * Cuando se abre desde el Panel principal, al cerrarla se cierra tambien la sesion de trabajo.
     */
    public CorteCaja(MainForm parent, int id_usuario_sesion, int id_user) {
        this.idUsuarioSesion = id_usuario_sesion;
        this.idUsuarioAutoriza = id_user;
        frmParent = parent;
        frmMain = parent;
        // Disabling the parent before building the UI keeps it from taking input until dispose
        // re-enables it.
        this.frmParent.setEnabled(false);
        this.closeSession = true;
        
        initComponents();
        
        /*------- CONFIGURACIONES DE VENTANA */
        ActionListener escListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRegresarActionPerformed(null);
            }
        };
        getRootPane().registerKeyboardAction(
                escListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Enter in a count field moves focus onward, which fires myFocusLstnr.focusLost on the
        // field being left and so refreshes the amounts and the total.
        ActionListener enterListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager manager = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager();
                manager.focusNextComponent();
            }    
        };
        
        // myFocusLstnr is an instance field initializer, so it is already built when this
        // constructor body runs; each of the ten count fields gets both listeners.
        this.txtn1000.addFocusListener(myFocusLstnr);
        this.txtn1000.addActionListener(enterListener);
        this.txtn500.addFocusListener(myFocusLstnr);
        this.txtn500.addActionListener(enterListener);
        this.txtn200.addFocusListener(myFocusLstnr);
        this.txtn200.addActionListener(enterListener);
        this.txtn100.addFocusListener(myFocusLstnr);
        this.txtn100.addActionListener(enterListener);
        this.txtn50.addFocusListener(myFocusLstnr);
        this.txtn50.addActionListener(enterListener);
        this.txtn20.addFocusListener(myFocusLstnr);
        this.txtn20.addActionListener(enterListener);
        this.txtn10.addFocusListener(myFocusLstnr);
        this.txtn10.addActionListener(enterListener);
        this.txtn5.addFocusListener(myFocusLstnr);
        this.txtn5.addActionListener(enterListener);
        this.txtn2.addFocusListener(myFocusLstnr);
        this.txtn2.addActionListener(enterListener);
        this.txtn1.addFocusListener(myFocusLstnr);
        this.txtn1.addActionListener(enterListener);
        this.txtn1000.requestFocus();
    }
    
    /**
     * Same setup as the MainForm constructor, except that frmMain stays null and closeSession is
     * false, so closing the window returns to the login window without ending a work session.
     */
    public CorteCaja(LoginUI parent, int id_usuario_sesion, int id_user) {
        this.idUsuarioSesion = id_usuario_sesion;
        this.idUsuarioAutoriza = id_user;
        this.frmParent = parent;
        this.frmParent.setEnabled(false);
        this.closeSession = false;    
        
        initComponents();
        
        /*------- CONFIGURACIONES DE VENTANA */
        ActionListener escListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRegresarActionPerformed(null);
            }
        };
        getRootPane().registerKeyboardAction(
                escListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        ActionListener enterListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager manager = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager();
                manager.focusNextComponent();
            }    
        };
        
        this.txtn1000.addFocusListener(myFocusLstnr);
        this.txtn1000.addActionListener(enterListener);
        this.txtn500.addFocusListener(myFocusLstnr);
        this.txtn500.addActionListener(enterListener);
        this.txtn200.addFocusListener(myFocusLstnr);
        this.txtn200.addActionListener(enterListener);
        this.txtn100.addFocusListener(myFocusLstnr);
        this.txtn100.addActionListener(enterListener);
        this.txtn50.addFocusListener(myFocusLstnr);
        this.txtn50.addActionListener(enterListener);
        this.txtn20.addFocusListener(myFocusLstnr);
        this.txtn20.addActionListener(enterListener);
        this.txtn10.addFocusListener(myFocusLstnr);
        this.txtn10.addActionListener(enterListener);
        this.txtn5.addFocusListener(myFocusLstnr);
        this.txtn5.addActionListener(enterListener);
        this.txtn2.addFocusListener(myFocusLstnr);
        this.txtn2.addActionListener(enterListener);
        this.txtn1.addFocusListener(myFocusLstnr);
        this.txtn1.addActionListener(enterListener);
        this.txtn1000.requestFocus();
    }
    
    /**
     * Recomputes everything from all ten count fields on each call, rather than only the field
     * that lost focus, so the amounts, the total and the breakdown always agree with one another.
     */
    FocusListener myFocusLstnr = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {}

        @Override
        public void focusLost(FocusEvent e) {
            // Cleared first, then rebuilt below by appending five formatted lines.
            desglose = "";
            // Temporary focus losses, such as the window being deactivated, and any loss while
            // this frame is disabled skip the recalculation; isEnabled refers to the enclosing
            // frame.
            if(e.isTemporary() || !isEnabled())
                return;
            // Each count is read through intVal and multiplied by a float face value; for example,
            // 3 in the $1,000 field gives 3000.0, which is shown in that row's amount field.
            int _q1000 = intVerifier.intVal(txtn1000);
            Float t1000 = _q1000 * 1000f;
            txtt1000.setText(format.formatNumber(t1000));
            int _q500 = intVerifier.intVal(txtn500);
            Float t500 = _q500 * 500f;
            txtt500.setText(format.formatNumber(t500));
            int _q200 = intVerifier.intVal(txtn200);
            Float t200 = _q200 * 200f;
            txtt200.setText(format.formatNumber(t200));
            int _q100 = intVerifier.intVal(txtn100);
            Float t100 = _q100 * 100f;
            txtt100.setText(format.formatNumber(t100));
            int _q50 = intVerifier.intVal(txtn50);
            Float t50 = _q50 * 50f;
            txtt50.setText(format.formatNumber(t50));
            int _q20 = intVerifier.intVal(txtn20);
            Float t20 = _q20 * 20f;
            txtt20.setText(format.formatNumber(t20));
            int _q10 = intVerifier.intVal(txtn10);
            Float t10 = _q10 * 10f;
            txtt10.setText(format.formatNumber(t10));
            int _q5 = intVerifier.intVal(txtn5);
            Float t5 = _q5 * 5f;
            txtt5.setText(format.formatNumber(t5));
            int _q2 = intVerifier.intVal(txtn2);
            Float t2 = _q2 * 2f;
            txtt2.setText(format.formatNumber(t2));
            int _q1 = intVerifier.intVal(txtn1);
            Float t1 = _q1 * 1f;
            txtt1.setText(format.formatNumber(t1));
            // Pairs the denominations into two columns, $1,000 to $50 on the left and $20 to $1 on
            // the right. With 3 × $1,000 and 2 × $20 the first line is "  3 @ $1,000  |    2 @ $20
            // ", because %3d pads each count to three characters and %-6s left-justifies each
            // label in six.
            desglose = desglose+String.format("%3d @ %-6s  |  %3d @ %-6s\n", _q1000, "$1,000", _q20, "$20");
            desglose = desglose+String.format("%3d @ %-6s  |  %3d @ %-6s\n", _q500, "$500", _q10, "$10");
            desglose = desglose+String.format("%3d @ %-6s  |  %3d @ %-6s\n", _q200, "$200", _q5, "$5");
            desglose = desglose+String.format("%3d @ %-6s  |  %3d @ %-6s\n", _q100, "$100", _q2, "$2");
            desglose = desglose+String.format("%3d @ %-6s  |  %3d @ %-6s\n", _q50, "$50", _q1, "$1");
            // Float sum of all ten amounts; with only 3 × $1,000 and 2 × $20 entered it is 3040.0.
            // That value is passed as the string "3040.00" to formatNumber and later parsed back
            // by btnGuardarActionPerformed.
            Float Total = t1000 + t500 + t200 + t100 + t50 + t20 + t10 + t5 + t2 + t1;
            txtTotal.setText(format.formatNumber(String.format("%.2f", Total)));
        }
    };
    
    /**
     * Builds the fixed-position layout: a header row, then ten rows that each hold a read-only
     * denomination caption, an editable count field starting at 0 and a read-only amount field
     * starting at 0.00, followed by the total and the two buttons.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        btnGuardar = new javax.swing.JButton();
        btnRegresar = new javax.swing.JButton();
        lblCambio = new javax.swing.JLabel();
        txtTotal = new javax.swing.JTextField();
        lblCambio1 = new javax.swing.JLabel();
        txtn1000 = new javax.swing.JTextField();
        txtt1000 = new javax.swing.JTextField();
        txtFinal3 = new javax.swing.JTextField();
        lblCambio2 = new javax.swing.JLabel();
        lblCambio3 = new javax.swing.JLabel();
        txtFinal4 = new javax.swing.JTextField();
        txtn500 = new javax.swing.JTextField();
        txtt500 = new javax.swing.JTextField();
        txtFinal7 = new javax.swing.JTextField();
        txtt200 = new javax.swing.JTextField();
        txtn200 = new javax.swing.JTextField();
        txtFinal10 = new javax.swing.JTextField();
        txtn100 = new javax.swing.JTextField();
        txtt100 = new javax.swing.JTextField();
        txtFinal13 = new javax.swing.JTextField();
        txtn50 = new javax.swing.JTextField();
        txtt50 = new javax.swing.JTextField();
        txtFinal16 = new javax.swing.JTextField();
        txtn10 = new javax.swing.JTextField();
        txtt10 = new javax.swing.JTextField();
        txtFinal19 = new javax.swing.JTextField();
        txtFinal20 = new javax.swing.JTextField();
        txtn20 = new javax.swing.JTextField();
        txtt20 = new javax.swing.JTextField();
        txtn5 = new javax.swing.JTextField();
        txtt5 = new javax.swing.JTextField();
        txtFinal25 = new javax.swing.JTextField();
        txtn2 = new javax.swing.JTextField();
        txtt2 = new javax.swing.JTextField();
        txtFinal28 = new javax.swing.JTextField();
        txtn1 = new javax.swing.JTextField();
        txtt1 = new javax.swing.JTextField();

        // With DISPOSE_ON_CLOSE the title-bar close calls the overridden dispose, so the parent is
        // restored on that path too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Corte de Caja");
        // APPLICATION_EXCLUDE keeps this frame from being blocked by application-modal dialogs.
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        btnGuardar.setFont(new java.awt.Font("Tahoma", 0, 18));
        btnGuardar.setText("Guardar Corte");
        btnGuardar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGuardarActionPerformed(evt);
            }
        });
        jPanel1.add(btnGuardar, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 390, -1, -1));

        btnRegresar.setFont(new java.awt.Font("Tahoma", 0, 18));
        btnRegresar.setText("Regresar");
        btnRegresar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRegresarActionPerformed(evt);
            }
        });
        jPanel1.add(btnRegresar, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 390, -1, -1));

        lblCambio.setFont(new java.awt.Font("Tahoma", 0, 18));
        lblCambio.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblCambio.setText("Total Caja");
        jPanel1.add(lblCambio, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 350, 90, 30));

        // The total and amount fields are non-editable and non-focusable, so Enter-driven
        // traversal moves only through the count fields and the buttons.
        txtTotal.setEditable(false);
        txtTotal.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtTotal.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtTotal.setText("0.00");
        txtTotal.setFocusable(false);
        jPanel1.add(txtTotal, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 350, 140, -1));

        lblCambio1.setFont(new java.awt.Font("Tahoma", 0, 18));
        lblCambio1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblCambio1.setText("Denominación");
        jPanel1.add(lblCambio1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11, 120, -1));

        txtn1000.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn1000.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn1000.setText("0");
        // One PositiveIntVerifier, given the save button, is created here and reused by every
        // other count field through getInputVerifier. It must therefore be set on txtn1000 before
        // the other fields read it.
        txtn1000.setInputVerifier(new PositiveIntVerifier(btnGuardar));
        jPanel1.add(txtn1000, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 40, 90, -1));

        txtt1000.setEditable(false);
        txtt1000.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt1000.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt1000.setText("0.00");
        txtt1000.setFocusable(false);
        jPanel1.add(txtt1000, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 40, 140, -1));

        txtFinal3.setEditable(false);
        txtFinal3.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal3.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal3.setText("$1,000");
        txtFinal3.setFocusable(false);
        jPanel1.add(txtFinal3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 120, -1));

        lblCambio2.setFont(new java.awt.Font("Tahoma", 0, 18));
        lblCambio2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblCambio2.setText("Cantidad");
        jPanel1.add(lblCambio2, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 10, 90, -1));

        lblCambio3.setFont(new java.awt.Font("Tahoma", 0, 18));
        lblCambio3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblCambio3.setText("Importe");
        jPanel1.add(lblCambio3, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 10, 140, -1));

        txtFinal4.setEditable(false);
        txtFinal4.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal4.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal4.setText("$500");
        txtFinal4.setFocusable(false);
        jPanel1.add(txtFinal4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 70, 120, -1));

        txtn500.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn500.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn500.setText("0");
        txtn500.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn500, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 70, 90, -1));

        txtt500.setEditable(false);
        txtt500.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt500.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt500.setText("0.00");
        txtt500.setFocusable(false);
        jPanel1.add(txtt500, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 70, 140, -1));

        txtFinal7.setEditable(false);
        txtFinal7.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal7.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal7.setText("$200");
        txtFinal7.setFocusable(false);
        jPanel1.add(txtFinal7, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 100, 120, -1));

        txtt200.setEditable(false);
        txtt200.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt200.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt200.setText("0.00");
        txtt200.setFocusable(false);
        jPanel1.add(txtt200, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 100, 140, -1));

        txtn200.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn200.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn200.setText("0");
        txtn200.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn200, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 100, 90, -1));

        txtFinal10.setEditable(false);
        txtFinal10.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal10.setText("$100");
        txtFinal10.setFocusable(false);
        jPanel1.add(txtFinal10, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 120, -1));

        txtn100.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn100.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn100.setText("0");
        txtn100.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn100, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 130, 90, -1));

        txtt100.setEditable(false);
        txtt100.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt100.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt100.setText("0.00");
        txtt100.setFocusable(false);
        jPanel1.add(txtt100, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, 140, -1));

        txtFinal13.setEditable(false);
        txtFinal13.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal13.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal13.setText("$50");
        txtFinal13.setFocusable(false);
        jPanel1.add(txtFinal13, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, 120, -1));

        txtn50.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn50.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn50.setText("0");
        txtn50.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn50, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 160, 90, -1));

        txtt50.setEditable(false);
        txtt50.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt50.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt50.setText("0.00");
        txtt50.setFocusable(false);
        jPanel1.add(txtt50, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 160, 140, -1));

        txtFinal16.setEditable(false);
        txtFinal16.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal16.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal16.setText("$5");
        txtFinal16.setFocusable(false);
        jPanel1.add(txtFinal16, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 250, 120, -1));

        txtn10.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn10.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn10.setText("0");
        txtn10.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn10, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 220, 90, -1));

        txtt10.setEditable(false);
        txtt10.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt10.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt10.setText("0.00");
        txtt10.setFocusable(false);
        jPanel1.add(txtt10, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 220, 140, -1));

        txtFinal19.setEditable(false);
        txtFinal19.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal19.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal19.setText("$10");
        txtFinal19.setFocusable(false);
        jPanel1.add(txtFinal19, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 220, 120, -1));

        txtFinal20.setEditable(false);
        txtFinal20.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal20.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal20.setText("$20");
        txtFinal20.setFocusable(false);
        jPanel1.add(txtFinal20, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 190, 120, -1));

        txtn20.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn20.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn20.setText("0");
        txtn20.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn20, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 190, 90, -1));

        txtt20.setEditable(false);
        txtt20.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt20.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt20.setText("0.00");
        txtt20.setFocusable(false);
        jPanel1.add(txtt20, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 190, 140, -1));

        txtn5.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn5.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn5.setText("0");
        txtn5.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn5, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 250, 90, -1));

        txtt5.setEditable(false);
        txtt5.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt5.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt5.setText("0.00");
        txtt5.setFocusable(false);
        jPanel1.add(txtt5, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 250, 140, -1));

        txtFinal25.setEditable(false);
        txtFinal25.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal25.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal25.setText("$2");
        txtFinal25.setFocusable(false);
        jPanel1.add(txtFinal25, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 280, 120, -1));

        txtn2.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn2.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn2.setText("0");
        txtn2.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn2, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 280, 90, -1));

        txtt2.setEditable(false);
        txtt2.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt2.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt2.setText("0.00");
        txtt2.setFocusable(false);
        jPanel1.add(txtt2, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 280, 140, -1));

        txtFinal28.setEditable(false);
        txtFinal28.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtFinal28.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtFinal28.setText("$1");
        txtFinal28.setFocusable(false);
        jPanel1.add(txtFinal28, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 310, 120, -1));

        txtn1.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtn1.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtn1.setText("0");
        txtn1.setInputVerifier(txtn1000.getInputVerifier());
        jPanel1.add(txtn1, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 310, 90, -1));

        txtt1.setEditable(false);
        txtt1.setFont(new java.awt.Font("Tahoma", 0, 18));
        txtt1.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtt1.setText("0.00");
        txtt1.setFocusable(false);
        jPanel1.add(txtt1, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 310, 140, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 390, 430));

        pack();
    }                       

    /**
     * Returning only disposes; all cleanup lives in dispose, so the Escape key, this button and
     * the window's close box share the same path.
     */
    private void btnRegresarActionPerformed(ActionEvent evt) {                                            
        dispose();
    }                                           
    
    /**
     * Re-enables and shows the parent before releasing this frame. closeWorkSession runs only when
     * the parent is a MainForm and closeSession is true, a pair that only the MainForm constructor
     * sets, so frmMain is non-null whenever it is called.
     */
    @Override
    public void dispose(){
        frmParent.setEnabled(true);
        this.frmParent.setVisible(true);
        if(frmParent instanceof MainForm && this.closeSession){
            frmMain.closeWorkSession();
        }
        super.dispose();
    }

    private void btnGuardarActionPerformed(ActionEvent evt) {                                           
        // Disabled at once so a second click cannot insert the same closing twice; it is
        // re-enabled only on failure, because success disposes the window.
        btnGuardar.setEnabled(false);
        // Expected cash according to the database; it is bound first, next to the counted total.
        float caja = obtieneEfectivoCaja();
        // A blank total field falls back to "0.00"; otherwise the displayed text is turned back
        // into a plain number by unformatNumber before it is parsed.
        float total = Float.parseFloat(format.unformatNumber( !txtTotal.getText().trim().equals("") ? txtTotal.getText() : "0.00" ));
        DBO dbP = new DBO();
        try{
            // Parameter order: expected cash, counted total, session user, authorizing user,
            // breakdown text.
            dbP.prepare("{CALL stp_insertarCorteCaja(?,?,?,?,?)}");
            dbP.bindFloat(1, caja);
            dbP.bindFloat(2, total);
            dbP.bindInt(3, this.idUsuarioSesion);
            dbP.bindInt(4, this.idUsuarioAutoriza);
            dbP.bindString(5, desglose);
            dbP.execute();
            // The procedure must return a row carrying id_corte. A missing row is turned into an
            // exception, so it reaches the same error dialog as a database failure.
            if(dbP.first()){
                int idCorte = dbP.rs.getInt("id_corte");
                // The new closing id is handed to TicketCorteCaja, and its actionPerformed is
                // invoked directly with no event.
                TicketCorteCaja ticket = new TicketCorteCaja();
                ticket.setIdCorte(idCorte);
                ticket.actionPerformed(null);
                // The same DBO is prepared again for stp_syncCortes. SyncCorte is built from its
                // result set only when a row comes back, and a missing row still counts as
                // success.
                String syncCortesQuery = "{CALL stp_syncCortes(?)}";
                dbP.prepare(syncCortesQuery);
                dbP.bindInt(1, idCorte);
                dbP.execute();
                if(dbP.first()) {
                    new SyncCorte(dbP.rs);
                }
                JOptionPane.showMessageDialog(null, "Corte de Caja generado correctamente.", "Notificación", JOptionPane.INFORMATION_MESSAGE);
            } else {
                throw new Exception("Problema al generar corte de caja!");
            }
            // Because dispose is called inside the try, the window closes and the parent is
            // restored only after every step above has succeeded.
            dispose();
        }catch(Exception e){
            // Any exception, whether from either procedure, the ticket or the sync, is printed to
            // standard output and shown to the user. The save button is then re-enabled so the
            // count can be retried.
            System.out.println("Error en la consulta:\n"+ e.getMessage());
            JOptionPane.showMessageDialog(null, "No se pudo generar el corte de caja:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            btnGuardar.setEnabled(true);
        } finally {
            // Closing in finally releases dbP whether the save succeeded or failed.
            dbP.close();
        }
    }

    /**
     * Calls stp_efectivoEnCaja and parses the first column of its first row through toString; when
     * no row comes back, the result stays 0.
     */
    private float obtieneEfectivoCaja() {
        float efectivo = 0;
        DBO dbP = new DBO();
        dbP.prepare("{CALL stp_efectivoEnCaja()}");
        dbP.execute();
        if(dbP.first()){
            Object row[] = dbP.fetchRow();
            efectivo = Float.parseFloat(row[0].toString());
        }
        dbP.close();
        return efectivo;
    }
                 
    /**
     * Components created in initComponents: txtn fields hold the typed counts, txtt fields show
     * each count times its face value, and txtFinal fields are the read-only denomination
     * captions.
     */
    private JButton btnGuardar;
    private JButton btnRegresar;
    private JPanel jPanel1;
    private JLabel lblCambio;
    private JLabel lblCambio1;
    private JLabel lblCambio2;
    private JLabel lblCambio3;
    private JTextField txtFinal10;
    private JTextField txtFinal13;
    private JTextField txtFinal16;
    private JTextField txtFinal19;
    private JTextField txtFinal20;
    private JTextField txtFinal25;
    private JTextField txtFinal28;
    private JTextField txtFinal3;
    private JTextField txtFinal4;
    private JTextField txtFinal7;
    private JTextField txtTotal;
    private JTextField txtn1;
    private JTextField txtn10;
    private JTextField txtn100;
    private JTextField txtn1000;
    private JTextField txtn2;
    private JTextField txtn20;
    private JTextField txtn200;
    private JTextField txtn5;
    private JTextField txtn50;
    private JTextField txtn500;
    private JTextField txtt1;
    private JTextField txtt10;
    private JTextField txtt100;
    private JTextField txtt1000;
    private JTextField txtt2;
    private JTextField txtt20;
    private JTextField txtt200;
    private JTextField txtt5;
    private JTextField txtt50;
    private JTextField txtt500;    
}
