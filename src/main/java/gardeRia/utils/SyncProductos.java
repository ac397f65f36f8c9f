/*
 * Pulls products changed since the last recorded product sync from the central server and upserts
 * each one into the local catalog through stp_updateProducto. The request carries the token, the
 * store id and the LastSync value from SyncData. Each JSON element is bound to 17 parameters, with
 * optional fields replaced by blanks or 0.0. A row that fails to execute is reported and skipped,
 * and the sync date advances only if none failed.
 */
package gardeRia.utils;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.json.JSONArray;

/**
 * Clase para actualizar el catálogo de productos central en el equipo local.
 */
public class SyncProductos {

    private JTextArea txtLog;

    public SyncProductos(JTextArea log, JProgressBar pbar) {
        txtLog = log;
        addLog("Iniciando proceso de actualización de productos...\n");
        DBO dbh = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            SyncData syncs = new SyncData();
            HttpConnect oHttp = new HttpConnect();
            
            addLog("Comunicando con módulos centrales...\n");
            String serialization = "token="+gConfig.getToken()+"&idSucursal="+gConfig.getIdTienda()+"&LastSync="+syncs.getSyncProductos();
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncProductos(), serialization);
            System.out.println(config.getURLSyncProductos()+"?"+serialization);
            addLog("Actualizando catálogo de productos...\n");
            JSONArray oRs = new JSONArray(retVal);
            int z = 0;
            boolean completa = true;
            for (z = 0; z<oRs.length(); z++) {

                // Prepared again for every row, then bound in the procedure's parameter order.
                // getInt and getString throw for missing required keys, which ends the loop in the
                // catch below.
                dbh.prepare("{CALL stp_updateProducto(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                dbh.bindInt(1, oRs.getJSONObject(z).getInt("id_producto"));
                dbh.bindString(2, oRs.getJSONObject(z).getString("codigo"));
                dbh.bindString(3, oRs.getJSONObject(z).getString("clave"));
                dbh.bindString(4, oRs.getJSONObject(z).getString("codigo_proveedor"));
                dbh.bindString(5, oRs.getJSONObject(z).getString("nombre"));
                dbh.bindString(6, oRs.getJSONObject(z).getString("modelo"));
                dbh.bindString(7, oRs.getJSONObject(z).getString("descripcion"));
                // An absent price or tax rate becomes 0.0; a non-numeric one throws
                // NumberFormatException and aborts the run.
                dbh.bindFloat(8, strToFloat(oRs.getJSONObject(z).optString("precio_venta", null)));
                dbh.bindFloat(9, strToFloat(oRs.getJSONObject(z).optString("tasa_iva", null)));
                dbh.bindString(10, nullToBlank(oRs.getJSONObject(z).optString("peso", null)));
                dbh.bindString(11, nullToBlank(oRs.getJSONObject(z).optString("longitud", null)));
                dbh.bindString(12, nullToBlank(oRs.getJSONObject(z).optString("superficie", null)));
                dbh.bindString(13, nullToBlank(oRs.getJSONObject(z).optString("volumen", null)));
                dbh.bindInt(14, oRs.getJSONObject(z).getInt("id_unidad_medida"));
                dbh.bindInt(15, oRs.getJSONObject(z).getInt("tipo_producto"));
                dbh.bindInt(16, oRs.getJSONObject(z).getInt("iva_incluido"));
                dbh.bindString(17, nullToBlank(oRs.getJSONObject(z).optString("imagen", null)));
                
                // A false return from SQLExecute marks the run incomplete, but the loop continues
                // with the next product.
                if (!dbh.SQLExecute()) {
                    System.out.println("Error en producto no. "+oRs.getJSONObject(z).getInt("id_producto"));
                    completa = false;
                }

                // Prints one plus per product and adds a line break when z is 0, 45, 90 and so on,
                // so the first line holds one mark and later lines hold 45.
                addLog("+"+((z%45 == 0)?"\n":""));
                pbar.setValue(z*100/oRs.length());
            }
            // Here z equals the array length, so failed products are included in this count.
            addLog("\nTotal de productos actualizados: "+Integer.toString(z)+"\n\n");
            // Con algún producto sin guardar no avanza la fecha, para volver a recibirlo
            if (completa) {
                addLog("Actualizando fecha última sincronización...\n");
                dbh.prepare("{CALL stp_updateSync(?)}");
                dbh.bindString(1, "productos");
                dbh.execute();
            }
            addLog("Actualización de productos completa.\n\n");
        } catch (Exception e) {
            addLog("\nSe detectó un problema en la actualización de productos:\n"+e.getMessage()+"\n");
        } finally {
            dbh.close();
        }
    }


    private void addLog(String linea) {
        if (txtLog != null) {
            txtLog.append(linea);
            txtLog.update(txtLog.getGraphics());
        }
    }

    /**
     * Turns a null from optString into an empty string, so the string parameter is never bound as
     * null.
     */
    private String nullToBlank(String src) {
        if (src == null) {
            src = "";
        }
        return src;
    }

    private Float strToFloat(String src) {
        if (src == null || src.equals("")) {
            src = "0.0";
        }
        return Float.parseFloat(src);
    }


    /**
     * Re-encodes the characters as ISO-8859-1 bytes and decodes them with the platform default
     * charset; any exception, including one from a null input, yields an empty string.
     */
    private String strUTF8Decode(String in) {
        String out = "";
        try {
            byte[] bytes = in.getBytes("ISO-8859-1");
            out = new String(bytes);
        } catch (Exception e) {
            out = "";
        }
        return out;
    }
}
