-- Datos de prueba: empleados con su clave, acuerdos biométricos, tarjetas y un grupo de la nube.
INSERT INTO empleados (id, nombre, nivacc, codigo, NoActivado) VALUES
  (1, 'Ana Administradora', 1, AES_ENCRYPT('1111', 'AES_KEY_PLACEHOLDER'), 0),
  (2, 'Beto Pérez', 5, AES_ENCRYPT('2222', 'AES_KEY_PLACEHOLDER'), 0),
  (3, 'Carla Ruiz', 5, AES_ENCRYPT('3333\r\n', 'AES_KEY_PLACEHOLDER'), 0),
  (4, 'Dora Baja', 5, AES_ENCRYPT('4444', 'AES_KEY_PLACEHOLDER'), 1);
INSERT INTO asistencia_acuerdos (idempleado, permite_biometria, vigente_desde, vigente_hasta) VALUES
  (2, 1, '2024-01-01', NULL),
  (3, 1, '2024-01-01', '2024-12-31');
INSERT INTO asistencia_credenciales (idempleado, tipo, credencial, activo) VALUES
  (2, 'RFID', '04A1B2C3', 1),
  (3, 'RFID', 'C0FFEE', 0);
INSERT INTO grupopropietarios (id, basedatos, servidor, usuario, clave, puerto, activa) VALUES
  (7, 'nornelia', 'db.nube.example', 'checador', 'checador', 3307, 1),
  (8, 'nornelia', 'db.nube.example', 'checador', 'checador', 3307, 0);
