/*
 * Prints a one-page receipt for a cash withdrawal on a narrow ticket through Java 2D printing.
 * When the object is registered as an action listener, actionPerformed starts a PrinterJob with
 * this object as its Printable, and the print system then calls print. print reloads configuration
 * and store data and draws the store header. It then fetches the withdrawal named by idRetiro
 * through a stored procedure and draws its date, users and total, so setIdRetiro must be called
 * before the action fires. The drawing helpers return the height they used, and print adds it to a
 * running baseline y.
 */
package gardeRia.Main;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import gardeRia.utils.DBO;
import gardeRia.utils.GeneralConfig;
import gardeRia.utils.Sucursal;

public class TicketRetiroCaja implements Printable, ActionListener {
    /**
     * Drawing box in page units, starting at the configured horizontal offset; anything outside
     * this 225 by 792 area is clipped.
     */
    private static final int CANVAS_WIDTH = 225;
    private static final int CANVAS_HEIGHT = 792;
    
    /**
     * Alignment codes read by drawLine, drawParagraph and drawCol; drawLine and drawCol draw any
     * other value at x unchanged, while drawParagraph in this class draws nothing for a code it
     * has no case for.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int ALIGN_JUSTIFY = 3;
    
    // Datos generales para el formato de ticket
    private GeneralConfig config;
    /**
     * Withdrawal id bound to the stored procedure; it stays 0 until setIdRetiro is called.
     */
    private int idRetiro = 0;

    public int getIdRetiro() {
        return idRetiro;
    }

    public void setIdRetiro(int id) {
        this.idRetiro = id;
    }
    
    /**
     * Only page index 0 draws anything; a failure reading the withdrawal is rethrown as a
     * PrinterException, which actionPerformed shows in a dialog.
     */
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        int y;
        
        // Obtiene datos de configuración
        config = new GeneralConfig();
        
        // Datos de la tienda
        Sucursal sucursal = new Sucursal();
        sucursal.loadSucursal(config.getIdTienda());
        
        if (page > 0) { /* We have only one page, and 'page'
        is zero-based */
            return NO_SUCH_PAGE;
        }

        // Desplaza el dibujo según el margen horizontal configurado
        Graphics2D g2d = (Graphics2D) g;
        // The clip is set after the translation, so the clip box moves with the configured offset
        // along with every later coordinate.
        g2d.translate(config.getPrintHOffset(), 0);
        // Define el área de dibujo (cuerpo del ticket)
        g2d.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        // Coloca el logo
        BufferedImage img = config.getLogo();
        if (img != null) {
            // The logo is scaled to 135 by 44 at x 41, y 20, so it ends at y 64, above the first
            // text baseline at 75.
            g.drawImage(img, 112-71, 20, 135, 44, null);
        }
        
        // Nombre de la Tienda
        y = 75;
        g.setFont(new Font("Sans Serif", Font.PLAIN, 8));
        // y is a text baseline; drawLine returns the font height, so adding it moves y to the next
        // line.
        y += drawLine(g, CANVAS_WIDTH/2, y, "Tienda: " + sucursal.getNombre().trim(), ALIGN_CENTER);

        // Dirección de la Tienda
        g.setFont(new Font("Sans Serif", Font.PLAIN, 6));
        // Adds the '#' only when the exterior number is non-empty; the trim that follows removes
        // the trailing spaces left when either number is blank, before the colonia and postal code
        // are appended.
        String _dir = sucursal.getCalle().trim() + " " + (sucursal.getNum_ext().trim().equals("") ? "" : "# ") +
                sucursal.getNum_ext().trim() + " " + sucursal.getNum_int().trim();
        _dir = _dir.trim();
        _dir += ", " + sucursal.getColonia() + " C.P. " + sucursal.getCodigo_postal().trim();
        // Wraps the address inside a 201-unit column from x 12 to 213 and adds the height of all
        // wrapped lines.
        y += drawParagraph(g, 12, y, _dir, 201, ALIGN_CENTER);
        
        _dir = sucursal.getMunicipio().trim() + ", " + sucursal.getEstado().trim();
        y += 5 + drawParagraph(g, 12, y, _dir, 201, ALIGN_CENTER);
        
        DBO dbM = new DBO();
        try {
            dbM.prepare("{CALL stp_retiroCaja(?)}");
            dbM.bindInt(1, this.getIdRetiro());
            dbM.execute();
            // Moves to the single result row; when there is no row, the column reads below throw
            // and the catch turns that into a PrinterException.
            dbM.rs.first();
            
            String total = dbM.rs.getString("retiro");
            
            // Carga información del ticket
            Date fec = dbM.rs.getDate("fecha");
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            
            g.setFont(new Font("Sans Serif", Font.BOLD, 10));
            y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "Recibo de Retiro de Caja", ALIGN_CENTER);
            
            y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "Folio No. " + dbM.rs.getString("consecutivo"), ALIGN_CENTER);
            
            y+=10;
            
            g.setFont(new Font("Sans Serif", Font.PLAIN, 9));
            // Labels and values interleave: with a font height base of 10, labels sit at y, y+25
            // and y+50, and their bold values at y+10, y+35 and y+60.
            int base = drawLine(g,CANVAS_WIDTH/2,y, "Fecha del Retiro:", ALIGN_CENTER);
            int _y = y + base;
            // The compound assignment truncates the double result, so an odd base such as 11
            // advances by 27, not 27.5.
            y += 2.5*base;
            drawLine(g,CANVAS_WIDTH/2,y, "Usuario Caja:", ALIGN_CENTER);
            y += 2.5*base;
            drawLine(g,CANVAS_WIDTH/2,y, "Usuario Autorización:", ALIGN_CENTER);
            y += 2.5*base;
            
            // Values are drawn after all labels because their baselines come from _y, which was
            // saved before y moved on.
            g.setFont(new Font("Sans Serif", Font.BOLD, 9));
            drawLine(g,CANVAS_WIDTH/2,_y,dateFormat.format(fec)+" "+dbM.rs.getString("hora"), ALIGN_CENTER);
            _y += 2.5*base;
            drawLine(g,CANVAS_WIDTH/2,_y, dbM.rs.getString("usuario_caja"), ALIGN_CENTER);
            _y += 2.5*base;
            drawLine(g,CANVAS_WIDTH/2,_y, dbM.rs.getString("usuario_retiro"), ALIGN_CENTER);
            
            y+=10;
            g.setFont(new Font("Sans Serif", Font.BOLD, 10));
            // formatMoney needs the amount as text with a decimal point; for example 1500.00
            // prints as $1,500.00.
            y += drawLine(g,CANVAS_WIDTH/2, y,"TOTAL RETIRADO: " + formatMoney(total), ALIGN_CENTER);
            
            
            // Last mark on the ticket, 30 units below the total line; y is not advanced
            // afterwards.
            drawLine(g,CANVAS_WIDTH/2, y+30,"_", ALIGN_CENTER);
            
        } catch (Exception e) {
            System.out.println("Excepción al imprimir:\n" + e.getMessage());
            e.printStackTrace();
            // Sin los datos completos no se imprime un ticket parcial
            throw new PrinterException(e.getMessage());
        } finally {
            // Runs on success and after the rethrow alike, so the handler is closed in both cases.
            dbM.close();
        }
        return PAGE_EXISTS;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Prints to the default printer without showing a dialog; errors from print arrive here as
        // PrinterException.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        try {
            job.print();
        } catch (PrinterException ex) {
            /* The job did not successfully complete */
            JOptionPane.showMessageDialog(null, "No se pudo imprimir el ticket:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Draws one line with its baseline at y, where x is the left edge, center or right edge
     * depending on align; centered, a 60-wide string at x 112 starts at 82. Returns the current
     * font's line height for the caller to add to y.
     */
    private int drawLine(Graphics g, int x, int y, String str, int align) {
        switch (align) {
            case ALIGN_CENTER:
                x -= g.getFontMetrics().stringWidth(str)/2;
                break;
            case ALIGN_RIGHT:
                x -= g.getFontMetrics().stringWidth(str);
                break;
            default:
                break;
        }
        g.drawString(str, x, y);
        return g.getFontMetrics().getHeight();
    }
    
    /**
     * Greedy word wrap: words are runs of non-space characters, added to the current line while
     * the joined text fits in width, otherwise the line is drawn and the word starts a new one.
     * Returns the total height used, zero for a string with no words.
     */
    private int drawParagraph(Graphics g, int x, int y, String str, int width, int align) {
        Pattern p = Pattern.compile("[^\\s]+");
        Matcher m = p.matcher(str);
        FontMetrics metrics = g.getFontMetrics();
        String _line = "";
        int _y = y;
        
        switch (align) {
            case ALIGN_LEFT:
                while (m.find()) {
                    if (metrics.stringWidth(_line + " " + m.group()) <= width) {
                        _line = (_line + " " + m.group()).trim();
                    } else {
                        g.drawString(_line, x, y);
                        y += metrics.getHeight();
                        _line = m.group();
                    }
                }
                // Draws the last partial line, which the loop never draws itself.
                if (!_line.equals("")) {
                    g.drawString(_line, x, y);
                    y += metrics.getHeight();
                }
                break;
                
            case ALIGN_CENTER:
                while (m.find()) {
                    if (metrics.stringWidth(_line + " " + m.group()) <= width) {
                        _line = (_line + " " + m.group()).trim();
                    } else {
                        // Centers within the column: a 101-wide line with width 201 and x 12 is
                        // drawn at 12 + 50 = 62.
                        g.drawString(_line, x+(width-metrics.stringWidth(_line))/2, y);
                        y += metrics.getHeight();
                        _line = m.group();
                    }
                }
                if (!_line.equals("")) {
                    g.drawString(_line, x+(width-metrics.stringWidth(_line))/2, y);
                    y += metrics.getHeight();
                }
                break;
                
            case ALIGN_RIGHT:
                while (m.find()) {
                    if (metrics.stringWidth(_line + " " + m.group()) <= width) {
                        _line = (_line + " " + m.group()).trim();
                    } else {
                        
                        // The right edge of every line is x+width, so each line starts at that
                        // edge minus its own width.
                        g.drawString(_line, x+(width-metrics.stringWidth(_line)), y);
                        y += metrics.getHeight();
                        _line = m.group();
                    }
                }
                if (!_line.equals("")) {
                    g.drawString(_line, x+(width-metrics.stringWidth(_line)), y);
                    y += metrics.getHeight();
                }
                break;
                
            default:
                break;
        }
        
        return y-_y;
    }
    
    /**
     * Draws str aligned around x the same way drawLine does, then returns the aligned x plus the
     * column width w.
     */
    private int drawCol(Graphics g, int x, int y, int w, String str, int align) {
        switch (align) {
            case ALIGN_CENTER:
                x -= g.getFontMetrics().stringWidth(str)/2;
                break;
            case ALIGN_RIGHT:
                x -= g.getFontMetrics().stringWidth(str);
                break;
            default:
                break;
        }
        g.drawString(str, x, y);
        return x+w;
    }
    
    /**
     * Keeps only digits and dots, inserts thousands commas by reversing the integer part, grouping
     * by three and reversing back, then restores a leading minus. Example: -1234567.5 reverses to
     * 7654321, groups as 765,432,1, reverses to 1,234,567 and returns -1,234,567.5. The input
     * needs a part after a dot, since split[1] is read.
     */
    private String formatNumber(String src) {
        String negativo = src.matches("^-.*") ? "-" : "";
        
        src = src.replaceAll("[^\\d\\.]", "");
        
        String[] split = src.split("\\.");
        String entero = new StringBuilder(split[0]).reverse().toString();
        
        entero = new StringBuilder(entero.replaceAll("(\\d{3})", "$1,")).reverse().toString();
        // When the digit count is a multiple of three, grouping leaves a comma in front, for
        // example 123456 gives ,123,456, which this removes.
        entero = entero.replaceAll("^,(.*)", "$1");
        src = negativo + (entero == "" ? "0" : entero) + "." + split[1];
        return src.trim();
    }
    
    /**
     * Puts the dollar sign after any minus, so -1,234.50 becomes -$1,234.50; in the replacement,
     * \$ is a literal dollar and $1, $2 are the captured groups.
     */
    private String formatMoney(String src) {
        src = formatNumber(src);
        src = src.replaceAll("^(-?)(.*)", "$1\\$$2");
        return src.trim();
    }
}
