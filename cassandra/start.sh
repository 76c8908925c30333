#!/usr/bin/env bash
# Starts a single-node Apache Cassandra 5.0.9 on 127.0.0.1:9042 in the background, with a fresh
# data directory under cassandra/run/, and returns once it takes CQL logins.
# Does nothing when a server already answers there. Its pid is in cassandra/run/pid.
set -eu
cd "$(dirname "$0")"
if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
    echo "Cassandra already answers on 127.0.0.1:9042"
    exit 0
fi
rm -rf run && mkdir -p run
mvn -q -B -f pom.xml dependency:build-classpath -Dmdep.outputFile=run/classpath.txt
opens="java.lang.module jdk.internal.loader jdk.internal.ref jdk.internal.reflect jdk.internal.math
    jdk.internal.module jdk.internal.util.jar sun.nio.ch java.io java.nio java.util.concurrent java.util
    java.util.concurrent.atomic java.lang java.math java.lang.reflect java.net"
opts=(-Xmx1g -Djdk.attach.allowAttachSelf=true
    -Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra.storagedir="$PWD/run/data"
    -Dcassandra.superuser_setup_delay_ms=0 -Dcassandra-foreground=yes
    --add-exports java.base/jdk.internal.misc=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
    --add-exports java.base/sun.nio.ch=ALL-UNNAMED
    --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
    --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
    --add-exports java.sql/java.sql=ALL-UNNAMED
    --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED)
for p in $opens; do opts+=(--add-opens "java.base/$p=ALL-UNNAMED"); done
nohup java "${opts[@]}" -cp "$(cat run/classpath.txt)" org.apache.cassandra.service.CassandraDaemon \
    > run/cassandra.log 2>&1 < /dev/null &
echo $! > run/pid
for _ in $(seq 1 120); do
    if grep -q "Created default superuser role" run/cassandra.log; then
        echo "Cassandra started on 127.0.0.1:9042 (pid $(cat run/pid))"
        exit 0
    fi
    kill -0 "$(cat run/pid)" 2>/dev/null || break
    sleep 1
done
echo "Cassandra did not start; see cassandra/run/cassandra.log" >&2
tail -20 run/cassandra.log >&2
exit 1
