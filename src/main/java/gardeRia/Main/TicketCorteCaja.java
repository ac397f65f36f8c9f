/*
 * Draws a one-page receipt for a cash-drawer count, with a bills-and-coins breakdown and a total,
 * on a 225-by-792 canvas. actionPerformed hands this object to a PrinterJob, which calls back into
 * print. print loads the store address through Sucursal, reads one row from stp_corteCaja for
 * idCorte and lays everything out from top to bottom. Each drawing helper returns the height it
 * used, so print moves a running baseline y down the page. setIdCorte must be called before the
 * job runs.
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

public class TicketCorteCaja implements Printable, ActionListener{

	private static final int CANVAS_WIDTH = 225, CANVAS_HEIGHT = 792;
	/**
	 * drawLine and drawCol treat ALIGN_JUSTIFY and any unknown code as left alignment; only
	 * drawParagraph justifies text.
	 */
	private static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2, ALIGN_JUSTIFY = 3;
	private GeneralConfig config;
	
	private int idCorte = 0;
	
	public int getIdCorte() {
		return idCorte;
	}

	public void setIdCorte(int idCorte) {
		this.idCorte = idCorte;
	}

	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		config = new GeneralConfig();
		
		Sucursal sucursal = new Sucursal();
		sucursal.loadSucursal(config.getIdTienda());
		 		
		// The print system may call print more than once for page 0 before asking for page 1.
		// Returning NO_SUCH_PAGE here ends the job after one page, but each page-0 call queries
		// the database again.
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
		// The "# " marker appears only when the exterior number is non-empty: calle "Juarez",
		// num_ext "12" and num_int "" give "Juarez # 12" after the trim. The colony and the postal
		// code follow it.
		String _dir = (sucursal.getCalle().trim() + " " + (sucursal.getNum_ext().trim().equals("") ? "" : "# ") + sucursal.getNum_ext().trim() + " " + sucursal.getNum_int().trim()).trim() + ", " + sucursal.getColonia() + " C.P. " + sucursal.getCodigo_postal().trim();
		y += drawParagraph(g, 12, y, _dir, CANVAS_WIDTH - 2*12, ALIGN_CENTER);
		_dir = sucursal.getMunicipio().trim() + ", " + sucursal.getEstado().trim();
		y += 5 + drawParagraph(g, 12, y, _dir, CANVAS_WIDTH - 2*12, ALIGN_CENTER);
		
		DBO dbM = new DBO();
		try {
			dbM.prepare("{CALL stp_corteCaja(?)}");
			dbM.bindInt(1, getIdCorte());
			dbM.execute();
			// Moves to the first result row. If the call returns no row, the reads below throw,
			// and the catch turns that into a PrinterException.
			dbM.rs.first();
			
			String total = dbM.rs.getString("efectivo_real");
			Date fec = dbM.rs.getDate("fecha");
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
	
			/* Folio del corte */
			g.setFont(new Font("Sans Serif", Font.BOLD, 10));
			y += 2 + drawLine(g,  CANVAS_WIDTH/2, y, "Recibo de Corte de Caja", ALIGN_CENTER);
			y += 2 + drawLine(g, CANVAS_WIDTH/2, y, "Folio No. " + dbM.rs.getString("consecutivo"), ALIGN_CENTER);
			
			/* Usuario de Venta y Autorización*/
			y += 10;
			g.setFont(new Font("Sans Serif", Font.PLAIN, 9));
			// Each value is drawn one line below its label, and label pairs are 2.5 lines apart.
			// With y = 100 and base = 11, the labels land at 100, 127 and 154, the values at 111,
			// 138 and 165, and y ends at 181.
			int base = drawLine(g, CANVAS_WIDTH / 2, y, "Fecha y Hora del Corte:", ALIGN_CENTER);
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
			drawLine(g, CANVAS_WIDTH / 2, _y, dbM.rs.getString("usuario_corte"), ALIGN_CENTER);
		
			y += 10;
			y += drawLine(g, CANVAS_WIDTH / 2, y, "BILLETES Y MONEDAS EN CAJA:", ALIGN_CENTER);
			y += drawLine(g, CANVAS_WIDTH / 2, y, "-----------------------------------------------------", ALIGN_CENTER); 
			// A fixed-width font keeps the breakdown's columns lined up. The ALIGN_CENTER branch
			// of drawParagraph keeps the text's own line breaks and wraps each line by character.
			g.setFont(new Font("Courier NEW", Font.BOLD, 10));
			y += drawParagraph(g, 12, y, dbM.rs.getString("desglose"), CANVAS_WIDTH - 2*12, ALIGN_CENTER);
			y += 15;
			g.setFont(new Font("Sans Serif", Font.BOLD, 10));
			// total must contain a dot with digits after it; otherwise formatNumber throws and no
			// ticket is printed.
			y += drawLine(g, CANVAS_WIDTH / 2, y, "TOTAL DEL CORTE: " + formatMoney(total), ALIGN_CENTER);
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
	 * Prints without showing a print dialog. Any PrinterException from print, including a failed
	 * database read, ends up in this error dialog.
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
	 * x is the anchor (the text's center for ALIGN_CENTER, its right edge for ALIGN_RIGHT, its
	 * left edge otherwise) and y is the baseline. Returns the font's line height, not the text
	 * width, so callers can add it to y.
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
	 * Returns the height drawn, which is the line count times the font height. A string that
	 * yields no line returns 0, except under ALIGN_JUSTIFY, which always draws a last line for
	 * each paragraph.
	 */
	private int drawParagraph(Graphics g, int x, int y, String str, int width, int align) {
		/* Atender tipo de alineación del texto */
		Pattern ln, p; 
		Matcher m, l, paragraphs;
		FontMetrics metrics = g.getFontMetrics();
		String _line = "";
		int _y = y;
		
		switch (align) {
		case ALIGN_LEFT: 
			p = Pattern.compile("[^\\s]+");
			m = p.matcher(str);
			
			// Greedy word wrap: a word joins the line while the line plus a space plus the word
			// fits in width; otherwise the line is drawn and the word starts the next one.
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
			// Each source line is laid out on its own and wraps by single character, so runs of
			// spaces survive. Each piece is offset by (width - textWidth) / 2; for example, a
			// 101-wide piece in width 201 starts at x + 50.
			ln = Pattern.compile("(?m)^.*$");
			paragraphs = ln.matcher(str);
			
			while (paragraphs.find()) {	
				p = Pattern.compile(".");
				m = p.matcher(paragraphs.group().replace("\r\n", ""));
				_line = "";
				
				while (m.find()) {
					if (metrics.stringWidth(_line + m.group()) <= width) {
						_line = _line + m.group();
					} else {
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
		case ALIGN_JUSTIFY: 
			ln = Pattern.compile("(?m)^.*$");
			p = Pattern.compile("[^\\s]+");
			paragraphs = ln.matcher(str);
			
			while (paragraphs.find()) {	
				m = p.matcher(paragraphs.group().replace("\r\n", ""));
				_line = "";
				int wCount = 0;
				
				while (m.find()) {
					if (metrics.stringWidth(_line + " " + m.group()) <= width) {
						_line = (_line + " " +m.group()).trim(); wCount++;
					}
					else {
						// The spare width, measured against the words without spaces, is shared
						// among the wCount - 1 gaps, and the remainder adds one unit per gap from
						// the left. Three words 70 wide in width 101 give diff 31, gap 15 and
						// remainder 1, so the gaps are 16 and 15, and the last word is
						// right-aligned to x + width.
						int _diff = width - metrics.stringWidth(_line.replaceAll(" ", ""));
						int _x = x, _gap = wCount > 1 ? _diff/(wCount-1) : 0, _z = _diff - (_gap *(wCount-1));
						l = p.matcher(_line); int _w = 0;
						
						while(l.find()){
							if(++_w < wCount || wCount == 1){
								g.drawString(l.group(), _x, y);
								_x += metrics.stringWidth(l.group()) + _gap;
								if(_z > 0){ _x++; _z--; }
							} else {
								g.drawString(l.group(), x + width - metrics.stringWidth(l.group()), y);
							}
						}
						y += metrics.getHeight();
						_line = m.group(); wCount = 1;
					}
				}
				/* Última línea */
				g.drawString(_line, x, y);
				y += metrics.getHeight();
			}
			break;
		default: break;
		}
		
		return y - _y;
	}	

	/**
	 * Draws like drawLine, then returns the drawing start plus the column width w as the next
	 * anchor.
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
	 * Keeps the sign apart and strips everything except digits and dots. It then reverses the
	 * integer part, adds a comma after every three digits, reverses it back and drops a leading
	 * comma. "-1234567.50" gives "-1,234,567.50"; an empty integer part becomes "0", so ".5" gives
	 * "0.5". The input needs digits after a dot, or split[1] throws.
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
		// Puts a literal dollar sign after any minus sign: "-1,234.50" becomes "-$1,234.50".
		src = src.replaceAll("^(-?)(.*)", "$1\\$$2");  
		
		return src.trim();
	}
	
}
