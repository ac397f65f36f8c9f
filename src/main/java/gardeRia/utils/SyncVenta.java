/*
 * Sends one sale, with its line items and payments, to the central server and marks it synced
 * locally when the server accepts it. The constructor reads the sale through a chain of stored
 * procedures on one DBO handle: a check call, the header info, the detail rows and the payment
 * rows. Each is appended to one form-encoded string. The result field of the POST reply decides
 * whether stp_updateSyncVenta runs, and the handle is closed in finally.
 */
package gardeRia.utils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SyncVenta {
    public SyncVenta(int id_venta) {
        DBO dbP = new DBO();
        try {
            GeneralConfig gConfig = new GeneralConfig();
            ConnectionsConfig config = new ConnectionsConfig();
            HttpConnect oHttp = new HttpConnect();
            
            /* Averiguar si ya se sincronizó la venta...*/
            dbP.prepare("{CALL stp_verifyVentaSync(?)}");
            dbP.bindInt(1, id_venta);
            dbP.execute();
            
            // The rest runs only when first() on the check call's result returns true; otherwise
            // nothing is sent.
            if (dbP.first()) {

                dbP.prepare("{CALL stp_infoVenta(?)}");
                dbP.bindInt(1, id_venta);
                dbP.execute();
                // Moves to the header row so the getters below read its columns.
                dbP.first();
                
                // Only referencia is URL-encoded; fecha uses the java.sql.Date toString form.
                String serialize = "token="+gConfig.getToken()+
                        "&venta[:id_sucursal]="+gConfig.getIdTienda()+
                        "&venta[:consecutivo]="+dbP.rs.getString("consecutivo")+
                        "&venta[:referencia]="+URLEncoder.encode(dbP.rs.getString("referencia"), "UTF-8")+
                        "&venta[:fecha]="+dbP.rs.getDate("fecha")+
                        "&venta[:hora]="+dbP.rs.getString("hora")+
                        "&venta[:factura]="+dbP.rs.getInt("factura")+
                        "&venta[:subtotal]="+dbP.rs.getFloat("subtotal")+
                        "&venta[:iva]="+dbP.rs.getFloat("iva")+
                        "&venta[:total]="+dbP.rs.getFloat("total")+
                        "&venta[:id_usuario_venta]="+dbP.rs.getInt("id_usuario_venta");


                dbP.prepare("{CALL stp_syncVentaDetail(?)}");
                dbP.bindInt(1, id_venta);
                dbP.execute();
                
                int row = 0;
                // Rewinds the cursor so the next() loop starts with the first detail row.
                dbP.rs.beforeFirst();
                while (dbP.next()) {
                    // row numbers each item, giving keys such as items[0][:id_producto] and
                    // items[1][:id_producto]; the costo_unidad key carries the precio_venta
                    // column.
                    serialize += "&items["+row+"][:id_producto]="+dbP.rs.getInt("id_producto")+
                            "&items["+row+"][:id_unidad_medida]="+dbP.rs.getInt("id_unidad_medida")+
                            "&items["+row+"][:cantidad]="+dbP.rs.getInt("cantidad")+
                            "&items["+row+"][:costo_unidad]="+dbP.rs.getFloat("precio_venta");
                    row++;
                }
                
                dbP.prepare("{CALL stp_syncVentaPagos(?)}");
                dbP.bindInt(1, id_venta);
                dbP.execute();
                // Restarts the numbering so payments are indexed from 0, independently of the
                // items.
                row = 0;
                dbP.rs.beforeFirst();
                while (dbP.next()) {
                    // fecha_pago is sent as its date and time parts joined by a space.
                    serialize += "&pagos["+row+"][:importe_cobro]="+dbP.rs.getFloat("importe_cobro")+
                            "&pagos["+row+"][:cambio]="+dbP.rs.getFloat("cambio")+
                            "&pagos["+row+"][:descuento]="+dbP.rs.getFloat("descuento")+
                            "&pagos["+row+"][:id_forma_pago]="+dbP.rs.getInt("id_forma_pago")+
                            "&pagos["+row+"][:fecha_pago]="+dbP.rs.getDate("fecha_pago")+" "+dbP.rs.getTime("fecha_pago")+
                            "&pagos["+row+"][:id_usuario_pago]="+dbP.rs.getInt("id_usuario_pago");
                    row++;
                }
                
                String retVal = oHttp.HTTPPostRequest(config.getURLSyncVentas(), serialize);
                JSONObject oRet = new JSONObject(retVal);
                System.out.println("Retorno = "+oRet.getInt("result"));
                // A result of zero or less leaves the sale unmarked; a non-JSON reply or a missing
                // result throws, and the message is only printed.
                if (oRet.getInt("result")>0){
                    dbP.prepare("{CALL stp_updateSyncVenta(?)}");
                    dbP.bindInt(1, id_venta);
                    dbP.execute();
                }
            }
        } catch (Exception e) {
            
            System.out.println("Error al sincronizar la venta no. "+id_venta);
            System.out.println(e.getMessage());
        } finally {
            dbP.close();
        }
    }
}
