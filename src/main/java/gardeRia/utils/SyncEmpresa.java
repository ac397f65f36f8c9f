/*
 * Fetches company data from the central server using only the token and stores the img field of
 * the first returned element through stp_updateEmpresa. Each step is reported to an optional log
 * area, and the DBO handle is closed in finally whether or not the call succeeded.
 */
package gardeRia.utils;

import javax.swing.JTextArea;

import org.json.JSONArray;

/**
 *  Clase para actualizar información de los datos de la empresa (localmente).
 */
public class SyncEmpresa {

    private JTextArea txtLog;



    public SyncEmpresa(JTextArea log) {
        txtLog = log;
        addLog("Iniciando proceso de actualización de datos de la empresa...\n");
        DBO dbh = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            addLog("Comunicando con módulos centrales...\n");
            String serialization = "token="+gConfig.getToken();
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncEmpresa(), serialization);
            addLog("Actualizando información de la empresa...\n");
            JSONArray oRs = new JSONArray(retVal);
            dbh.prepare("{CALL stp_updateEmpresa(?)}");
            // Only element 0 is read; an empty array throws here and the message goes to the log.
            dbh.bindString(1, oRs.getJSONObject(0).getString("img"));
            dbh.execute();
            addLog("Actualización de datos de la empresa completa.\n\n");
        } catch (Exception e) {
            addLog("\nSe detectó un problema en la actualización de empresa:\n"+e.getMessage()+"\n");
        } finally {
            dbh.close();
        }
    }


    /**
     * A null area drops the message; otherwise the text is appended and painted at once through
     * update, so it shows while the constructor is still running.
     */
    private void addLog(String linea) {
        if (txtLog != null) {
            txtLog.append(linea);
            txtLog.update(txtLog.getGraphics());
        }
    }

}
