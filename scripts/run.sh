#!/usr/bin/env bash
# Starts the runner kd.bos.standin.Host (the host platform's part, see stubs/) on one job:
#   bash scripts/run.sh --data stubs/examples/address.json <class> <method> [args...]
# Builds the stand-in and the module, starts Elasticsearch, then runs the call.
# EXTRA_CP adds classpath entries (e.g. task classes named by a configuration); BUILD_DIR sets the build folder.
set -euo pipefail
cd "$(dirname "$0")/.."
bd=${BUILD_DIR:-target}
bash scripts/es.sh start >&2
mvn -q -f stubs/pom.xml install >&2
mvn -q -DbuildDir="$bd" compile dependency:build-classpath -Dmdep.outputFile="$bd/classpath.txt" >&2
exec java -cp "$bd/classes:${EXTRA_CP:+$EXTRA_CP:}$(cat "$bd/classpath.txt")" kd.bos.standin.Host "$@"
