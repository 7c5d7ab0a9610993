#!/bin/sh
# Stand-in for the gateway: serves the page stubs/xtsac.jnlp, the signed applet and the client
# package over HTTPS on localhost:8443, then runs the applet in IcedTea-Web's javaws.
# Run after the build (target/XTSACInstaller.jar).
set -e
cd "$(dirname "$0")/.."
gateway=target/gateway
param() { sed -n "s/.*name=\"$1\" value=\"\([^\"]*\)\".*/\1/p" stubs/xtsac.jnlp; }
mkdir -p "$gateway/package/META-INF"

# 1. A key pair for localhost: it signs the applet and serves HTTPS.
if [ ! -f "$gateway/gateway.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
    -keystore "$gateway/gateway.p12" -storepass changeit -keypass changeit
  openssl pkcs12 -in "$gateway/gateway.p12" -passin pass:changeit -nodes -out "$gateway/gateway.pem"
fi
jarsigner -keystore "$gateway/gateway.p12" -storepass changeit \
  -signedjar "$gateway/XTSACInstaller.jar" target/XTSACInstaller.jar localhost
cp stubs/xtsac.jnlp "$gateway/"

# 2. The client package, its manifest's XTSAC Version being the page's jar_version.
#    zip -D writes no directory entries, so the install folder gets no empty META-INF/.
cp stubs/XTSACJavaInstall.exe "$gateway/package/"
printf 'Manifest-Version: 1.0\n\nName: XTSAC\nVersion: %s\n\n' "$(param jar_version)" \
  > "$gateway/package/META-INF/MANIFEST.MF"
rm -f "$gateway/XTSACJavaConnect.jar"
(cd "$gateway/package" && zip -q -D -X ../XTSACJavaConnect.jar META-INF/MANIFEST.MF XTSACJavaInstall.exe)

# 3. IcedTea-Web trusts the server's certificate, so the download asks nothing.
store="$HOME/.config/icedtea-web/security/trusted.jssecacerts"
mkdir -p "$(dirname "$store")"
keytool -exportcert -rfc -alias localhost -keystore "$gateway/gateway.p12" -storepass changeit \
  -file "$gateway/gateway.crt"
keytool -delete -alias xtsac-gateway -keystore "$store" -storepass changeit >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias xtsac-gateway -file "$gateway/gateway.crt" \
  -keystore "$store" -storepass changeit

# 4. A jar entry carries no Unix mode (Windows needs none for an .exe), so the unpacked launcher
#    could not run. An executable file already there keeps its run bit when the applet writes it.
install="$HOME/$(param company_name)$(param display_name)"
if [ ! -f "$install/XTSACJavaInstall.exe" ]; then
  mkdir -p "$install"
  : > "$install/XTSACJavaInstall.exe"
  chmod +x "$install/XTSACJavaInstall.exe"
fi

# 5. Serve the folder; threads, since the applet holds two connections to the same file at once.
python3 - "$gateway" <<'PY' &
import functools, http.server, ssl, sys
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=sys.argv[1])
server = http.server.ThreadingHTTPServer(("localhost", 8443), handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1] + "/gateway.pem")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
PY
server=$!
trap 'kill $server' EXIT
sleep 1

# 6. Run the applet; -Xtrustall answers the "run this signed applet?" prompt as a user would.
javaws -Xnofork -Xtrustall https://localhost:8443/xtsac.jnlp
