#!/usr/bin/env bash
# Starts the app in Robolectric; each argument (or each line of standard input) is one command.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.mibevex.pocketlibrary.Start "$@"
