/*
 * Holds one branch's address and ticket message, which loadSucursal fills from the first row of
 * stp_infoSucursal. Every field starts as "", so the getters return empty strings if loadSucursal
 * is never called or finds no row. Call loadSucursal before reading any field.
 */
package gardeRia.utils;

/**
 * Datos de una sucursal tal como se guardan localmente (para los tickets).
 */
public class Sucursal {
    private String nombre = "";
    private String calle = "";
    private String num_ext = "";
    private String num_int = "";
    private String colonia = "";
    private String codigo_postal = "";
    private String municipio = "";
    private String estado = "";
    private String mensaje_ticket = "";

    public void loadSucursal(int id_sucursal) {
        DBO db = new DBO();
        db.prepare("{CALL stp_infoSucursal(?)}");
        db.bindInt(1, id_sucursal);
        db.execute();
        // Only the first row is read. If the procedure returns no row, every field keeps its
        // previous value.
        if (db.first()) {
            try {
                // A SQL NULL column gives null here, so after a load a getter can return null
                // instead of "".
                nombre = db.rs.getString("nombre");
                calle = db.rs.getString("calle");
                num_ext = db.rs.getString("num_ext");
                num_int = db.rs.getString("num_int");
                colonia = db.rs.getString("colonia");
                codigo_postal = db.rs.getString("codigo_postal");
                municipio = db.rs.getString("municipio");
                estado = db.rs.getString("estado");
                mensaje_ticket = db.rs.getString("mensaje_ticket");
            } catch (Exception e) {
                System.out.println("Error al leer la sucursal: " + e.getMessage());
            }
        }
        // This runs whether or not a row was found, because read errors are caught above.
        db.close();
    }

    public String getNombre() {
        return nombre;
    }

    public String getCalle() {
        return calle;
    }

    public String getNum_ext() {
        return num_ext;
    }

    public String getNum_int() {
        return num_int;
    }

    public String getColonia() {
        return colonia;
    }

    public String getCodigo_postal() {
        return codigo_postal;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getEstado() {
        return estado;
    }

    public String getMensaje_ticket() {
        return mensaje_ticket;
    }
}
