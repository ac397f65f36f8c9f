/*
 * Shows the stock of one product at each branch in a window that locks its parent until it closes.
 * The constructor disables the parent, then builds and formats the table. It then posts the store
 * token and the product id to the stock URL from ConnectionsConfig. It adds one row per element of
 * the JSON array reply and sums the quantities into the total field. Only the Regresar button and
 * the Escape key close the window; both re-enable the parent first, and the window's own close box
 * does nothing.
 */
package gardeRia.Main;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;

import gardeRia.utils.ConnectionsConfig;
import gardeRia.utils.DialogBox;
import gardeRia.utils.GeneralConfig;
import gardeRia.utils.HttpConnect;

public class VerificarExistencias extends JFrame{
    /**
     * Used only to report a failed stock lookup to the user.
     */
    private DialogBox dialog = new DialogBox();
    /**
     * Disabled while this window is open and re-enabled only by btnRegresarActionPerformed, so
     * skipping that method leaves the parent unusable.
     */
    private JFrame frmParent;
    /**
     * Created in formatGrid, so any code that adds rows has to run after it.
     */
    private DefaultTableModel tblModel;
    private JButton btnRegresar;
    private JTable grdExistencias;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JLabel lblIdProducto;
    private JTextField txtCodigo;
    private JTextArea txtDescripcion;
    private JTextField txtTotal;
    
    public VerificarExistencias(JFrame parent, int id, DefaultTableModel grid, String codigo, String descripcion) {
        frmParent = parent;
        // The parent is locked before anything else, so the user cannot act on it while the lookup
        // below runs or after it fails.
        frmParent.setEnabled(false);
        
        // Must come before formatGrid and the text setters, since it creates every widget they
        // touch.
        initComponents();
        // Reuses the parent's window icon.
        this.setIconImage(frmParent.getIconImage());
        
        // Builds tblModel; the loop below adds rows to it and would hit a null model if this ran
        // later.
        formatGrid();
        txtCodigo.setText(codigo);
        txtDescripcion.setText(descripcion);
        
        try{
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            JSONArray oRs;         
            
            String retVal;
            // Form-style request body holding the token from the store configuration and the
            // product id passed in, for example token=...&ProdId=42.
            String sObjeto = "token="+gConfig.getToken()+"&ProdId="+id;
            // Blocks the calling thread until the server answers; the reply must be the text of a
            // JSON array.
            retVal = oHttp.HTTPPostRequest(config.getURLExistencias(), sObjeto);
            // Throws if the reply is not a JSON array, which lands in the catch below with an
            // empty grid.
            oRs = new JSONArray(retVal);
            Object[] data = null;
            //Poblar el grid...
            int total = 0;
            // Reads each element as an object with the string fields sucursal and
            // cantidad_inventario; a missing field throws and stops the loop.
            for (int z = 0; z < oRs.length(); z++)
            {
                data = new Object[]{
                    oRs.getJSONObject(z).getString("sucursal"), 
                    oRs.getJSONObject(z).getString("cantidad_inventario")
                };
                // Each quantity is parsed as a float and truncated toward zero before adding, so
                // "3.5" and "2.9" add 3 and 2 for a total of 5.
                total += (int)Float.parseFloat(data[1].toString());
                tblModel.addRow(data);
            }
            // Set only after the whole array is read; if any element fails, rows already added
            // stay in the grid and the total field stays blank.
            txtTotal.setText(Integer.toString(total));
            
        } catch(Exception e) {
            // Any failure, from reading configuration to parsing the reply, is logged and shown as
            // one generic connection message, and the window still opens with whatever was loaded.
            e.printStackTrace();
            System.out.println(e.getMessage());
            String msg = "No se pudo obtener la existencia del producto!\nVerifique la conexión a Internet y/o al servidor.";
            dialog.Notify(msg);
        }
        
        //Definir key bindings
        ActionListener escListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRegresarActionPerformed(e);
            }
        };
        //Register keyboard actions
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Creates the widgets, sets their fonts and read-only state and lays them out with
     * GroupLayout; pack then sizes the window to their preferred sizes.
     */
    private void initComponents() {

        btnRegresar = new JButton();
        jLabel1 = new JLabel();
        txtCodigo = new JTextField();
        lblIdProducto = new JLabel();
        jScrollPane1 = new JScrollPane();
        txtDescripcion = new JTextArea();
        jScrollPane2 = new JScrollPane();
        grdExistencias = new JTable();
        jLabel2 = new JLabel();
        txtTotal = new JTextField();

        // The title-bar close is ignored, so the parent can only be re-enabled through
        // btnRegresarActionPerformed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Existencias de Poducto");

        btnRegresar.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        btnRegresar.setText("Regresar");
        btnRegresar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRegresarActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        jLabel1.setText("Código de Producto");

        // Code and description are display-only and not focusable, so keyboard focus never lands
        // in them.
        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        txtCodigo.setHorizontalAlignment(JTextField.CENTER);
        txtCodigo.setFocusable(false);

        lblIdProducto.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        lblIdProducto.setText("Descripción");

        txtDescripcion.setEditable(false);
        txtDescripcion.setColumns(20);
        txtDescripcion.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        txtDescripcion.setLineWrap(true);
        txtDescripcion.setRows(5);
        txtDescripcion.setWrapStyleWord(true);
        txtDescripcion.setFocusable(false);
        jScrollPane1.setViewportView(txtDescripcion);

        grdExistencias.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        grdExistencias.setRowHeight(24);
        jScrollPane2.setViewportView(grdExistencias);

        jLabel2.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        jLabel2.setText("Total de Existencias");

        txtTotal.setEditable(false);
        txtTotal.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        txtTotal.setHorizontalAlignment(JTextField.CENTER);
        txtTotal.setFocusable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the labels line up in one right-aligned column beside the code and
        // description and the table spans the full width. On the bottom row a stretchable gap
        // pushes the button to the far right, after the total label and a 120-pixel total field.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txtTotal, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnRegresar))
                    .addComponent(jScrollPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1)
                            .addComponent(lblIdProducto))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1)
                            .addComponent(txtCodigo))))
                .addContainerGap())
        );
        // Vertically, the code row comes first, then the description area fixed at 58 pixels and
        // the table fixed at 224 pixels, then the total and button row; spare height goes to the
        // final gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtCodigo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblIdProducto)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 224, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnRegresar))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Re-enables the parent before disposing this window; both the button and the Escape binding
     * call this method.
     */
    private void btnRegresarActionPerformed(ActionEvent evt) {
        frmParent.setEnabled(true);
        this.dispose();
    }
    
    /**
     * Gives the table a new read-only model with two columns, branch and stock, and centers the
     * headers and the stock column.
     */
    private void formatGrid()
    {
        tblModel = new DefaultTableModel(){
	        @Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
                    return false;
                }
            };

        // Column order must match the order of values in each row the constructor builds: branch
        // first, quantity second.
        tblModel.setColumnIdentifiers(new Object[]{"Almacen/Sucursal", "Existencias"});
        grdExistencias.setModel(tblModel);
        
        //Centrar encabezados de grid...
        grdExistencias.getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 18));
        // All header cells share the header's default renderer, so centering it centers both
        // titles.
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) grdExistencias.getTableHeader().getDefaultRenderer();
        renderer.setHorizontalAlignment(JLabel.CENTER);
        
        //Ajustar campos numéricos...
        grdExistencias.getColumnModel().getColumn(1).setPreferredWidth(50);
        DefaultTableCellRenderer cCellRenderer = new DefaultTableCellRenderer();
        cCellRenderer.setHorizontalAlignment(JLabel.CENTER);
        grdExistencias.getColumnModel().getColumn(1).setCellRenderer(cCellRenderer);
    }
}
