/*
 * Draws a one-page return receipt titled "Nota de Crédito" on a 225-by-792 canvas. actionPerformed
 * gives this object to a PrinterJob, whose calls into print load the store address through
 * Sucursal. print then reads one row from stp_devolucion for idDevolucion and draws the reference,
 * date, users and amount from top to bottom. The helpers return the height they used, so y moves
 * down the page. setIdDevolucion has to be called before printing.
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

public class TicketDevolucion implements Printable, ActionListener{
	
	private static final int CANVAS_WIDTH = 225, CANVAS_HEIGHT = 792;
	/**
	 * drawParagraph has no ALIGN_JUSTIFY branch, so for that code it draws nothing and returns 0.
	 */
	private static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2, ALIGN_JUSTIFY = 3;
	private GeneralConfig config;
	
	private int idDevolucion = 0;
	
	public int getIdDevolucion() {
		return idDevolucion;
	}

	public void setIdDevolucion(int idDevolucion) {
		this.idDevolucion = idDevolucion;
	}
	
	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		config = new GeneralConfig();
		
		Sucursal sucursal = new Sucursal();
		sucursal.loadSucursal(config.getIdTienda());
		 		
		// Only page 0 exists. The query below runs again on each page-0 call the print system
		// makes.
		if (page > 0) { /* Solo imprimir una página*/
		    return Printable.NO_SUCH_PAGE;
		}
	 
		Graphics2D g2d = (Graphics2D)g;
		
		/* Ajustar offset horizontal*/
		g2d.translate(config.getPrintHOffset(), 0);
		g2d.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);	
		
		/* Logo */
		BufferedImage img = config.getLogo(); 
		if(img!=null)
			g.drawImage(img, 41, 20, 135, 44, null);
		
		int y = 75;
		
		/* Datos de Sucursal */
		g.setFont(new Font("Sans Serif", Font.PLAIN, 8));
		y += drawLine(g, CANVAS_WIDTH/2, y, "Tienda: " + sucursal.getNombre().trim(), ALIGN_CENTER);
		
		g.setFont(new Font("Sans Serif", Font.PLAIN, 6));
		// With an empty exterior number no "# " is added. The word-wrapping drawParagraph below
		// then collapses the doubled space this leaves between the street and the interior number.
		String _dir = (sucursal.getCalle().trim() + " " + (sucursal.getNum_ext().trim().equals("") ? "" : "# ") + sucursal.getNum_ext().trim() + " " + sucursal.getNum_int().trim()).trim() + ", " + sucursal.getColonia() + " C.P. " + sucursal.getCodigo_postal().trim();
		y += drawParagraph(g, 12, y, _dir, CANVAS_WIDTH - 2*12, ALIGN_CENTER);
		_dir = sucursal.getMunicipio().trim() + ", " + sucursal.getEstado().trim();
		y += 5 + drawParagraph(g, 12, y, _dir, CANVAS_WIDTH - 2*12, ALIGN_CENTER);
		
		DBO dbM = new DBO();
		try {			
			dbM.prepare("{CALL stp_devolucion(?)}");
			dbM.bindInt(1, getIdDevolucion());
			dbM.execute();
			// If the procedure returns no row, the reads that follow throw, and the catch turns
			// that into a PrinterException, so nothing partial prints.
			dbM.rs.first();

			String total = dbM.rs.getString("devolucion");		
			Date fec = dbM.rs.getDate("fecha");
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
	
			/* Folio de venta y referencia */
			g.setFont(new Font("Sans Serif", Font.BOLD, 10));
			y += 2 + drawLine(g,  CANVAS_WIDTH/2, y, "Nota de Crédito", ALIGN_CENTER);
			y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "Folio No. " + dbM.rs.getString("id_devolucion"), ALIGN_CENTER);
			g.setFont(new Font("Sans Serif", Font.PLAIN, 8));
			y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "Referencia: " + dbM.rs.getString("referencia"), ALIGN_CENTER);
			
			/* Usuario de Venta y Autorización*/
			y += 10;
			g.setFont(new Font("Sans Serif", Font.PLAIN, 9));
			// Values sit one line under their labels, and the pairs are 2.5 lines apart. With y =
			// 200 and base = 10, the labels go at 200, 225 and 250, the values at 210, 235 and
			// 260, and y ends at 275.
			int base = drawLine(g, CANVAS_WIDTH / 2, y, "Fecha de Devolución:", ALIGN_CENTER);
			int _y = y + base;
			y = (int) (y + 2.5*base);
			drawLine(g, CANVAS_WIDTH / 2, y, "Usuario Caja:", ALIGN_CENTER);
			y = (int) (y + 2.5*base);
			drawLine(g, CANVAS_WIDTH / 2, y, "Usuario Autorización:", ALIGN_CENTER);
			y = (int) (y + 2.5*base);
			g.setFont(new Font("Sans Serif", Font.BOLD, 9));
			drawLine(g, CANVAS_WIDTH / 2, _y, dateFormat.format(fec) + " " + dbM.rs.getString("hora"), ALIGN_CENTER);
			_y = (int) (_y + 2.5*base);
			drawLine(g, CANVAS_WIDTH / 2, _y, dbM.rs.getString("usuario_caja"), ALIGN_CENTER);
			_y = (int) (_y + 2.5*base);
			drawLine(g, CANVAS_WIDTH / 2, _y, dbM.rs.getString("usuario_devolucion"), ALIGN_CENTER);
		
			y += 10;
			g.setFont(new Font("Sans Serif", Font.BOLD, 10));
			// The devolucion value must contain a dot with digits after it, or formatNumber
			// throws.
			y += drawLine(g, CANVAS_WIDTH / 2, y, "IMPORTE: " + formatMoney(total), ALIGN_CENTER);
			drawLine(g, CANVAS_WIDTH / 2, y + 30, "_", ALIGN_CENTER);
		} catch (Exception e) {
			System.out.println("Excepción al imprimir:\n" + e.getMessage());
			e.printStackTrace();
			/* Sin los datos completos no se imprime un ticket parcial */
			throw new PrinterException(e.getMessage());
		} finally {
			dbM.close();
		}
	 
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Prints without a dialog. Failures from print, including database errors, are shown in an
	 * error dialog.
	 */
	public void actionPerformed(ActionEvent e) { 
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
	 * For ALIGN_CENTER, x is the text's middle; for ALIGN_RIGHT, it is the right edge. The return
	 * value is the font's line height, which callers add to y.
	 */
	private int drawLine(Graphics g, int x, int y, String str, int align){
		switch(align){
		case ALIGN_CENTER:
			x -= g.getFontMetrics().stringWidth(str) / 2;
			break;
		case ALIGN_RIGHT: 
			x -= g.getFontMetrics().stringWidth(str);
			break;
		case ALIGN_LEFT: default: 
			break;
		}
		
		g.drawString(str, x, y);
		return g.getFontMetrics().getHeight();
	}

	/**
	 * Every branch finds words with [^\s]+, so it ignores line breaks and repeated spaces and
	 * wraps greedily by word. The return value is the height drawn, or 0 when the string has no
	 * word.
	 */
	private int drawParagraph(Graphics g, int x, int y, String str, int width, int align) {
		/* Atender tipo de alineación del texto */
		Pattern p; Matcher m;
		FontMetrics metrics = g.getFontMetrics();
		String _line = "";
		int _y = y;
		
		switch (align) {
		case ALIGN_LEFT: 
			p = Pattern.compile("[^\\s]+");
			m = p.matcher(str);
			
			while (m.find()) {
				if (metrics.stringWidth(_line + " " + m.group()) <= width) {
					_line = (_line + " " +m.group()).trim();
				} else {
					g.drawString(_line, x, y);
					y += metrics.getHeight();
					_line = m.group();
				}
			}
			
			/* Última línea */
			if(!_line.equals("")){
				g.drawString(_line, x, y);
				y += metrics.getHeight();
			}
			break;
		case ALIGN_CENTER: 
			p = Pattern.compile("[^\\s]+");
			m = p.matcher(str);
			
			while (m.find()) {
				if (metrics.stringWidth(_line + " " + m.group()) <= width) {
					_line = (_line + " " +m.group()).trim();
				} else {
					// Centres within the box: a 101-wide line in width 201 is drawn at x + 50.
					g.drawString(_line, x + (width - metrics.stringWidth(_line)) / 2, y);
					y += metrics.getHeight();
					_line = m.group();
				}
			}
			/* Última línea */
			if(!_line.equals("")){
				g.drawString(_line, x + (width - metrics.stringWidth(_line)) / 2, y);
				y += metrics.getHeight();
			}	
			break;
		case ALIGN_RIGHT: 
			p = Pattern.compile("[^\\s]+");
			m = p.matcher(str);
			
			while (m.find()) {
				if (metrics.stringWidth(_line + " " + m.group()) <= width) {
					_line = (_line + " " +m.group()).trim();
				} else {
					g.drawString(_line, x + (width - metrics.stringWidth(_line)), y);
					y += metrics.getHeight();
					_line = m.group();
				}
			}
			/* Última línea */
			if(!_line.equals("")){
				g.drawString(_line, x + (width - metrics.stringWidth(_line)), y);
				y += metrics.getHeight();
			}
			break;
		default: break;
		}
		
		return y - _y;
	}	

	/**
	 * Returns the drawing start plus the column width w, which serves as the next column's anchor.
	 */
	private int drawCol(Graphics g, int x, int y, int w, String str, int align){
		switch(align){
		case ALIGN_CENTER:
			x -= g.getFontMetrics().stringWidth(str) / 2;
			break;
		case ALIGN_RIGHT: 
			x -= g.getFontMetrics().stringWidth(str);
			break;
		case ALIGN_LEFT: default: 
			break;
		}
		
		g.drawString(str, x, y);
		return x + w;
	}
	
	/**
	 * Groups the integer part by reversing it, adding a comma after every three digits and
	 * reversing it back. "1000.00" reversed is "0001", which becomes "000,1" and then "1,000",
	 * giving "1,000.00". The sign is added back in front, and the input needs a dot followed by
	 * digits, or split[1] throws.
	 */
	private String formatNumber(String src){	
		String negativo = src.matches("^-.*") ? "-" : "";
		src = src.replaceAll("[^\\d\\.]", "");
		String[] split = src.split("\\."); /* No debe ser regex*/
		String entero = new StringBuilder(split[0]).reverse().toString(); /* En reversa*/
		entero = new StringBuilder (entero.replaceAll( "(\\d{3})", "$1,")).reverse().toString(); /* Agregar comas */
		entero = entero.replaceAll( "^,(.*)", "$1"); /* Quitar coma al inicio si hay*/
		src =  negativo + (entero.equals("") ? "0" : entero) + "." + split[1];
		
		return src.trim();
	}
	
	private String formatMoney(String src){
		src = formatNumber(src);	
		// Puts a literal "$" after any minus sign: "-9,876.50" becomes "-$9,876.50".
		src = src.replaceAll("^(-?)(.*)", "$1\\$$2");  
		
		return src.trim();
	}
	
}
