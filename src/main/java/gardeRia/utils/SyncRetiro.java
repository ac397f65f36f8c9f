/*
 * Posts one retiro record, read from the current row of the given ResultSet, to the central
 * server. When the result in the JSON reply is above zero, it calls stp_updateSyncRetiro for that
 * record. Errors are only printed, with their stack trace.
 */
package gardeRia.utils;

import java.sql.ResultSet;

import org.json.JSONObject;

public class SyncRetiro {
    public SyncRetiro(ResultSet rsRetiro) {
        // Kept at 0 until read, so the error line still has a number if reading the first column
        // fails.
        int id_retiro = 0;
        try {
            id_retiro = rsRetiro.getInt("id_retiro");
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            // No value is URL-encoded: the fields are ints, floats and the Timestamp's toString
            // form.
            String serialize = "token="+gConfig.getToken()+
                    "&data[:id_sucursal]="+gConfig.getIdTienda()+
                    "&data[:id_retiro]="+id_retiro+
                    "&data[:fecha_retiro]="+rsRetiro.getTimestamp("fecha_retiro")+
                    "&data[:consecutivo]="+rsRetiro.getInt("consecutivo")+
                    "&data[:efectivo_inicial]="+rsRetiro.getFloat("efectivo_inicial")+
                    "&data[:retiro]="+rsRetiro.getFloat("retiro")+
                    "&data[:efectivo_final]="+rsRetiro.getFloat("efectivo_final")+
                    "&data[:id_usuario_caja]="+rsRetiro.getInt("id_usuario_caja")+
                    "&data[:id_usuario_retiro]="+rsRetiro.getInt("id_usuario_retiro")
                    ;
            String retVal = oHttp.HTTPPostRequest(config.getURLSyncRetiros(), serialize);
            JSONObject oRet = new JSONObject(retVal);
            System.out.println("Retorno Retiro = "+oRet.getInt("result"));
            // A zero or negative result, or a reply without result, leaves the record unmarked;
            // the DBO is opened only on this path.
            if (oRet.getInt("result")>0){
                DBO dbPR = new DBO();
                dbPR.prepare("{CALL stp_updateSyncRetiro(?)}");
                dbPR.bindInt(1, id_retiro);
                dbPR.execute();
                dbPR.close();
            }
        } catch (Exception e) {
            System.out.println("Error al sincronizar el retiro no. "+id_retiro);
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
