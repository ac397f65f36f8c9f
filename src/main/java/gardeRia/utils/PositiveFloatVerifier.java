/*
 * Swing input verifier for decimal amounts that accepts zero or more and writes 0.00 into an empty
 * field. It turns the text black or red, enables or disables an optional button to match, and
 * keeps focus in the field by returning false. intVal separately reads a field as an int and falls
 * back to 0.
 */
package gardeRia.utils;

import java.awt.Color;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class PositiveFloatVerifier extends InputVerifier{
    private JButton btnAction;
    
    public PositiveFloatVerifier(JButton target)
    {
        // May be null, in which case only the text color changes.
        this.btnAction = target;
    }
    
    @Override
    public boolean verify(JComponent textbox)
    {
        boolean valid = true;
        String texto = "";
        if (textbox instanceof JTextField)
            texto = ((JTextField)textbox).getText();
        else if (textbox instanceof JFormattedTextField)
            texto = ((JFormattedTextField)textbox).getText();
        
        try {
            //Si el campo está vacío, asignar 0...
            if (texto.equals(""))
            {
                // The field is filled with 0.00 and the check goes on with that value, so an empty
                // field passes.
                texto = "0.00";
                if (textbox instanceof JTextField)
                    ((JTextField)textbox).setText(texto);
                else if (textbox instanceof JFormattedTextField)
                    ((JFormattedTextField)textbox).setText(texto);
            }
           
            // Float.parseFloat ignores surrounding spaces and accepts forms like 1e3; any other
            // text throws and marks the field invalid.
            Float valor = Float.parseFloat(texto);
            // Negative values parse but are rejected, so -0.5 turns red while 0 passes.
            if (valor < 0) {
                valid = false;
            }
        } catch (NumberFormatException e) {
            valid = false;
        }
        
        //Activar o desactivar el botón fijo si existe
        if (btnAction != null)
         btnAction.setEnabled(valid);
        
        if (valid) {
            textbox.setForeground(Color.black);
        } else {
            textbox.setForeground(Color.red);
        }
        return valid;
    }
    
    /**
     * Trims the text, reads blank as 0 and returns 0 for anything Integer.parseInt rejects,
     * including text with a decimal point such as 2.5; the field and its color are left untouched.
     */
    public int intVal(JComponent campo) {
        String texto = "";
        int valor = 0;
        
        if (campo instanceof JTextField)
            texto = ((JTextField)campo).getText().trim();
        else if (campo instanceof JFormattedTextField)
            texto = ((JFormattedTextField)campo).getText().trim();
        
        try {
            if (texto.equals(""))
                texto = "0";
            
            valor = Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            valor = 0;
        }
        
        return valor;
    }
}
