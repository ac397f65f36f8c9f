/*
 * Replaces the local price lists with the set the central server returns for this store, inside
 * one database transaction. The constructor posts the token and store id and clears all prices
 * with stp_limpiarPrecios. It then inserts each non-null price with stp_updatePrecio and records
 * the sync date under "precios". It commits only after all of that succeeded. Progress goes to the
 * bar, and counts per type go to the optional log.
 */
package gardeRia.utils;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPrecios {
    
    private JTextArea txtLog;
    private JProgressBar pbrProgress;
    
    public SyncPrecios(JTextArea log, JProgressBar pbar) {
        txtLog = log;
        pbrProgress = pbar;
        addLog("Iniciando proceso de actualización de precios...\n");
        DBO dbh = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            addLog("Comunicando con módulos centrales...\n");
            String serialization = "token="+gConfig.getToken()+"&SucursalId="+gConfig.getIdTienda();
            System.out.println("URL = "+config.getURLSyncPrecios()+"?"+serialization);
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncPrecios(), serialization);
            addLog("Actualizando listas de precios...\n");
            JSONArray oRs = new JSONArray(retVal);
            int total_tabulador = 0;
            int total_mayoreo = 0;
            int total_oferta = 0;
            String tipo = "";
            // Los precios se reemplazan todos o ninguno
            dbh.beginTransaction();
            // Clearing runs inside the transaction, so an error during the inserts leaves the
            // commit unreached instead of committing an emptied table.
            dbh.prepare("{CALL stp_limpiarPrecios()}");
            dbh.execute();
            for (int z = 0; z<oRs.length(); z++) {
                dbh.prepare("{CALL stp_updatePrecio(?,?,?,?,?,?,?)}");
                // org.json's NULL equals null, so a row whose precio is JSON null is skipped
                // entirely: it is not stored, not counted and gives no progress update. A missing
                // precio key throws and aborts the whole batch.
                if (!oRs.getJSONObject(z).get("precio").equals(null)){
                    tipo = oRs.getJSONObject(z).getString("tipo").trim();
                    // Types other than these three are still stored but are counted under none of
                    // the totals.
                    if (tipo.equals("tabulador")) total_tabulador++;
                    if (tipo.equals("mayoreo")) total_mayoreo++;
                    if (tipo.equals("oferta")) total_oferta++;
                    dbh.bindString(1, oRs.getJSONObject(z).getString("tipo").trim());
                    dbh.bindInt(2, oRs.getJSONObject(z).getInt("id_sucursal"));
                    dbh.bindInt(3, oRs.getJSONObject(z).getInt("id_producto"));
                    dbh.bindFloat(4, Float.parseFloat(oRs.getJSONObject(z).getString("precio")));
                    dbh.bindInt(5, oRs.getJSONObject(z).getInt("cantidad"));
                    dbh.bindString(6, fechaNull(oRs.getJSONObject(z), "fecha_desde"));
                    dbh.bindString(7, fechaNull(oRs.getJSONObject(z), "fecha_hasta"));
                    dbh.execute();
                    
                    // Uses z before it is incremented, so with 200 rows the last update shows
                    // 199*100/200 = 99%.
                    pbrProgress.setValue(z*100/oRs.length());
                    pbrProgress.setString(z*100/oRs.length()+"%");
                }
            }
            addLog("\nTotales de precios sincronizados:\n");
            addLog("Precios x Cantidades = "+total_tabulador+"\n");
            addLog("Precios Mayoreo = "+total_mayoreo+"\n");
            addLog("Precios Oferta = "+total_oferta+"\n\n");
            addLog("Actualizando fecha última sincronización...\n");
            dbh.prepare("{CALL stp_updateSync(?)}");
            dbh.bindString(1, "precios");
            dbh.execute();
            dbh.commit();
            addLog("Actualización de precios completa.\n\n");
        } catch (Exception e) {
            addLog("\nSe detectó un problema en la actualización de precios:\n"+e.getMessage()+"\n");
            e.printStackTrace();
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
     * Returns null when the value is JSON null, so the date parameter is bound as null; otherwise
     * it returns the string. A missing key throws from get.
     */
    private String fechaNull(JSONObject src, String key) {
        String retval = "";
        if (src.get(key).equals(null)) {
            retval = null;
        } else {
            retval = src.getString(key);
        }
        return retval;
    }
}
