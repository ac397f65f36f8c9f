/*
 * Asks the user for a username and password in a modal dialog, then has the stored procedure
 * stp_validarAutorizacion check them against the given permission. A returned row's first column
 * becomes id_usuario, the result callers read after autorizaOperacion returns. A cancelled dialog
 * or an empty field sets it to 0, while a rejected login or a database error shows a message and
 * leaves its earlier value unchanged.
 */
package gardeRia.utils;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ValidaAutorizacion 
{
    public int id_usuario=0;
    public void autorizaOperacion(String title, String permiso)
    {
        
        JTextField usr= new JTextField(20);
        JLabel lusr = new JLabel();
        lusr.setText("Usuario");
        JPasswordField pwd= new JPasswordField(20);
        JLabel lpwd = new JLabel();
        lpwd.setText("Contraseña");
        Object[] opts = {lusr,usr,lpwd,pwd};
        usr.addAncestorListener(new RequestFocusListener());
        // Blocks until the modal dialog closes; the null parent centres it on the screen.
        int action = JOptionPane.showConfirmDialog(null, opts, title, JOptionPane.OK_CANCEL_OPTION);
        String claveAutorizacion = new String(pwd.getPassword());
        String usuarioAutorizacion = usr.getText();
        
        // Pressing Cancel, closing the dialog or leaving either field empty skips the database
        // entirely.
        if (action == JOptionPane.OK_OPTION && !usuarioAutorizacion.equals("") && !claveAutorizacion.equals(""))
        {
                try
			{
				DBO dbP = new DBO();
				String query = "{CALL stp_validarAutorizacion(?,?,?)}";
				dbP.prepare(query);
				dbP.bindString(1, usuarioAutorizacion);
				dbP.bindString(2, claveAutorizacion);
                                dbP.bindString(3, permiso);
				dbP.execute();
                                
                                // An empty result set counts as rejection, so only the first
                                // column of the first row is parsed as the id.
                                if(dbP.first())
                                {
                                    Object[] row = dbP.fetchRow();
                                    id_usuario=Integer.parseInt(row[0].toString());
                                }
                                else
                                {
                                    JOptionPane.showMessageDialog(null, "Clave de autorización inválida", "Error", JOptionPane.ERROR_MESSAGE);
                                }
                                dbP.close();
			}
			catch(Exception e)
			{
				System.out.println("Error en la consulta:\n"+e.getMessage());
				JOptionPane.showMessageDialog(null, "No se pudo validar la autorización:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
        }
        else
        {
            id_usuario=0;
        }
    }
}
