#!/usr/bin/env bash
# Builds the app and starts it under Robolectric (stubs/host/AppHost) with the stand-in server;
# then type lines: CODE PARAMS | click TEXT | back | page JSON (see README). Arguments are JVM
# options, e.g. -Dbsqb.gameApiUrl=... in place of the settings below.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=stubs/server/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dbsqb.gameApiUrl=https://localhost:18443/p58 \
  -Dbsqb.activityUrl=http://localhost:18080/sdkh5activity/sdk_open_judge_v2/bsqbldyzlmhf \
  "$@" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore stubs.host.AppHost
