#!/bin/bash
# Starts or stops the stand-in HTTPS server (StandInServer.java) for the hosts the code names.
# Usage (from anywhere; paths are relative to the project root):
#   bash stubs/server/run.sh start [pid]   pid: the server exits once that process is gone
#                                          (default: the caller of this script; 0: run until stop)
#   bash stubs/server/run.sh stop
# start makes once, in target/standin/: keystore.jks (self-signed cert for the four hosts),
# truststore.jks and standin.pem (that cert) and hosts (the four hosts -> 127.0.0.1). The JVM that
# calls the hosts needs -Djdk.net.hosts.file=target/standin/hosts
# -Djavax.net.ssl.trustStore=target/standin/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
# Port 443 needs root.
set -e
cd "$(dirname "$0")/../.."
D=target/standin
HOSTS="drive.google.com depo.feyyaz.org translate.googleapis.com translate.google.com"

answers() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

stop() {
    if [ -f $D/server.pid ]; then
        P=$(cat $D/server.pid)
        kill $P 2>/dev/null || true
        for i in $(seq 50); do kill -0 $P 2>/dev/null || break; sleep 0.2; done
        rm -f $D/server.pid
    fi
    # a server started by another checkout ends with its own Maven run: give it a few seconds
    for i in $(seq 25); do answers || return 0; sleep 0.2; done
    echo "port 443 is still taken" >&2; return 1
}

case "$1" in
start)
    mkdir -p $D
    if [ ! -f $D/truststore.jks ]; then
        rm -f $D/keystore.jks
        keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
            -ext SAN=$(printf 'dns:%s,' $HOSTS | sed 's/,$//') \
            -keystore $D/keystore.jks -storepass changeit -keypass changeit
        keytool -exportcert -rfc -alias standin -keystore $D/keystore.jks -storepass changeit -file $D/standin.pem
        keytool -importcert -noprompt -alias standin -file $D/standin.pem \
            -keystore $D/truststore.jks -storepass changeit
    fi
    printf '127.0.0.1 %s\n' localhost $HOSTS > $D/hosts
    if answers; then stop; fi
    PARENT=${2:-$PPID}
    [ "$PARENT" = 0 ] && PARENT=
    nohup java stubs/server/StandInServer.java stubs/server $D/keystore.jks $PARENT \
        < /dev/null > $D/server.log 2>&1 &
    echo $! > $D/server.pid
    for i in $(seq 150); do
        if answers; then echo "stand-in server up (pid $(cat $D/server.pid))"; exit 0; fi
        if ! kill -0 "$(cat $D/server.pid)" 2>/dev/null; then break; fi
        sleep 0.2
    done
    echo "stand-in server did not start; see $D/server.log:" >&2
    cat $D/server.log >&2
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: bash stubs/server/run.sh start [pid] | stop" >&2
    exit 2
    ;;
esac
