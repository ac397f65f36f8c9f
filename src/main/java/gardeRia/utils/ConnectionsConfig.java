/*
 * Holds the server URLs for stock lookups and data syncs, read from the local database when the
 * object is built. The constructor calls the stp_configuracion procedure, takes its first row and
 * copies fixed column positions into the fields. The getters and setters only read or replace
 * those values afterwards. If the query or a column read fails, the error is printed and every
 * field not yet set stays null, so callers get null URLs instead of an exception.
 */
package gardeRia.utils;

public class ConnectionsConfig {
    private String URLExistencias;    
    
    /**
     * Backs getURLSyncVentas and setURLSyncVentas; URLCortes and URLRetiros pair the same way with
     * their Sync-named accessors.
     */
    private String URLVentas;
    private String URLCortes;
    private String URLRetiros;
    
    private String URLSyncEmpresa;
    private String URLSyncSucursal;
    private String URLSyncProductos;
    private String URLSyncPrecios;
    private String URLSyncUsuarios;

    public String getURLSyncSucursal() {
        return URLSyncSucursal;
    }

    public void setURLSyncSucursal(String URLSyncSucursal) {
        this.URLSyncSucursal = URLSyncSucursal;
    }

    public String getURLSyncEmpresa() {
        return URLSyncEmpresa;
    }

    public void setURLSyncEmpresa(String URLSyncEmpresa) {
        this.URLSyncEmpresa = URLSyncEmpresa;
    }    

    public String getURLSyncProductos() {
        return URLSyncProductos;
    }

    public void setURLSyncProductos(String URLSyncProductos) {
        this.URLSyncProductos = URLSyncProductos;
    }
    
    public void setURLExistencias(String URLExistencias) {
        this.URLExistencias = URLExistencias;
    }
    
    public String getURLExistencias() {
        return URLExistencias;
    }
    
    public void setURLSyncVentas(String URL)
    {
        this.URLVentas = URL;
    }
    
    public String getURLSyncVentas()
    {
        return this.URLVentas;
    }
    
    public void setURLSyncCortes(String URL)
    {
        this.URLCortes = URL;
    }
    
    public String getURLSyncCortes()
    {
        return this.URLCortes;
    }
    
    public void setURLSyncRetiros(String URL)
    {
        this.URLRetiros = URL;
    }
    
    public String getURLSyncRetiros()
    {
        return this.URLRetiros;
    }

    public String getURLSyncPrecios() {
        return URLSyncPrecios;
    }

    public void setURLSyncPrecios(String URLSyncPrecios) {
        this.URLSyncPrecios = URLSyncPrecios;
    }

    public String getURLSyncUsuarios() {
        return URLSyncUsuarios;
    }

    public void setURLSyncUsuarios(String URLSyncUsuarios) {
        this.URLSyncUsuarios = URLSyncUsuarios;
    }
    
    public ConnectionsConfig()
    {
        try {
            DBO db = new DBO();
        
            //Por defecto recuperar los parámetros generales
            db.prepare("{CALL stp_configuracion()}");
            db.execute();
        
            // Only the first row of the result is read; any further rows are ignored.
            db.first();
            Object[] row = db.fetchRow();
            // Closing here is possible because fetchRow has already returned the values as an
            // array.
            db.close();
        
            //Asignar la configuración...
            this.setURLExistencias(row[5].toString());
            this.setURLSyncEmpresa(row[6].toString());
            this.setURLSyncSucursal(row[7].toString());
            this.setURLSyncProductos(row[8].toString());
            this.setURLSyncPrecios(row[9].toString());
            this.setURLSyncUsuarios(row[10].toString());
            this.setURLSyncVentas(row[11].toString());            
            this.setURLSyncCortes(row[16].toString());
            this.setURLSyncRetiros(row[17].toString());
        } catch (Exception e) {
            System.out.println("Error al leer la configuracion para sincronizaciones: " + e.getMessage());
        }
    }
}
