/*
 * Prints a sale ticket through Java 2D printing. The ticket holds the store header, the sale
 * header, one row per sold item, the totals, the store message and the reference, plus a timestamp
 * when it is a reprint. setIdVenta sets both the sale id and the reprint flag and must run before
 * actionPerformed starts a PrinterJob, whose print call draws page 0. print reads the sale header
 * and its item rows through two stored procedures on separate DBO objects, and closes both in its
 * finally block. The drawing helpers return the height they used, which print adds to a running
 * baseline y, so the ticket grows downward with the number of items.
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

public class TicketVenta implements Printable, ActionListener {
    private static final int CANVAS_WIDTH = 225;
    /**
     * Clip height large enough that a long item list is not cut off vertically; in practice only
     * the width limits drawing.
     */
    private static final int CANVAS_HEIGHT = 300000;
    
    /**
     * Alignment codes; here drawParagraph also handles ALIGN_JUSTIFY, which is used for item names
     * and the store message.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int ALIGN_JUSTIFY = 3;
    
    // Datos generales para el formato de ticket
    private GeneralConfig config;
    
    private int idVenta = 0;
    /**
     * When true, print adds a line with the current date and time below the ticket.
     */
    private boolean reimpresion = false;
    
    public int getIdVenta() {
        return idVenta;
    }
    
    /**
     * Both values are read on each later print call, so they should be set together for the sale
     * being printed.
     */
    public void setIdVenta(int id_venta, boolean reprint) {
        this.idVenta = id_venta;
        this.reimpresion = reprint;
    }
    
    /**
     * Only page 0 draws. Configuration and store data are reloaded on every call, so changes apply
     * to the next print. Any exception in the database and drawing block, including a non-numeric
     * quantity, is rethrown as a PrinterException.
     */
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        int y, x;
        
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
        g2d.translate(config.getPrintHOffset(), 0);
        // Define el área de dibujo (cuerpo del ticket)
        g2d.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        // Coloca el logo
        BufferedImage img = config.getLogo();
        if (img != null) {
            // The logo is scaled to 135 by 44 at x 41, y 20, ending at y 64, above the first
            // baseline at 75.
            g.drawImage(img, 112-71, 20, 135, 44, null);
        }
        
        // Nombre de la Tienda
        y = 75;
        g.setFont(new Font("Sans Serif", Font.PLAIN, 8));
        y += drawLine(g, CANVAS_WIDTH/2, y, "Tienda: " + sucursal.getNombre().trim(), ALIGN_CENTER);
        
        g.setFont(new Font("Sans Serif", Font.PLAIN, 6));
        // Adds the '#' only when the exterior number is non-empty; the trim below removes the
        // trailing spaces left by blank numbers before the colonia and postal code are appended.
        String _dir = sucursal.getCalle().trim() + " " + (sucursal.getNum_ext().trim().equals("") ? "" : "# ") +
                sucursal.getNum_ext().trim() + " " + sucursal.getNum_int().trim();
        _dir = _dir.trim();
        _dir += ", " + sucursal.getColonia() + " C.P. " + sucursal.getCodigo_postal().trim();
        y += drawParagraph(g, 12, y, _dir, 201, ALIGN_CENTER);
        
        _dir = sucursal.getMunicipio().trim() + ", " + sucursal.getEstado().trim();
        y += 5 + drawParagraph(g, 12, y, _dir, 201, ALIGN_CENTER);
        
        DBO dbM = new DBO();
        DBO dbHandler = new DBO();
        try {
            dbM.prepare("{CALL stp_infoVenta(?)}");
            dbM.bindInt(1, this.getIdVenta());
            dbM.execute();
            // Positions on the sale header row; an empty result makes the following reads throw,
            // which ends in a PrinterException.
            dbM.rs.first();
            
            String subtotal = dbM.rs.getString("subtotal");
            String iva = dbM.rs.getString("iva");
            String total = dbM.rs.getString("total");
            String referencia = dbM.rs.getString("referencia");

            x = 12;
            g.setFont(new Font("Sans Serif", Font.BOLD, 9));
            // Consecutive number centered in bold, then date with time and seller, left-aligned at
            // x 12, each advancing y by its font height.
            y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "# Consecutivo: " + dbM.rs.getString("consecutivo"), ALIGN_CENTER);
            g.setFont(new Font("Sans Serif", Font.PLAIN, 7));
            Date fec = dbM.rs.getDate("fecha");
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            y += drawLine(g, 12, y, "Fecha: "+dateFormat.format(fec)+" "+dbM.rs.getString("hora"), ALIGN_LEFT);
            y += drawLine(g, 12, y, "Vendedor: " + dbM.rs.getString("nombre_vendedor"), ALIGN_LEFT);
            
            // Carga el detalle de la venta
            dbHandler.prepare("{CALL stp_ventaDetail(?)}");
            dbHandler.bindInt(1, this.getIdVenta());
            dbHandler.execute();
            
            y += 5;
            // Monospaced font for the item table; the three headings share one baseline, and only
            // the last call advances y.
            g.setFont(new Font("Courier NEW", Font.PLAIN, 6));
            x = 12;
            drawLine(g, x, y, "Cant.", ALIGN_LEFT);
            drawLine(g, 36, y, "Descripción", ALIGN_LEFT);
            y += drawLine(g, 213, y, "Importe", ALIGN_RIGHT);
            x = 12;
            
            int hMargin = 12;
            y+=drawLine(g, hMargin, y, "--------------------------------------------------------", ALIGN_LEFT);
            
            // Rewinds the detail rows so the loop below starts from the first one.
            dbHandler.rs.beforeFirst();
            int nArticulos = 0;
            int wImporte = 0;
            // Width reserved for the amount column, measured as a sample nine-character amount in
            // the table font.
            wImporte = getTxtMetric(g, "99,999.99");
            while (dbHandler.rs.next()) {
                x = 12;
                // Cantidad del producto
                drawLine(g, 22, y, dbHandler.rs.getString("cantidad") , ALIGN_CENTER);
                // Sums the quantities for the article count; a quantity that is not integer text
                // makes parseInt throw, and the catch rethrows it.
                nArticulos += Integer.parseInt(dbHandler.rs.getString("cantidad"));
                
                // Costo del producto
                if (config.getDesglosaTotal() == 1) {
                    drawLine(g, CANVAS_WIDTH-hMargin, y, formatNumber(dbHandler.rs.getString("subtotal")), ALIGN_RIGHT);
                } else {
                    drawLine(g, CANVAS_WIDTH-hMargin, y, formatNumber(dbHandler.rs.getString("total")), ALIGN_RIGHT);
                }
                
                // Nombre del producto
                y += drawParagraph(g, 36, y, dbHandler.rs.getString("nombre"), 171-wImporte, ALIGN_JUSTIFY);
            }
            
            y+=drawLine(g, hMargin, y, "--------------------------------------------------------", ALIGN_LEFT);

            y+=5;
            g.setFont(new Font("Sans Serif", Font.PLAIN, 8));
            // Drawn without advancing y, so it shares a baseline with the first totals line.
            drawLine(g, 12, y, "# de Artículos: " + nArticulos, ALIGN_LEFT);

            if (config.getDesglosaTotal() == 1) {
                // Labels right-align at 165 and values at 213, forming two columns on the same
                // baseline; only the value call advances y.
                drawLine(g, CANVAS_WIDTH-60, y, "Subtotal:", ALIGN_RIGHT);
                y += drawLine(g,CANVAS_WIDTH-12, y, formatMoney(subtotal), ALIGN_RIGHT);

                drawLine(g, CANVAS_WIDTH-60, y, "I.V.A.:", ALIGN_RIGHT);
                y += drawLine(g,CANVAS_WIDTH-12, y, formatMoney(iva), ALIGN_RIGHT);
            }

            g.setFont(new Font("Sans Serif", Font.BOLD, 8));
            drawLine(g, CANVAS_WIDTH-60, y, "TOTAL:", ALIGN_RIGHT);
            y += drawLine(g,CANVAS_WIDTH-12, y, formatMoney(total), ALIGN_RIGHT);

            y += 10;
            
            // Mensaje de la tienda
            g.setFont(new Font("Sans Serif", Font.PLAIN, 7));
            // Justified so that each full line of the store message spans 201 units from x 12;
            // each line break in the message starts a new paragraph.
            y += drawParagraph(g, 12, y, sucursal.getMensaje_ticket(), 201, ALIGN_JUSTIFY);
            
            // Referencia
            y+=10;
            // The reference is drawn without advancing y; the mark below sits 30 units lower, yet
            // y grows only by its font height.
            drawLine(g, CANVAS_WIDTH-12, y, "Referencia: " + referencia, ALIGN_RIGHT);
            y += drawLine(g,CANVAS_WIDTH/2, y+30,"_", ALIGN_CENTER);
            
            if (this.reimpresion) {
                DateFormat fecReprint = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date _now = new Date();
                // The stamp uses the time of this print call and sits 40 units below the updated
                // y, which places it below the closing mark.
                drawLine(g,CANVAS_WIDTH/2, y+40,"Reimpresión " + fecReprint.format(_now), ALIGN_CENTER);
            }
            
        } catch (Exception e) {
            System.out.println("Excepción al imprimir:\n" + e.getMessage());
            e.printStackTrace();
            // Sin los datos completos no se imprime un ticket parcial
            throw new PrinterException(e.getMessage());
        } finally {
            // Cierra conexiones
            dbHandler.close();
            // The header handler is closed after the detail handler, on success and after a
            // rethrown exception alike.
            dbM.close();
        }
        return PAGE_EXISTS;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Prints to the default printer without a dialog; a failure is logged and shown in an
        // error dialog instead of being thrown.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        try {
            job.print();
        } catch (PrinterException ex) {
            /* The job did not successfully complete */
            System.out.println("Excepcion al imprimir: " + ex.getMessage());
            JOptionPane.showMessageDialog(null, "No se pudo imprimir el ticket:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Draws one line with its baseline at y, where x is the left edge, center or right edge
     * depending on align, and returns the current font's line height.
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
     * Returns the height used. Left, center and right wrap words greedily inside width; justify
     * first splits the text into lines and then stretches every full line to the width.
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
                        // drawn at 62.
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
                        
                        // Each line ends at the right edge x+width.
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
                
            case ALIGN_JUSTIFY:
                // Se considera que el caso mas general sera el de los saltos de linea,
                // por eso se plantea un regex para localizar los parrafos
                Pattern ln = Pattern.compile("(?m)^.*$");
                Matcher paragraphs = ln.matcher(str);
                
                while (paragraphs.find()) {
                    m = p.matcher(paragraphs.group().replace("\r\n",""));
                    _line = "";
                    // wCount counts the words now in _line, so the gaps between them number
                    // wCount-1.
                    int wCount = 0;
                    while (m.find()) {
                        if (metrics.stringWidth(_line + " " + m.group()) <= width) {
                            _line = (_line + " " + m.group()).trim();
                            wCount++;
                        } else {
                            // Spare width with the spaces removed: with width 100 and three words
                            // totalling 71, _diff is 29, _gap 14 and _z 1, so the first gap gets
                            // 15, the second 14, and the line fills exactly 100.
                            int _diff = width - metrics.stringWidth(_line.replaceAll(" ", ""));
                            int _x = x;
                            int _gap = wCount > 1 ? _diff / (wCount - 1) : 0;
                            int _z = _diff - (_gap * (wCount-1));
                            Matcher l = p.matcher(_line);
                            int _w = 0;
                            while (l.find()) {
                                // Every word except the last goes left to right with the gap; the
                                // last is drawn flush with x+width, and a lone word is drawn at x.
                                if (++_w < wCount || wCount == 1) {
                                    g.drawString(l.group(), _x, y);
                                    _x += metrics.stringWidth(l.group()) + _gap;
                                    if (_z > 0) {
                                        _x++;
                                        _z--;
                                    }
                                } else {
                                    g.drawString(l.group(), x+width-metrics.stringWidth(l.group()), y);
                                }
                            }
                            y += metrics.getHeight();
                            // The word that did not fit starts the next line with a count of one.
                            _line = m.group();
                            wCount = 1;
                        }
                    }
                    // The last line of each paragraph is drawn left-aligned, without stretching.
                    g.drawString(_line, x, y);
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
    
    // Toma la cadena que contiene el número sin formato y le coloca las comas.
    private String formatNumber(String src) {
        // Example: -1234567.5 keeps its minus, its integer part reverses to 7654321, is grouped as
        // 765,432,1 and reverses back to 1,234,567. Input needs a part after a dot, because
        // split[1] is read.
        String negativo = src.matches("^-.*") ? "-" : "";
        
        src = src.replaceAll("[^\\d\\.]", "");
        
        String[] split = src.split("\\.");
        String entero = new StringBuilder(split[0]).reverse().toString();
        
        entero = new StringBuilder(entero.replaceAll("(\\d{3})", "$1,")).reverse().toString();
        // With a digit count that is a multiple of three, grouping leaves a leading comma, as in
        // ,123,456 from 123456, which this removes.
        entero = entero.replaceAll("^,(.*)", "$1");
        src = negativo + (entero == "" ? "0" : entero) + "." + split[1];
        return src.trim();
    }
    
    // Toma la cadena que contiene el monto sin formato, le coloca las comas
    // y le antepone el signo $
    private String formatMoney(String src) {
        src = formatNumber(src);
        // Places the dollar sign after any minus, so -1,234.50 becomes -$1,234.50; \$ in the
        // replacement is a literal dollar.
        src = src.replaceAll("^(-?)(.*)", "$1\\$$2");
        return src.trim();
    }
    
    /**
     * Returns the advance width of txt in the font currently set on g, so the result depends on
     * which font is set before the call.
     */
    private int getTxtMetric(Graphics g, String txt) {
        FontMetrics metrics = g.getFontMetrics();
        // get the advance of my text in this font
        // and render context
        int adv = metrics.stringWidth(txt);
        return adv;
    }
}
