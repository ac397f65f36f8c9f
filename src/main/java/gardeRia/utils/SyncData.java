package gardeRia.utils;

/**
 * Fechas de la última sincronización con los módulos centrales.
 */
public class SyncData {

    /** Fecha de la última actualización de productos ("" si nunca se ha hecho) */
    public String getSyncProductos() {
        String fecha = "";
        DBO db = new DBO();
        db.prepare("{CALL stp_fechaSync(?)}");
        db.bindString(1, "productos");
        db.execute();
        if (db.first()) {
            Object[] row = db.fetchRow();
            fecha = (row[0] == null) ? "" : row[0].toString();
        }
        db.close();
        return fecha;
    }
}
