-- Tablas de la base de la empresa que usa el checador (solo las columnas que consulta).
DROP TABLE IF EXISTS empleados, asistencia_acuerdos, asistencia_credenciales, asistencia_eventos, grupopropietarios;

CREATE TABLE empleados (
  id INT NOT NULL PRIMARY KEY,
  nombre VARCHAR(120),
  nivacc INT,
  codigo VARBINARY(255),
  NoActivado TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE asistencia_acuerdos (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  idempleado INT NOT NULL,
  permite_biometria TINYINT NOT NULL DEFAULT 0,
  vigente_desde DATE NOT NULL,
  vigente_hasta DATE NULL
);

CREATE TABLE asistencia_credenciales (
  idempleado INT NOT NULL,
  tipo VARCHAR(20) NOT NULL,
  credencial VARCHAR(100) NOT NULL,
  activo TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE asistencia_eventos (
  uuid CHAR(36) NOT NULL,
  dispositivo VARCHAR(40) NOT NULL,
  idempleado INT NOT NULL,
  nombre VARCHAR(120),
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  accion VARCHAR(20) NOT NULL,
  metodo VARCHAR(20) NOT NULL,
  instante_utc DATETIME NOT NULL,
  fecha_local DATETIME NOT NULL,
  zona VARCHAR(60) NOT NULL,
  desfase_min INT NOT NULL,
  reloj_revision TINYINT NOT NULL,
  nota VARCHAR(255),
  huella_payload CHAR(64) NOT NULL,
  evidencia TEXT,
  recibido_utc DATETIME NOT NULL,
  UNIQUE KEY evento_uuid (uuid)
);

CREATE TABLE grupopropietarios (
  id INT NOT NULL PRIMARY KEY,
  basedatos VARCHAR(64) NOT NULL,
  servidor VARCHAR(255) NOT NULL,
  usuario VARCHAR(64) NOT NULL,
  clave VARCHAR(128) NOT NULL,
  puerto INT NOT NULL,
  activa TINYINT NOT NULL DEFAULT 1
);
