/*
 * Downloads the store records returned for the configured store id and writes each one through
 * stp_updateSucursal, then stamps the "sucursales" sync date. One prepared call is reused for
 * every element, and all 15 parameters are rebound for each row. Any failure, from the HTTP call
 * to a missing JSON key, lands in one catch that writes the message to the optional log. Rows
 * already executed by then are not undone here, and the sync date is not touched.
 */
package gardeRia.utils;

import javax.swing.JTextArea;

import org.json.JSONArray;

/**
 *  Clase para actualizar información de los datos de la sucursal (localmente).
 */
public class SyncSucursal {

    private JTextArea txtLog;



    public SyncSucursal(JTextArea log) {
        txtLog = log;
        addLog("Iniciando proceso de actualización de datos de la sucursal...\n");
        DBO dbh = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            addLog("Comunicando con módulos centrales...\n");
            String serialization = "token="+gConfig.getToken()+"&SucursalId="+gConfig.getIdTienda();
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncSucursal(), serialization);
            addLog("Actualizando información de la sucursal...\n");
            JSONArray oRs = new JSONArray(retVal);
            // Prepared once before the loop; each iteration rebinds all 15 parameters before
            // execute.
            dbh.prepare("{CALL stp_updateSucursal(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            for (int z = 0; z<oRs.length(); z++) {
                dbh.bindInt(1, oRs.getJSONObject(z).getInt("id_sucursal"));
                dbh.bindString(2, oRs.getJSONObject(z).getString("nombre"));
                dbh.bindString(3, oRs.getJSONObject(z).getString("calle"));
                dbh.bindString(4, oRs.getJSONObject(z).getString("colonia"));
                dbh.bindString(5, oRs.getJSONObject(z).getString("codigo_postal"));
                dbh.bindInt(6, oRs.getJSONObject(z).getInt("id_estado"));
                dbh.bindInt(7, oRs.getJSONObject(z).getInt("id_municipio"));
                dbh.bindString(8, oRs.getJSONObject(z).getString("telefonos"));
                // tasa is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException and ends the loop.
                dbh.bindFloat(9, Float.parseFloat(oRs.getJSONObject(z).getString("tasa")));
                dbh.bindInt(10, oRs.getJSONObject(z).getInt("activo"));
                dbh.bindInt(11, oRs.getJSONObject(z).getInt("matriz"));
                dbh.bindString(12, oRs.getJSONObject(z).getString("num_ext"));
                dbh.bindString(13, oRs.getJSONObject(z).getString("num_int"));
                dbh.bindString(14, oRs.getJSONObject(z).getString("mensaje_ticket"));
                dbh.bindInt(15, oRs.getJSONObject(z).getInt("cantidad_mayoreo"));
                dbh.execute();
            }
            // Reached even when the array is empty, so an empty reply still advances the sync
            // date.
            addLog("Actualizando fecha última sincronización...\n");
            dbh.prepare("{CALL stp_updateSync(?)}");
            dbh.bindString(1, "sucursales");
            dbh.execute();
            addLog("Actualización de datos de la sucursal completa.\n\n");
        } catch (Exception e) {
            addLog("\nSe detectó un problema en la actualización de sucursal:\n"+e.getMessage()+"\n");
        } finally {
            dbh.close();
        }
    }


    /**
     * Drops messages when no log area was given; otherwise appends them and paints at once.
     */
    private void addLog(String linea) {
        if (txtLog != null) {
            txtLog.append(linea);
            txtLog.update(txtLog.getGraphics());
        }
    }

}
