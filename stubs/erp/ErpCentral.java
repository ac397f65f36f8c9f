/*
 * Módulos centrales (ERP) de prueba para gardeRia: sustituto local del servidor central de la empresa,
 * que este proyecto no tiene. Atiende por HTTP POST los nueve servicios que usa el punto de venta,
 * con los datos de erp-datos.json (se leen en cada petición) y guarda lo que recibe de ventas, cortes
 * y retiros en recibidos-<servicio>.jsonl junto al archivo de datos.
 *
 * Uso: java -cp target/gardeRia.jar stubs/erp/ErpCentral.java [puerto] [archivo de datos]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErpCentral {
    private static Path datos;

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        datos = Paths.get(args.length > 1 ? args[1] : "stubs/erp/erp-datos.json").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/erp/", ErpCentral::atender);
        server.start();
        System.out.println("ERP de prueba en http://localhost:" + puerto + "/erp/ con " + datos);
    }

    private static void atender(HttpExchange ex) throws IOException {
        String respuesta;
        try {
            String servicio = ex.getRequestURI().getPath().substring("/erp/".length());
            Map<String, String> form = leerFormulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respuesta = responder(servicio, form);
        } catch (Exception e) {
            respuesta = "[]";
            System.out.println("Error: " + e);
        }
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static Map<String, String> leerFormulario(String cuerpo) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String responder(String servicio, Map<String, String> form) throws IOException {
        JSONObject db = new JSONObject(Files.readString(datos));
        boolean tokenOk = db.getString("token").equals(form.get("token"));
        switch (servicio) {
            case "ventas":
            case "cortes":
            case "retiros":
                return new JSONObject().put("result", tokenOk && guardar(servicio, form) ? 1 : 0).toString();
            default:
                break;
        }
        JSONArray salida = new JSONArray();
        if (!tokenOk) {
            return salida.toString();
        }
        switch (servicio) {
            case "empresa":
                salida.put(db.getJSONObject("empresa"));
                break;
            case "sucursales":
                salida = db.getJSONArray("sucursales");
                break;
            case "usuarios":
                salida = db.getJSONArray("usuarios");
                break;
            case "productos": {
                // Sólo lo modificado después de la última sincronización (todo si viene vacía)
                String ultima = form.getOrDefault("LastSync", "");
                for (Object o : db.getJSONArray("productos")) {
                    JSONObject p = (JSONObject) o;
                    if (ultima.isEmpty() || p.getString("modificado").compareTo(ultima) > 0) {
                        salida.put(p);
                    }
                }
                break;
            }
            case "precios":
                for (Object o : db.getJSONArray("precios")) {
                    if (((JSONObject) o).getString("id_sucursal").equals(form.get("SucursalId"))) {
                        salida.put(o);
                    }
                }
                break;
            case "existencias": {
                JSONObject inventario = db.getJSONObject("existencias").optJSONObject(form.getOrDefault("ProdId", ""));
                for (Object o : db.getJSONArray("sucursales")) {
                    JSONObject s = (JSONObject) o;
                    String cantidad = inventario == null ? "0" : inventario.optString(s.getString("id_sucursal"), "0");
                    salida.put(new JSONObject().put("sucursal", s.getString("nombre")).put("cantidad_inventario", cantidad));
                }
                break;
            }
            default:
                break;
        }
        return salida.toString();
    }

    /** Guarda lo recibido si trae los datos del servicio (venta[:...] o data[:...]) */
    private static boolean guardar(String servicio, Map<String, String> form) throws IOException {
        String prefijo = servicio.equals("ventas") ? "venta[:" : "data[:";
        JSONObject recibido = new JSONObject(form);
        recibido.remove("token");
        if (form.keySet().stream().noneMatch(k -> k.startsWith(prefijo))) {
            return false;
        }
        Files.writeString(datos.resolveSibling("recibidos-" + servicio + ".jsonl"), recibido + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }
}
