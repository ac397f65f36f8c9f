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
            JSONArray o1 = new JSONArray(retVal);
            Object[] data = null;
            int z = 0;
            boolean completa = true;
            for (z = 0; z<o1.length(); z++) {

                dbh.prepare("{CALL stp_updateProducto(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                dbh.bindInt(1, o1.getJSONObject(z).getInt("id_producto"));
                dbh.bindString(2, o1.getJSONObject(z).getString("codigo"));
                dbh.bindString(3, o1.getJSONObject(z).getString("clave"));
                dbh.bindString(4, o1.getJSONObject(z).getString("codigo_proveedor"));
                dbh.bindString(5, o1.getJSONObject(z).getString("nombre"));
                dbh.bindString(6, o1.getJSONObject(z).getString("modelo"));
                dbh.bindString(7, o1.getJSONObject(z).getString("descripcion"));
                dbh.bindFloat(8, strToFloat(o1.getJSONObject(z).optString("precio_venta", null)));
                dbh.bindFloat(9, strToFloat(o1.getJSONObject(z).optString("tasa_iva", null)));
                dbh.bindString(10, nullToBlank(o1.getJSONObject(z).optString("peso", null)));
                dbh.bindString(11, nullToBlank(o1.getJSONObject(z).optString("longitud", null)));
                dbh.bindString(12, nullToBlank(o1.getJSONObject(z).optString("superficie", null)));
                dbh.bindString(13, nullToBlank(o1.getJSONObject(z).optString("volumen", null)));
                dbh.bindInt(14, o1.getJSONObject(z).getInt("id_unidad_medida"));
                dbh.bindInt(15, o1.getJSONObject(z).getInt("tipo_producto"));
                dbh.bindInt(16, o1.getJSONObject(z).getInt("iva_incluido"));
                dbh.bindString(17, nullToBlank(o1.getJSONObject(z).optString("imagen", null)));
                
                if (!dbh.SQLExecute()) {
                    System.out.println("Error en producto no. "+o1.getJSONObject(z).getInt("id_producto"));
                    completa = false;
                }

                addLog("+"+((z%45 == 0)?"\n":""));
                pbar.setValue(z*100/o1.length());
            }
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
