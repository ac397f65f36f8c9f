/*
 * Loads the terminal's store settings into one object: the bundled version text, fields from the
 * first row of the stp_configuracion procedure, the branch name through Sucursal, and the local
 * host name. Each new object queries the database again. If a step throws, the error is printed
 * and the fields not yet set keep their defaults: zero, empty text, or null for defaultImage and
 * logo. grant checks one permission for a user with its own query on each call.
 */
package gardeRia.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Scanner;

import javax.imageio.ImageIO;

import java.util.Base64;

public class GeneralConfig {
    /**
     * Filled by setVersion from the bundled version.txt resource, or n/a if that cannot be read.
     */
    private String version = "";
    private int idTienda = 0;
    private String token = "";
    private String nombreTienda = "";    
    private int desglosaTotal = 0;
    private int copiasVenta = 0;
    private String defaultImage = null;
    private String hostname = "";
    private String cashDrawer = "";
    private int printHOffset = 0;
    /**
     * Decoded from Base64 text in the configuration row; null when the text cannot be decoded into
     * an image.
     */
    private BufferedImage logo = null;
    private String lastScript = "";

    public String getVersion() {
        return version;
    }

    /**
     * The argument is ignored; the value always comes from /resources/version.txt on the
     * classpath.
     */
    public void setVersion(String version) {
        String _version = "";
        try {

            try (Scanner s = new Scanner(GeneralConfig.class.getResourceAsStream("/resources/version.txt"), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next returns the whole
                // file as one token.
                _version = s.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            // A missing resource, an empty file or a read error all give n/a.
            _version = "n/a";
        }

        this.version = _version;
    }

    public BufferedImage getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped text still decodes.
            byte[] imageByte = Base64.getMimeDecoder().decode(logo);
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            // ImageIO.read returns null when no installed reader recognizes the bytes, so logo can
            // end up null without an exception.
            this.logo = ImageIO.read(bis);
            bis.close();
        } catch (Exception e) {
            this.logo = null;
        }
    }

    public int getIdTienda() {
        return idTienda;
    }

    public void setIdTienda(int idTienda) {
        this.idTienda = idTienda;
    }    
    
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }    
    
    public String getNombreTienda() {
        return nombreTienda;
    }

    public void setNombreTienda(String nombreTienda) {
        this.nombreTienda = nombreTienda;
    }

    public int getDesglosaTotal() {
        return desglosaTotal;
    }

    public void setDesglosaTotal(int desglosaTotal) {
        this.desglosaTotal = desglosaTotal;
    }

    public int getCopiasVenta() {
        return copiasVenta;
    }

    public void setCopiasVenta(int copiasVenta) {
        this.copiasVenta = copiasVenta;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }
    
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public String getCashDrawer() {
        return cashDrawer;
    }    
    
    public void setCashDrawer(String unc) {
        this.cashDrawer = unc;
    }

    public int getPrintHOffset() {
        return printHOffset;
    }

    public void setPrintHOffset(int offset) {
        this.printHOffset = offset;
    }

    public String getLastScript() {
        return this.lastScript;
    }

    public void setLastScript(String scriptname) {
        this.lastScript = scriptname;
    }
    
    /**
     * True when the permission text occurs anywhere in the user's permisos string from
     * stp_permisosUsuario; a failed query is logged and gives false.
     */
    public boolean grant(int id_usuario, String permiso) {
        boolean granted = false;
        DBO db = new DBO();
        try {
            
            //Recuperar los permisos del usuario
            db.prepare("{CALL stp_permisosUsuario(?)}");
            db.bindInt(1, id_usuario);
            db.execute();
            db.first();
            
            String permisos = db.rs.getString("permisos");
            granted = (permisos.indexOf(permiso) > -1);
        } catch (Exception e) {
            System.out.println("Error al leer permisos: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closed in finally, so the connection is released whether the lookup succeeds or not.
            db.close();
        }

        return granted;
    }       
    
    public GeneralConfig()
    {
        try {
            //Establecer la versión.
            this.setVersion(this.version);
            
            DBO db = new DBO();
        
            //Por defecto recuperar los parámetros generales
            db.prepare("{CALL stp_configuracion()}");
            db.execute();
        
            // Only the first row is used, and this method reads indexes 0, 1, 3, 4, 12 to 15 and
            // 18 of it.
            db.first();
            Object[] row = db.fetchRow();
            db.close();

            //Asignar la configuración...
            this.setIdTienda(Integer.parseInt(row[0].toString()));
            this.setDefaultImage(row[1].toString());
            this.setDesglosaTotal(Integer.parseInt(row[3].toString()));
            this.setCashDrawer(row[4].toString());
            this.setToken(row[12].toString()); //El token se lee desde la base de datos
            this.setLogo(row[13].toString());
            this.setPrintHOffset(Integer.parseInt(row[14].toString()));
            this.setCopiasVenta(Integer.parseInt(row[15].toString()));
            this.setLastScript(row[18].toString());
            
            //Consultar datos de la sucursal...
            Sucursal sucursal = new Sucursal();
            // Needs idTienda from the row above, so it must follow those assignments.
            sucursal.loadSucursal(this.getIdTienda());
            this.setNombreTienda(sucursal.getNombre());           
            
            //Consultar el nombre de la terminal...
            this.setHostname(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException ex) {
            this.setHostname("N/A");
            System.out.println("Hostname can not be resolved");
        } catch (Exception e) {
            System.out.println("Error al leer la configuracion: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
