/*
 * Sends one corte record, read from the current row of the given ResultSet, to the central server.
 * When the server accepts it, the record is marked as synced locally. All work happens in the
 * constructor: the row is form-encoded with the token and store id, posted through HttpConnect,
 * and the result field of the JSON reply decides whether stp_updateSyncCorte runs. Failures are
 * only printed, so the caller gets no signal.
 */
package gardeRia.utils;

import java.net.URLEncoder;
import java.sql.ResultSet;

import org.json.JSONObject;

public class SyncCorte {
    public SyncCorte(ResultSet rsCorte) {
        // Starts at 0 so the error message can still print a number when reading id_corte itself
        // fails.
        int id_corte = 0;
        try {
            id_corte = rsCorte.getInt("id_corte");
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            // Only desglose is URL-encoded; the other values are numbers or the Timestamp's
            // toString form, appended as they are.
            String serialize = "token="+gConfig.getToken()+
                    "&data[:id_sucursal]="+gConfig.getIdTienda()+
                    "&data[:id_corte]="+id_corte+
                    "&data[:fecha_corte]="+rsCorte.getTimestamp("fecha_corte")+
                    "&data[:consecutivo]="+rsCorte.getInt("consecutivo")+
                    "&data[:efectivo_caja]="+rsCorte.getFloat("efectivo_caja")+
                    "&data[:efectivo_real]="+rsCorte.getFloat("efectivo_real")+
                    "&data[:diferencia]="+rsCorte.getFloat("diferencia")+
                    "&data[:id_usuario_caja]="+rsCorte.getInt("id_usuario_caja")+
                    "&data[:id_usuario_corte]="+rsCorte.getInt("id_usuario_corte")+
                    "&data[:desglose]="+URLEncoder.encode(rsCorte.getString("desglose"), "UTF-8")
                    ;
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncCortes(), serialize);
            System.out.println("retVal = "+retVal);
            JSONObject oRet = new JSONObject(retVal);
            System.out.println("Retorno Corte = "+oRet.getInt("result"));
            // A result above zero means accepted; zero, a negative value, a missing key or a
            // non-JSON reply leaves the row unmarked.
            if (oRet.getInt("result")>0){
                DBO dbPC = new DBO();
                dbPC.prepare("{CALL stp_updateSyncCorte(?)}");
                dbPC.bindInt(1, id_corte);
                dbPC.execute();
                dbPC.close();
            }
        } catch (Exception e) {
            System.out.println("Error al sincronizar el corte no. "+id_corte);
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
