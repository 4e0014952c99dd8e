#!/bin/sh
# Orden única de arranque contra los sustitutos: crea (si falta) la PKI de pruebas y sus almacenes en
# target/ejecucion, arranca el servidor OCSP y TSA de pruebas (puerto ${PUERTO:-18089}) y abre ClienteDeFirma
# con el almacén "Windows-MY" sustituto; al cerrar el cliente se para el servidor.
set -e
RAIZ=$(cd "$(dirname "$0")/.." && pwd)
EJ=$RAIZ/target/ejecucion
PUERTO=${PUERTO:-18089}
cd "$RAIZ"
[ -f target/firmaJava-1.0.jar ] && [ -f target/classpath.txt ] || mvn -q -B package -DskipTests
CP=$RAIZ/target/firmaJava-1.0.jar:$(cat target/classpath.txt)
export SOFTHSM2_CONF="$EJ/softhsm2.conf"
set -- -cp "$CP" -Djava.security.properties="$RAIZ/stubs/java.security" -DalmacenWindows.fichero="$EJ/pki/windows-my.p12"
mkdir -p "$EJ/home"
[ -f "$EJ/pki/completo" ] || java "$@" es.calteto.firmaJava.stubs.PkiPruebas "$EJ"
java "$@" es.calteto.firmaJava.stubs.ServidorPruebas "$EJ" "$PUERTO" &
SERVIDOR=$!
trap 'kill $SERVIDOR 2>/dev/null || true' EXIT INT TERM
[ -f "$EJ/home/firmaJava.properties" ] || cat > "$EJ/home/firmaJava.properties" <<FIN
OCSPserverURL=http://127.0.0.1:$PUERTO/ocsp
timeStampServerURL=http://127.0.0.1:$PUERTO/tsa
rutaProfileMozilla=$EJ/pki/mozilla
libreriaTarjeta=/usr/lib/softhsm/libsofthsm2.so
validateOCSP=S
FIN
cp ayuda/ayuda.pdf ayuda/mozilla.html "$EJ/"
cd "$EJ"
java "$@" -Duser.home="$EJ/home" es.calteto.firmaJava.cliente.ClienteDeFirma
