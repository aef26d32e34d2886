#!/usr/bin/env bash
# The start command: builds the app and the host stand-ins, then runs stubs.Start (see Start.kt) with
# this terminal's standard input. Extra arguments are passed to java, such as -Dseed=DIR or -Dsteps=FILE.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore stubs.Start
