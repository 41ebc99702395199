#!/bin/sh
# Runs one pair of the ehcache test programs as two processes on this machine that replicate to
# each other, then stops them and prints what each printed.
#
#   scripts/ehcache-peers.sh xml           TestEhcacheAdd + TestEhcacheList, each with the
#                                          ehcache.xml in conf/ehcache/add or conf/ehcache/list
#                                          (RMI peers on 127.0.0.1:40011 and :40012)
#   scripts/ehcache-peers.sh programmatic  TestEhcacheProgramaticallyAdd + ...List, which find each
#                                          other by multicast: run (as root) inside a network
#                                          namespace made for the run, with only loopback, and
#                                          multicast routed to it
#
# RUN_SECONDS (default 30) is how long the pair runs. The programs' classpath is PEERS_CLASSPATH,
# or else built with Maven in BUILD_DIR (default target).
set -e
cd "$(dirname "$0")/.."
CP=$PEERS_CLASSPATH
if [ -z "$CP" ]; then
  BUILD=$(realpath -m "${BUILD_DIR:-target}")
  mvn -q -B "-Dbuild.dir=$BUILD" process-classes dependency:build-classpath "-Dmdep.outputFile=$BUILD/classpath.txt"
  CP="$BUILD/classes:$(cat "$BUILD/classpath.txt")"
fi
OUT=$(mktemp -d)
PKG=com.fenlefen.circuit.cache.test
PIDS=
NS=
trap 'kill $PIDS 2>/dev/null || true; [ -z "$NS" ] || ip netns del "$NS"; rm -rf "$OUT"' EXIT

# start NAME USERCONF CLASS [COMMAND PREFIX...]: one program in the background, output in $OUT/NAME.log
start() {
  name=$1 conf=$2 class=$3
  shift 3
  "$@" java -Djava.rmi.server.hostname=127.0.0.1 "-Djdk.net.hosts.file=$OUT/hosts" "-Dfenlefen.userconf=$conf" \
    -cp "$CP" "$PKG.$class" >"$OUT/$name.log" 2>&1 &
  PIDS="$PIDS $!"
}

# Java resolves names from this file only, so this machine's name is loopback.
printf '127.0.0.1 localhost %s\n' "$(hostname)" >"$OUT/hosts"

case "$1" in
  xml)
    start add conf/ehcache/add TestEhcacheAdd
    sleep 3
    start list conf/ehcache/list TestEhcacheList
    ;;
  programmatic)
    NS=ehcache-$$
    ip netns add "$NS"
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" ip link set lo multicast on
    ip netns exec "$NS" ip route add 224.0.0.0/4 dev lo
    start add "$OUT/add" TestEhcacheProgramaticallyAdd ip netns exec "$NS"
    sleep 3
    start list "$OUT/list" TestEhcacheProgramaticallyList ip netns exec "$NS"
    ;;
  *)
    echo "usage: $0 xml|programmatic" >&2
    exit 2
    ;;
esac

sleep "${RUN_SECONDS:-30}"
kill $PIDS 2>/dev/null || true
wait $PIDS 2>/dev/null || true
for name in add list; do
  echo "== $name"
  cat "$OUT/$name.log"
done
