#!/usr/bin/env bash
# Starts the stand-in host on a script of steps: jshell with the built product and the platform stand-in.
set -e
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml install -DskipTests
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec jshell --class-path "target/classes:$(cat target/classpath.txt)" "$@"
