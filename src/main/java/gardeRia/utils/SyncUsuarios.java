/*
 * Refreshes the local user list from the central server. The token is posted, each returned user
 * is written through one reused stp_updateUsuario call, and the "usuarios" sync date is updated
 * afterwards. Failures are written to the optional log and printed with their stack trace.
 */
package gardeRia.utils;

import javax.swing.JTextArea;

import org.json.JSONArray;

public class SyncUsuarios {
    private JTextArea txtLog;
    
    public SyncUsuarios(JTextArea log) {
        txtLog = log;
        addLog("Iniciando proceso de actualización de usuarios...\n");
        DBO dbh = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            addLog("Comunicando con módulos centrales...\n");
            String serialization = "token="+gConfig.getToken();
            System.out.println("URL = "+config.getURLSyncUsuarios()+"?"+serialization);
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncUsuarios(), serialization);
            addLog("Actualizando lista de usuarios...\n");
            JSONArray oRs = new JSONArray(retVal);
            // Prepared once and rebound for each user; the text fields are trimmed, so spaces
            // around the server's values are not stored.
            dbh.prepare("{CALL stp_updateUsuario(?,?,?,?,?,?)}");
            for (int z = 0; z<oRs.length(); z++) {
                dbh.bindInt(1, oRs.getJSONObject(z).getInt("id_user"));
                dbh.bindString(2, oRs.getJSONObject(z).getString("user_name").trim());
                dbh.bindString(3, oRs.getJSONObject(z).getString("user_pass").trim());
                dbh.bindString(4, oRs.getJSONObject(z).getString("nombre").trim());
                dbh.bindString(5, oRs.getJSONObject(z).getString("permisos").trim());
                dbh.bindInt(6, oRs.getJSONObject(z).getInt("activo"));
                dbh.execute();
            }
            // Runs only after every user was written; an exception in any row skips it, while an
            // empty array still reaches it.
            addLog("Actualizando fecha última sincronización...\n");
            dbh.prepare("{CALL stp_updateSync(?)}");
            dbh.bindString(1, "usuarios");
            dbh.execute();
            addLog("Actualización de usuarios completa.\n\n");
        } catch (Exception e) {
            addLog("\nSe detectó un problema en la actualización de usuarios:\n"+e.getMessage()+"\n");
            e.printStackTrace();
        } finally {
            dbh.close();
        }
    }


    /**
     * Appends the text and paints at once when a log area exists; with null the message is
     * discarded.
     */
    private void addLog(String linea) {
        if (txtLog != null) {
            txtLog.append(linea);
            txtLog.update(txtLog.getGraphics());
        }
    }
}
