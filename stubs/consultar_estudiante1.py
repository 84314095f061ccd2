#!/usr/bin/env python3
"""Stand-in for the student service's consultar_estudiante1.php, which can't be had here.

POST /consultas/consultar_estudiante1.php with {"dni": "<digits>"} looks the dni up among the
numero_documento of estudiantes.json: {"success": true, "datos": {...}} when found, else
{"success": false, "mensaje": "..."}. Any other path answers 404.
Run: python3 stubs/consultar_estudiante1.py [port]   (listens on 127.0.0.1, port 8080 by default)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

RUTA = "/consultas/consultar_estudiante1.php"
ESTUDIANTES = json.loads((Path(__file__).parent / "estudiantes.json").read_text(encoding="utf-8"))


class Consulta(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != RUTA:
            self.send_error(404)
            return
        cuerpo = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        dni = str(cuerpo.get("dni", ""))
        datos = next((e for e in ESTUDIANTES if e["numero_documento"] == dni), None)
        if datos:
            respuesta = {"success": True, "datos": datos}
        else:
            respuesta = {"success": False, "mensaje": f"No existe un estudiante con DNI {dni}."}
        salida = json.dumps(respuesta, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(salida)))
        self.end_headers()
        self.wfile.write(salida)


if __name__ == "__main__":
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Escuchando en http://127.0.0.1:{puerto}{RUTA}", flush=True)
    HTTPServer(("127.0.0.1", puerto), Consulta).serve_forever()
