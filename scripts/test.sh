#!/usr/bin/env bash
# Builds the stand-in (stubs/) and the module, starts Elasticsearch when it is not already up, and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -f stubs/pom.xml install
if ! curl -s -o /dev/null http://127.0.0.1:9200; then
    bash scripts/es.sh start
    trap 'bash scripts/es.sh stop' EXIT
fi
mvn test
