/*
 * Wraps one JDBC connection to a MariaDB database, whose address and login come from settings(),
 * together with one current callable statement and its result set. Callers go in order: construct,
 * prepare a call, bind parameters by 1-based index, execute, position with first or next, read
 * with fetchRow, and close. Every method catches its own exceptions, prints most of them to
 * standard output, and reports failure through a false or null result instead of throwing.
 * beginTransaction turns auto-commit off for the rest of the connection's life, and close rolls
 * back whatever was not committed.
 */
package gardeRia.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;

/**
 * Acceso a la base de datos local de la sucursal.
 * Los datos de conexión se leen de /resources/config.properties (incluido en el programa)
 * y, si existe, del archivo config.properties de la carpeta de trabajo de la terminal.
 */
public class DBO {
    /**
     * Result of the last execute; null when the statement produced only an update count or when
     * execution failed.
     */
    public ResultSet rs;
    /**
     * Stays null if the constructor could not connect; every later call then fails inside its own
     * catch block.
     */
    private Connection conn;
    /**
     * At most one statement is open at a time, because prepare closes the previous one first.
     */
    private CallableStatement stmt;

    public DBO() {
        try {
            Properties cfg = settings();
            // A missing key is concatenated as the text "null", so the URL is still built and the
            // failure only shows when connecting.
            String url = "jdbc:mariadb://" + cfg.getProperty("host") + ":" + cfg.getProperty("port") + "/" + cfg.getProperty("database");
            conn = DriverManager.getConnection(url, cfg.getProperty("user"), cfg.getProperty("password"));
        } catch (Exception e) {
            System.out.println("Error al conectar con la base de datos: " + e.getMessage());
        }
    }

    /** Configuración local de la terminal */
    public static Properties settings() {
        Properties cfg = new Properties();
        // With no bundled file the stream is null and load throws, which is caught and printed,
        // leaving cfg empty.
        try (InputStream in = DBO.class.getResourceAsStream("/resources/config.properties")) {
            cfg.load(in);
        } catch (Exception e) {
            System.out.println("No se pudo leer la configuración incluida: " + e.getMessage());
        }
        // Loaded into the same Properties after the bundled file, so its keys override: bundled
        // host=a plus local host=b gives b, and keys it lacks keep their bundled values.
        try (InputStream in = new FileInputStream("config.properties")) {
            cfg.load(in);
        } catch (Exception e) {
            //Sin configuración local, se usa la incluida
        }
        return cfg;
    }

    public void prepare(String query) {
        try {
            // Releases the previous statement and its result set before a new one replaces it.
            closeStatement();
            // A scroll-insensitive result set is required so that first() can jump back to the
            // first row.
            stmt = conn.prepareCall(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (Exception e) {
            System.out.println("Error al preparar la consulta: " + e.getMessage());
        }
    }

    public void bindInt(int index, int value) {
        try {
            stmt.setInt(index, value);
        } catch (Exception e) {
            System.out.println("Error al asignar parámetro " + index + ": " + e.getMessage());
        }
    }

    public void bindString(int index, String value) {
        try {
            if (value == null) {
                // A null value is sent as SQL NULL of type VARCHAR.
                stmt.setNull(index, Types.VARCHAR);
            } else {
                stmt.setString(index, value);
            }
        } catch (Exception e) {
            System.out.println("Error al asignar parámetro " + index + ": " + e.getMessage());
        }
    }

    public void bindFloat(int index, float value) {
        try {
            stmt.setFloat(index, value);
        } catch (Exception e) {
            System.out.println("Error al asignar parámetro " + index + ": " + e.getMessage());
        }
    }

    public void execute() {
        // The success flag is dropped; callers that need it call SQLExecute directly.
        SQLExecute();
    }

    /** Ejecuta la consulta preparada; regresa false si hubo un error */
    public boolean SQLExecute() {
        try {
            // execute returns true only when the first result is a result set; for an update rs
            // becomes null, so first and next return false.
            rs = stmt.execute() ? stmt.getResultSet() : null;
            return true;
        } catch (Exception e) {
            // Cleared so that first and next never read the rows of an earlier query after a
            // failure.
            rs = null;
            System.out.println("Error al ejecutar la consulta: " + e.getMessage());
            return false;
        }
    }

    public boolean first() {
        try {
            // Both calls return false, never throw, when there is no result set or the cursor
            // cannot move.
            return rs != null && rs.first();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean next() {
        try {
            return rs != null && rs.next();
        } catch (Exception e) {
            return false;
        }
    }

    /** Valores de la fila actual */
    public Object[] fetchRow() {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            // One slot per column; JDBC column indexes start at 1, hence i + 1 below.
            Object[] row = new Object[meta.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        } catch (Exception e) {
            System.out.println("Error al leer la fila: " + e.getMessage());
            // Null also comes back when rs is null or no row is current, so callers must check
            // before indexing.
            return null;
        }
    }

    /** Inicia una transacción: lo que no se confirme con commit() se descarta al cerrar */
    public void beginTransaction() {
        try {
            // Commit does not turn auto-commit back on, so after commit() later statements start a
            // new transaction that close will roll back unless committed too.
            conn.setAutoCommit(false);
        } catch (Exception e) {
            System.out.println("Error al iniciar la transacción: " + e.getMessage());
        }
    }

    public void commit() {
        try {
            conn.commit();
        } catch (Exception e) {
            System.out.println("Error al confirmar la transacción: " + e.getMessage());
        }
    }

    public void close() {
        closeStatement();
        try {
            if (conn != null) {
                // Rolls back only in manual-commit mode, discarding work since the last commit().
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();
            }
        } catch (Exception e) {
            System.out.println("Error al cerrar la conexión: " + e.getMessage());
        }
    }

    private void closeStatement() {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            System.out.println("Error al cerrar la consulta: " + e.getMessage());
        }
        // Cleared even when close failed, so a later prepare does not try to close it again.
        stmt = null;
    }
}
