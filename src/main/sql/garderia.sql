-- Base de datos local de una sucursal de gardeRia (MariaDB / MySQL).
-- Cargar con: mysql -u root < src/main/sql/garderia.sql  (borra y crea la base garderia)

DROP DATABASE IF EXISTS garderia;
CREATE DATABASE garderia CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'garderia'@'localhost' IDENTIFIED BY 'garderia';
CREATE USER IF NOT EXISTS 'garderia'@'127.0.0.1' IDENTIFIED BY 'garderia';
GRANT ALL PRIVILEGES ON garderia.* TO 'garderia'@'localhost';
GRANT ALL PRIVILEGES ON garderia.* TO 'garderia'@'127.0.0.1';
USE garderia;

CREATE TABLE configuracion (
    id_sucursal INT NOT NULL DEFAULT 0,
    imagen_default LONGTEXT NOT NULL,
    version_bd VARCHAR(20) NOT NULL DEFAULT '1.0',
    desglosa_total INT NOT NULL DEFAULT 1,
    cash_drawer VARCHAR(100) NOT NULL DEFAULT '',
    url_existencias VARCHAR(255) NOT NULL,
    url_empresa VARCHAR(255) NOT NULL,
    url_sucursales VARCHAR(255) NOT NULL,
    url_productos VARCHAR(255) NOT NULL,
    url_precios VARCHAR(255) NOT NULL,
    url_usuarios VARCHAR(255) NOT NULL,
    url_ventas VARCHAR(255) NOT NULL,
    token VARCHAR(100) NOT NULL DEFAULT '',
    logo LONGTEXT NOT NULL,
    print_hoffset INT NOT NULL DEFAULT 0,
    copias_venta INT NOT NULL DEFAULT 1,
    url_cortes VARCHAR(255) NOT NULL,
    url_retiros VARCHAR(255) NOT NULL,
    last_script VARCHAR(100) NOT NULL DEFAULT 'garderia.sql'
);

CREATE TABLE estados (
    id_estado INT PRIMARY KEY,
    nombre VARCHAR(60) NOT NULL
);

CREATE TABLE municipios (
    id_estado INT NOT NULL,
    id_municipio INT NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    PRIMARY KEY (id_estado, id_municipio)
);

CREATE TABLE sucursales (
    id_sucursal INT PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    calle VARCHAR(150) NOT NULL DEFAULT '',
    colonia VARCHAR(100) NOT NULL DEFAULT '',
    codigo_postal VARCHAR(10) NOT NULL DEFAULT '',
    id_estado INT NOT NULL DEFAULT 0,
    id_municipio INT NOT NULL DEFAULT 0,
    telefonos VARCHAR(100) NOT NULL DEFAULT '',
    tasa DECIMAL(5,2) NOT NULL DEFAULT 0,
    activo INT NOT NULL DEFAULT 1,
    matriz INT NOT NULL DEFAULT 0,
    num_ext VARCHAR(20) NOT NULL DEFAULT '',
    num_int VARCHAR(20) NOT NULL DEFAULT '',
    mensaje_ticket TEXT NOT NULL,
    cantidad_mayoreo INT NOT NULL DEFAULT 0
);

CREATE TABLE usuarios (
    id_user INT PRIMARY KEY,
    user_name VARCHAR(50) NOT NULL,
    user_pass VARCHAR(64) NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    permisos TEXT NOT NULL,
    activo INT NOT NULL DEFAULT 1
);

CREATE TABLE productos (
    id_producto INT PRIMARY KEY,
    codigo VARCHAR(50) NOT NULL,
    clave VARCHAR(50) NOT NULL,
    codigo_proveedor VARCHAR(50) NOT NULL DEFAULT '',
    nombre VARCHAR(150) NOT NULL,
    modelo VARCHAR(100) NOT NULL DEFAULT '',
    descripcion TEXT NOT NULL,
    precio_venta DECIMAL(12,2) NOT NULL DEFAULT 0,
    tasa_iva DECIMAL(5,2) NOT NULL DEFAULT 0,
    peso VARCHAR(20) NOT NULL DEFAULT '',
    longitud VARCHAR(20) NOT NULL DEFAULT '',
    superficie VARCHAR(20) NOT NULL DEFAULT '',
    volumen VARCHAR(20) NOT NULL DEFAULT '',
    id_unidad_medida INT NOT NULL DEFAULT 0,
    tipo_producto INT NOT NULL DEFAULT 0,
    iva_incluido INT NOT NULL DEFAULT 1,
    imagen LONGTEXT NOT NULL
);

CREATE TABLE precios (
    id_precio INT AUTO_INCREMENT PRIMARY KEY,
    tipo VARCHAR(20) NOT NULL,
    id_sucursal INT NOT NULL,
    id_producto INT NOT NULL,
    precio DECIMAL(12,2) NOT NULL,
    cantidad INT NOT NULL DEFAULT 0,
    fecha_desde DATE NULL,
    fecha_hasta DATE NULL
);

CREATE TABLE sincronizaciones (
    nombre VARCHAR(20) PRIMARY KEY,
    fecha DATETIME NOT NULL
);

CREATE TABLE formas_pago (
    id_forma_pago INT PRIMARY KEY,
    nombre VARCHAR(50) NOT NULL
);

CREATE TABLE ventas (
    id_venta INT AUTO_INCREMENT PRIMARY KEY,
    consecutivo INT NOT NULL,
    referencia VARCHAR(100) NOT NULL,
    fecha DATE NOT NULL,
    hora TIME NOT NULL,
    factura INT NOT NULL DEFAULT 0,
    subtotal DECIMAL(12,2) NOT NULL DEFAULT 0,
    iva DECIMAL(12,2) NOT NULL DEFAULT 0,
    total DECIMAL(12,2) NOT NULL DEFAULT 0,
    id_usuario_venta INT NOT NULL,
    activo INT NOT NULL DEFAULT 1,
    enviado INT NOT NULL DEFAULT 0
);

CREATE TABLE ventas_detalle (
    id_detalle INT AUTO_INCREMENT PRIMARY KEY,
    id_venta INT NOT NULL,
    id_producto INT NOT NULL,
    id_unidad_medida INT NOT NULL DEFAULT 0,
    cantidad INT NOT NULL,
    precio_venta DECIMAL(12,2) NOT NULL,
    subtotal DECIMAL(12,2) NOT NULL,
    iva DECIMAL(12,2) NOT NULL,
    total DECIMAL(12,2) NOT NULL
);

-- id_corte queda en NULL hasta que un corte de caja incluye el movimiento
CREATE TABLE ventas_pagos (
    id_pago INT AUTO_INCREMENT PRIMARY KEY,
    id_venta INT NOT NULL,
    importe_cobro DECIMAL(12,2) NOT NULL,
    cambio DECIMAL(12,2) NOT NULL DEFAULT 0,
    descuento DECIMAL(12,2) NOT NULL DEFAULT 0,
    id_forma_pago INT NOT NULL,
    fecha_pago DATETIME NOT NULL,
    id_usuario_pago INT NOT NULL,
    id_corte INT NULL
);

CREATE TABLE retiros (
    id_retiro INT AUTO_INCREMENT PRIMARY KEY,
    consecutivo INT NOT NULL,
    fecha_retiro DATETIME NOT NULL,
    efectivo_inicial DECIMAL(12,2) NOT NULL,
    retiro DECIMAL(12,2) NOT NULL,
    efectivo_final DECIMAL(12,2) NOT NULL,
    id_usuario_caja INT NOT NULL,
    id_usuario_retiro INT NOT NULL,
    enviado INT NOT NULL DEFAULT 0,
    id_corte INT NULL
);

CREATE TABLE devoluciones (
    id_devolucion INT AUTO_INCREMENT PRIMARY KEY,
    id_venta INT NOT NULL,
    id_producto INT NOT NULL,
    cantidad INT NOT NULL,
    precio DECIMAL(12,2) NOT NULL,
    importe DECIMAL(12,2) NOT NULL,
    fecha DATETIME NOT NULL,
    id_usuario_caja INT NOT NULL,
    id_usuario_autoriza INT NOT NULL,
    id_corte INT NULL
);

CREATE TABLE cortes (
    id_corte INT AUTO_INCREMENT PRIMARY KEY,
    consecutivo INT NOT NULL,
    fecha_corte DATETIME NOT NULL,
    efectivo_caja DECIMAL(12,2) NOT NULL,
    efectivo_real DECIMAL(12,2) NOT NULL,
    diferencia DECIMAL(12,2) NOT NULL,
    id_usuario_caja INT NOT NULL,
    id_usuario_corte INT NOT NULL,
    desglose TEXT NOT NULL,
    enviado INT NOT NULL DEFAULT 0
);

-- Configuración inicial: sin token ni sucursal; los módulos centrales en esta máquina (ver README)
INSERT INTO configuracion (id_sucursal, imagen_default, url_existencias, url_empresa, url_sucursales, url_productos,
    url_precios, url_usuarios, url_ventas, token, logo, url_cortes, url_retiros)
VALUES (0, 'iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR4nGM4gAMwDC0JAEQQkAH7KBNJAAAAAElFTkSuQmCC',
    'http://localhost:8090/erp/existencias', 'http://localhost:8090/erp/empresa', 'http://localhost:8090/erp/sucursales',
    'http://localhost:8090/erp/productos', 'http://localhost:8090/erp/precios', 'http://localhost:8090/erp/usuarios',
    'http://localhost:8090/erp/ventas', '', '', 'http://localhost:8090/erp/cortes', 'http://localhost:8090/erp/retiros');

INSERT INTO formas_pago VALUES (1, 'Efectivo'), (2, 'Tarjeta de débito'), (3, 'Tarjeta de crédito'), (4, 'Transferencia');

INSERT INTO estados VALUES (1, 'Aguascalientes'), (2, 'Baja California'), (3, 'Baja California Sur'), (4, 'Campeche'),
    (5, 'Coahuila'), (6, 'Colima'), (7, 'Chiapas'), (8, 'Chihuahua'), (9, 'Ciudad de México'), (10, 'Durango'),
    (11, 'Guanajuato'), (12, 'Guerrero'), (13, 'Hidalgo'), (14, 'Jalisco'), (15, 'Estado de México'), (16, 'Michoacán'),
    (17, 'Morelos'), (18, 'Nayarit'), (19, 'Nuevo León'), (20, 'Oaxaca'), (21, 'Puebla'), (22, 'Querétaro'),
    (23, 'Quintana Roo'), (24, 'San Luis Potosí'), (25, 'Sinaloa'), (26, 'Sonora'), (27, 'Tabasco'), (28, 'Tamaulipas'),
    (29, 'Tlaxcala'), (30, 'Veracruz'), (31, 'Yucatán'), (32, 'Zacatecas');

INSERT INTO municipios VALUES (14, 39, 'Guadalajara'), (14, 97, 'Tlajomulco de Zúñiga'), (14, 98, 'San Pedro Tlaquepaque'),
    (14, 120, 'Zapopan'), (9, 15, 'Cuauhtémoc'), (19, 39, 'Monterrey');

DELIMITER $$

-- ------------------------------------------------------------ Configuración y catálogos
CREATE PROCEDURE stp_configuracion()
BEGIN
    SELECT id_sucursal, imagen_default, version_bd, desglosa_total, cash_drawer, url_existencias, url_empresa,
        url_sucursales, url_productos, url_precios, url_usuarios, url_ventas, token, logo, print_hoffset,
        copias_venta, url_cortes, url_retiros, last_script
    FROM configuracion LIMIT 1;
END$$

CREATE PROCEDURE stp_configuracionInicial(IN p_token VARCHAR(100), IN p_id_sucursal INT)
BEGIN
    UPDATE configuracion SET token = p_token, id_sucursal = p_id_sucursal;
END$$

CREATE PROCEDURE stp_updateUrls(IN p_empresa VARCHAR(255), IN p_usuarios VARCHAR(255), IN p_sucursales VARCHAR(255),
    IN p_productos VARCHAR(255), IN p_precios VARCHAR(255), IN p_existencias VARCHAR(255), IN p_ventas VARCHAR(255),
    IN p_cortes VARCHAR(255), IN p_retiros VARCHAR(255))
BEGIN
    UPDATE configuracion SET url_empresa = p_empresa, url_usuarios = p_usuarios, url_sucursales = p_sucursales,
        url_productos = p_productos, url_precios = p_precios, url_existencias = p_existencias,
        url_ventas = p_ventas, url_cortes = p_cortes, url_retiros = p_retiros;
END$$

CREATE PROCEDURE stp_updateEmpresa(IN p_img LONGTEXT)
BEGIN
    UPDATE configuracion SET logo = p_img;
END$$

CREATE PROCEDURE stp_updateSucursal(IN p_id INT, IN p_nombre VARCHAR(100), IN p_calle VARCHAR(150),
    IN p_colonia VARCHAR(100), IN p_cp VARCHAR(10), IN p_id_estado INT, IN p_id_municipio INT,
    IN p_telefonos VARCHAR(100), IN p_tasa DECIMAL(5,2), IN p_activo INT, IN p_matriz INT, IN p_num_ext VARCHAR(20),
    IN p_num_int VARCHAR(20), IN p_mensaje TEXT, IN p_cantidad_mayoreo INT)
BEGIN
    REPLACE INTO sucursales VALUES (p_id, p_nombre, p_calle, p_colonia, p_cp, p_id_estado, p_id_municipio, p_telefonos,
        p_tasa, p_activo, p_matriz, p_num_ext, p_num_int, p_mensaje, p_cantidad_mayoreo);
END$$

CREATE PROCEDURE stp_infoSucursal(IN p_id INT)
BEGIN
    SELECT s.nombre, s.calle, s.num_ext, s.num_int, s.colonia, s.codigo_postal,
        COALESCE(m.nombre, '') AS municipio, COALESCE(e.nombre, '') AS estado, s.mensaje_ticket, s.cantidad_mayoreo
    FROM sucursales s
    LEFT JOIN estados e ON e.id_estado = s.id_estado
    LEFT JOIN municipios m ON m.id_estado = s.id_estado AND m.id_municipio = s.id_municipio
    WHERE s.id_sucursal = p_id;
END$$

CREATE PROCEDURE stp_updateUsuario(IN p_id INT, IN p_user VARCHAR(50), IN p_pass VARCHAR(64), IN p_nombre VARCHAR(100),
    IN p_permisos TEXT, IN p_activo INT)
BEGIN
    REPLACE INTO usuarios VALUES (p_id, p_user, p_pass, p_nombre, p_permisos, p_activo);
END$$

CREATE PROCEDURE stp_permisosUsuario(IN p_id INT)
BEGIN
    SELECT permisos FROM usuarios WHERE id_user = p_id;
END$$

-- La contraseña se guarda como la envía el ERP (MD5 en hexadecimal)
CREATE PROCEDURE stp_validarUsuario(IN p_user VARCHAR(50), IN p_pass VARCHAR(100))
BEGIN
    SELECT id_user, nombre FROM usuarios
    WHERE user_name = p_user AND user_pass = MD5(p_pass) AND activo = 1;
END$$

CREATE PROCEDURE stp_validarAutorizacion(IN p_user VARCHAR(50), IN p_pass VARCHAR(100), IN p_permiso VARCHAR(100))
BEGIN
    SELECT id_user, nombre FROM usuarios
    WHERE user_name = p_user AND user_pass = MD5(p_pass) AND activo = 1 AND LOCATE(p_permiso, permisos) > 0;
END$$

CREATE PROCEDURE stp_updateProducto(IN p_id INT, IN p_codigo VARCHAR(50), IN p_clave VARCHAR(50),
    IN p_codigo_proveedor VARCHAR(50), IN p_nombre VARCHAR(150), IN p_modelo VARCHAR(100), IN p_descripcion TEXT,
    IN p_precio DECIMAL(12,2), IN p_tasa_iva DECIMAL(5,2), IN p_peso VARCHAR(20), IN p_longitud VARCHAR(20),
    IN p_superficie VARCHAR(20), IN p_volumen VARCHAR(20), IN p_id_unidad_medida INT, IN p_tipo INT,
    IN p_iva_incluido INT, IN p_imagen LONGTEXT)
BEGIN
    REPLACE INTO productos VALUES (p_id, p_codigo, p_clave, p_codigo_proveedor, p_nombre, p_modelo, p_descripcion,
        p_precio, p_tasa_iva, p_peso, p_longitud, p_superficie, p_volumen, p_id_unidad_medida, p_tipo,
        p_iva_incluido, p_imagen);
END$$

CREATE PROCEDURE stp_limpiarPrecios()
BEGIN
    DELETE FROM precios;
END$$

CREATE PROCEDURE stp_updatePrecio(IN p_tipo VARCHAR(20), IN p_id_sucursal INT, IN p_id_producto INT,
    IN p_precio DECIMAL(12,2), IN p_cantidad INT, IN p_desde DATE, IN p_hasta DATE)
BEGIN
    INSERT INTO precios (tipo, id_sucursal, id_producto, precio, cantidad, fecha_desde, fecha_hasta)
    VALUES (p_tipo, p_id_sucursal, p_id_producto, p_precio, p_cantidad, p_desde, p_hasta);
END$$

CREATE PROCEDURE stp_updateSync(IN p_nombre VARCHAR(20))
BEGIN
    REPLACE INTO sincronizaciones VALUES (p_nombre, NOW());
END$$

CREATE PROCEDURE stp_fechaSync(IN p_nombre VARCHAR(20))
BEGIN
    SELECT DATE_FORMAT(fecha, '%Y-%m-%d %H:%i:%s') AS fecha FROM sincronizaciones WHERE nombre = p_nombre;
END$$

-- ------------------------------------------------------------ Productos y precios
CREATE PROCEDURE stp_buscarProducto(IN p_texto VARCHAR(150))
BEGIN
    SELECT p.clave, p.modelo, p.nombre, p.precio_venta,
        (SELECT MIN(pr.precio) FROM precios pr WHERE pr.id_producto = p.id_producto AND pr.tipo = 'mayoreo') AS precio_mayoreo,
        p.imagen, p.id_producto
    FROM productos p
    WHERE p.descripcion LIKE CONCAT('%', p_texto, '%') OR p.nombre LIKE CONCAT('%', p_texto, '%')
        OR p.clave LIKE CONCAT('%', p_texto, '%')
    ORDER BY p.nombre;
END$$

-- Producto por código o clave, con el precio más bajo que aplica a la cantidad:
-- precio de venta, tabulador o mayoreo cuya cantidad se alcanza (mayoreo con cantidad 0 toma la de la sucursal)
-- y oferta vigente hoy
CREATE PROCEDURE stp_productoVenta(IN p_codigo VARCHAR(50), IN p_cantidad INT)
BEGIN
    SELECT p.id_producto, p.codigo, p.nombre, p.tasa_iva, p.iva_incluido,
        LEAST(p.precio_venta, COALESCE((SELECT MIN(pr.precio) FROM precios pr
            WHERE pr.id_producto = p.id_producto AND (
                (pr.tipo = 'tabulador' AND p_cantidad >= pr.cantidad)
                OR (pr.tipo = 'mayoreo' AND p_cantidad >= IF(pr.cantidad = 0, COALESCE(s.cantidad_mayoreo, 0), pr.cantidad))
                OR (pr.tipo = 'oferta' AND CURDATE() BETWEEN COALESCE(pr.fecha_desde, CURDATE()) AND COALESCE(pr.fecha_hasta, CURDATE()))
            )), p.precio_venta)) AS precio
    FROM productos p
    LEFT JOIN configuracion c ON 1 = 1
    LEFT JOIN sucursales s ON s.id_sucursal = c.id_sucursal
    WHERE p.codigo = p_codigo OR p.clave = p_codigo
    LIMIT 1;
END$$

-- ------------------------------------------------------------ Ventas
-- Guarda el encabezado de un pedido; con id 0 crea uno nuevo, si no lo reemplaza (y borra su detalle)
CREATE PROCEDURE stp_guardarVenta(IN p_id_venta INT, IN p_terminal VARCHAR(60), IN p_id_usuario INT,
    IN p_subtotal DECIMAL(12,2), IN p_iva DECIMAL(12,2), IN p_total DECIMAL(12,2))
BEGIN
    DECLARE v_consecutivo INT;
    IF p_id_venta > 0 THEN
        UPDATE ventas SET subtotal = p_subtotal, iva = p_iva, total = p_total
        WHERE id_venta = p_id_venta;
        DELETE FROM ventas_detalle WHERE id_venta = p_id_venta;
        SELECT p_id_venta AS id_venta;
    ELSE
        SELECT COALESCE(MAX(consecutivo), 0) + 1 INTO v_consecutivo FROM ventas;
        INSERT INTO ventas (consecutivo, referencia, fecha, hora, subtotal, iva, total, id_usuario_venta)
        VALUES (v_consecutivo, CONCAT(p_terminal, '-', v_consecutivo), CURDATE(), CURTIME(), p_subtotal, p_iva, p_total, p_id_usuario);
        SELECT LAST_INSERT_ID() AS id_venta;
    END IF;
END$$

CREATE PROCEDURE stp_insertarVentaDetalle(IN p_id_venta INT, IN p_id_producto INT, IN p_cantidad INT,
    IN p_precio DECIMAL(12,2), IN p_subtotal DECIMAL(12,2), IN p_iva DECIMAL(12,2), IN p_total DECIMAL(12,2))
BEGIN
    INSERT INTO ventas_detalle (id_venta, id_producto, id_unidad_medida, cantidad, precio_venta, subtotal, iva, total)
    SELECT p_id_venta, p_id_producto, id_unidad_medida, p_cantidad, p_precio, p_subtotal, p_iva, p_total
    FROM productos WHERE id_producto = p_id_producto;
END$$

-- tipo: 1 pedidos, 2 ventas de la fecha, 3 cancelados, 4 todos
CREATE PROCEDURE stp_listarPedidos(IN p_tipo INT, IN p_fecha DATE)
BEGIN
    SELECT * FROM (
        SELECT v.consecutivo, v.fecha, v.hora, v.referencia, COALESCE(u.nombre, '') AS nombre_vendedor, v.total,
            v.total - COALESCE(pg.pagado, 0) AS saldo, v.id_venta AS id_movimiento,
            IF(v.enviado = 1, 'Sí', 'No') AS txt_enviada, v.activo, v.enviado, COALESCE(pg.pagado, 0) AS pagado,
            COALESCE(pg.forma_pago, '') AS forma_pago, v.factura
        FROM ventas v
        LEFT JOIN usuarios u ON u.id_user = v.id_usuario_venta
        LEFT JOIN (SELECT vp.id_venta, SUM(vp.importe_cobro - vp.cambio) AS pagado,
                GROUP_CONCAT(DISTINCT f.nombre) AS forma_pago
            FROM ventas_pagos vp LEFT JOIN formas_pago f ON f.id_forma_pago = vp.id_forma_pago
            GROUP BY vp.id_venta) pg ON pg.id_venta = v.id_venta
    ) m
    WHERE (p_tipo = 1 AND m.activo = 1 AND m.saldo > 0)
        OR (p_tipo = 2 AND m.activo = 1 AND m.saldo <= 0 AND m.fecha = p_fecha)
        OR (p_tipo = 3 AND m.activo = 0)
        OR p_tipo = 4
    ORDER BY m.id_movimiento DESC;
END$$

CREATE PROCEDURE stp_cancelarMovimiento(IN p_id INT)
BEGIN
    UPDATE ventas SET activo = 0 WHERE id_venta = p_id;
END$$

CREATE PROCEDURE stp_infoVenta(IN p_id INT)
BEGIN
    SELECT v.consecutivo, v.referencia, v.fecha, v.hora, v.factura, v.subtotal, v.iva, v.total, v.id_usuario_venta,
        COALESCE(u.nombre, '') AS nombre_vendedor,
        v.total - COALESCE((SELECT SUM(importe_cobro - cambio) FROM ventas_pagos WHERE id_venta = v.id_venta), 0) AS saldo
    FROM ventas v LEFT JOIN usuarios u ON u.id_user = v.id_usuario_venta
    WHERE v.id_venta = p_id;
END$$

-- Detalle de la venta; cantidad_devolver es lo vendido menos lo ya devuelto
CREATE PROCEDURE stp_ventaDetail(IN p_id INT)
BEGIN
    SELECT d.cantidad, p.nombre, d.subtotal, d.total, p.modelo, p.descripcion, ROUND(d.total / d.cantidad, 2) AS precio,
        d.cantidad - COALESCE((SELECT SUM(dv.cantidad) FROM devoluciones dv
            WHERE dv.id_venta = d.id_venta AND dv.id_producto = d.id_producto), 0) AS cantidad_devolver,
        d.id_producto
    FROM ventas_detalle d JOIN productos p ON p.id_producto = d.id_producto
    WHERE d.id_venta = p_id ORDER BY d.id_detalle;
END$$

CREATE PROCEDURE stp_formasPago()
BEGIN
    SELECT id_forma_pago, nombre FROM formas_pago ORDER BY id_forma_pago;
END$$

-- Registra un cobro y regresa el saldo que queda
CREATE PROCEDURE stp_insertarPago(IN p_id_venta INT, IN p_importe DECIMAL(12,2), IN p_cambio DECIMAL(12,2),
    IN p_id_forma_pago INT, IN p_id_usuario INT)
BEGIN
    INSERT INTO ventas_pagos (id_venta, importe_cobro, cambio, descuento, id_forma_pago, fecha_pago, id_usuario_pago)
    VALUES (p_id_venta, p_importe, p_cambio, 0, p_id_forma_pago, NOW(), p_id_usuario);
    SELECT v.total - SUM(vp.importe_cobro - vp.cambio) AS saldo
    FROM ventas v JOIN ventas_pagos vp ON vp.id_venta = v.id_venta
    WHERE v.id_venta = p_id_venta GROUP BY v.id_venta, v.total;
END$$

CREATE PROCEDURE stp_verifyVentaSync(IN p_id INT)
BEGIN
    SELECT id_venta FROM ventas WHERE id_venta = p_id AND enviado = 0;
END$$

CREATE PROCEDURE stp_syncVentaDetail(IN p_id INT)
BEGIN
    SELECT d.id_producto, d.id_unidad_medida, d.cantidad, d.precio_venta, p.codigo
    FROM ventas_detalle d LEFT JOIN productos p ON p.id_producto = d.id_producto
    WHERE d.id_venta = p_id ORDER BY d.id_detalle;
END$$

CREATE PROCEDURE stp_syncVentaPagos(IN p_id INT)
BEGIN
    SELECT importe_cobro, cambio, descuento, id_forma_pago, fecha_pago, id_usuario_pago
    FROM ventas_pagos WHERE id_venta = p_id ORDER BY id_pago;
END$$

CREATE PROCEDURE stp_updateSyncVenta(IN p_id INT)
BEGIN
    UPDATE ventas SET enviado = 1 WHERE id_venta = p_id;
END$$

-- ------------------------------------------------------------ Caja
-- Efectivo desde el último corte: cobros en efectivo menos su cambio, menos retiros y devoluciones
CREATE PROCEDURE stp_efectivoEnCaja()
BEGIN
    SELECT COALESCE((SELECT SUM(importe_cobro - cambio) FROM ventas_pagos WHERE id_forma_pago = 1 AND id_corte IS NULL), 0)
        - COALESCE((SELECT SUM(retiro) FROM retiros WHERE id_corte IS NULL), 0)
        - COALESCE((SELECT SUM(importe) FROM devoluciones WHERE id_corte IS NULL), 0) AS efectivo;
END$$

CREATE PROCEDURE stp_insertarRetiro(IN p_inicial DECIMAL(12,2), IN p_retiro DECIMAL(12,2), IN p_id_caja INT,
    IN p_id_retiro INT)
BEGIN
    INSERT INTO retiros (consecutivo, fecha_retiro, efectivo_inicial, retiro, efectivo_final, id_usuario_caja, id_usuario_retiro)
    SELECT COALESCE(MAX(consecutivo), 0) + 1, NOW(), p_inicial, p_retiro, p_inicial - p_retiro, p_id_caja, p_id_retiro
    FROM retiros;
    SELECT LAST_INSERT_ID() AS id_retiro;
END$$

CREATE PROCEDURE stp_retiroCaja(IN p_id INT)
BEGIN
    SELECT r.retiro, DATE(r.fecha_retiro) AS fecha, TIME(r.fecha_retiro) AS hora, r.consecutivo,
        COALESCE(uc.nombre, '') AS usuario_caja, COALESCE(ur.nombre, '') AS usuario_retiro
    FROM retiros r
    LEFT JOIN usuarios uc ON uc.id_user = r.id_usuario_caja
    LEFT JOIN usuarios ur ON ur.id_user = r.id_usuario_retiro
    WHERE r.id_retiro = p_id;
END$$

CREATE PROCEDURE stp_syncRetiros(IN p_id INT)
BEGIN
    SELECT id_retiro, fecha_retiro, consecutivo, efectivo_inicial, retiro, efectivo_final, id_usuario_caja,
        id_usuario_retiro
    FROM retiros WHERE id_retiro = p_id AND enviado = 0;
END$$

CREATE PROCEDURE stp_updateSyncRetiro(IN p_id INT)
BEGIN
    UPDATE retiros SET enviado = 1 WHERE id_retiro = p_id;
END$$

-- El corte incluye los cobros, retiros y devoluciones que aún no tenían corte
CREATE PROCEDURE stp_insertarCorteCaja(IN p_caja DECIMAL(12,2), IN p_real DECIMAL(12,2), IN p_id_caja INT,
    IN p_id_corte INT, IN p_desglose TEXT)
BEGIN
    DECLARE v_id INT;
    INSERT INTO cortes (consecutivo, fecha_corte, efectivo_caja, efectivo_real, diferencia, id_usuario_caja,
        id_usuario_corte, desglose)
    SELECT COALESCE(MAX(consecutivo), 0) + 1, NOW(), p_caja, p_real, p_real - p_caja, p_id_caja, p_id_corte,
        COALESCE(p_desglose, '')
    FROM cortes;
    SET v_id = LAST_INSERT_ID();
    UPDATE ventas_pagos SET id_corte = v_id WHERE id_corte IS NULL;
    UPDATE retiros SET id_corte = v_id WHERE id_corte IS NULL;
    UPDATE devoluciones SET id_corte = v_id WHERE id_corte IS NULL;
    SELECT v_id AS id_corte;
END$$

CREATE PROCEDURE stp_syncCortes(IN p_id INT)
BEGIN
    SELECT id_corte, fecha_corte, consecutivo, efectivo_caja, efectivo_real, diferencia, id_usuario_caja,
        id_usuario_corte, desglose
    FROM cortes WHERE id_corte = p_id AND enviado = 0;
END$$

CREATE PROCEDURE stp_corteCaja(IN p_id INT)
BEGIN
    SELECT c.efectivo_real, DATE(c.fecha_corte) AS fecha, TIME(c.fecha_corte) AS hora, c.consecutivo,
        COALESCE(uc.nombre, '') AS usuario_caja, COALESCE(ua.nombre, '') AS usuario_corte, c.desglose
    FROM cortes c
    LEFT JOIN usuarios uc ON uc.id_user = c.id_usuario_caja
    LEFT JOIN usuarios ua ON ua.id_user = c.id_usuario_corte
    WHERE c.id_corte = p_id;
END$$

CREATE PROCEDURE stp_updateSyncCorte(IN p_id INT)
BEGIN
    UPDATE cortes SET enviado = 1 WHERE id_corte = p_id;
END$$

-- ------------------------------------------------------------ Devoluciones
CREATE PROCEDURE stp_insertarDevolucion(IN p_id_venta INT, IN p_id_producto INT, IN p_cantidad INT,
    IN p_precio DECIMAL(12,2), IN p_id_caja INT, IN p_id_autoriza INT)
BEGIN
    INSERT INTO devoluciones (id_venta, id_producto, cantidad, precio, importe, fecha, id_usuario_caja, id_usuario_autoriza)
    VALUES (p_id_venta, p_id_producto, p_cantidad, p_precio, p_cantidad * p_precio, NOW(), p_id_caja, p_id_autoriza);
    SELECT LAST_INSERT_ID() AS id_devolucion;
END$$

CREATE PROCEDURE stp_devolucion(IN p_id INT)
BEGIN
    SELECT d.importe AS devolucion, DATE(d.fecha) AS fecha, TIME(d.fecha) AS hora, d.id_devolucion, v.referencia,
        COALESCE(uc.nombre, '') AS usuario_caja, COALESCE(ua.nombre, '') AS usuario_devolucion
    FROM devoluciones d
    JOIN ventas v ON v.id_venta = d.id_venta
    LEFT JOIN usuarios uc ON uc.id_user = d.id_usuario_caja
    LEFT JOIN usuarios ua ON ua.id_user = d.id_usuario_autoriza
    WHERE d.id_devolucion = p_id;
END$$

DELIMITER ;
