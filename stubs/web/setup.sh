#!/bin/sh
# Makes what runs need to reach the web stand-in (stub.web.WebServer) in place of the real services, in
# stubs/target/web: its self-signed certificate (server.p12), a trust store holding it (trust.p12), and a hosts
# file pointing the services' names at this machine. Runs take them with
#   -Djdk.net.hosts.file=stubs/target/web/hosts -Djavax.net.ssl.trustStore=stubs/target/web/trust.p12
set -e
cd "$(dirname "$0")/.."
mkdir -p target && cd target
mkdir -p web
cd web
names="proxycheck.io api.mojang.com api.spigotmc.org discord.com bstats.org"
if [ ! -f trust.p12 ]; then
    rm -f server.p12 server.cer
    keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass changeit -alias web -keyalg RSA \
        -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
        -ext "SAN=$(echo $names | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')"
    keytool -exportcert -keystore server.p12 -storepass changeit -alias web -file server.cer
    keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass changeit -alias web -file server.cer
fi
# bStats writes its name as bStats.org, and the hosts file is matched case by case.
echo "127.0.0.1 $names bStats.org" > hosts
