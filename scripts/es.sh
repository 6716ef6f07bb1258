#!/usr/bin/env bash
# Elasticsearch 6.8.23 for the tests and the runner: bash scripts/es.sh start|stop
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
ES_BASE="$ROOT/.es"
ES_HOME="$ES_BASE/elasticsearch-6.8.23"
PID_FILE="$ES_BASE/es.pid"
URL=http://127.0.0.1:9200
ES_USER=esrun

answers() { curl -s -o /dev/null "$URL"; }

java17() {
  local javac
  javac=$(readlink -f "$(command -v javac 2>/dev/null)" 2>/dev/null || true)
  case "$javac" in
    */java-17-*/bin/javac) dirname "$(dirname "$javac")"; return ;;
  esac
  case "$(uname -m)" in
    aarch64|arm64) echo /usr/lib/jvm/java-17-openjdk-arm64 ;;
    *) echo /usr/lib/jvm/java-17-openjdk-amd64 ;;
  esac
}

start() {
  if answers; then echo "elasticsearch already answers on $URL"; return 0; fi
  if [ ! -x "$ES_HOME/bin/elasticsearch" ]; then
    mkdir -p "$ES_BASE"
    mvn -q dependency:unpack -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:6.8.23:zip \
      -DoutputDirectory="$ES_BASE" -Dmdep.overWriteReleases=true
  fi
  local run=()
  if [ "$(id -u)" = 0 ]; then
    id "$ES_USER" >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin "$ES_USER"
    chown -R "$ES_USER" "$ES_BASE"
    # the user must be able to reach the ES dir
    local d="$ES_BASE"
    while [ "$d" != / ]; do d=$(dirname "$d"); chmod o+x "$d" 2>/dev/null || true; done
    run=(runuser -u "$ES_USER" --)
  fi
  "${run[@]}" env JAVA_HOME="$(java17)" ES_JAVA_OPTS="-Xms512m -Xmx512m -XX:+IgnoreUnrecognizedVMOptions" \
    "$ES_HOME/bin/elasticsearch" -d -p "$PID_FILE" \
    -Ediscovery.type=single-node -Expack.ml.enabled=false -Expack.security.enabled=false \
    -Ehttp.host=127.0.0.1 -Etransport.host=127.0.0.1
  for _ in $(seq 1 120); do
    if answers; then echo "elasticsearch started on $URL (pid $(cat "$PID_FILE"))"; return 0; fi
    sleep 1
  done
  echo "elasticsearch did not answer on $URL, see $ES_HOME/logs" >&2
  return 1
}

stop() {
  if [ -f "$PID_FILE" ]; then
    kill "$(cat "$PID_FILE")" 2>/dev/null || true
    rm -f "$PID_FILE"
    echo "elasticsearch stopped"
  fi
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
