#!/usr/bin/env bash
# Starts the app in its host, Robolectric (src/test/java/com/peldador/webphone/Launcher.java), after
# the README's build: ./run.sh [URI] [STEP...]
cd "$(dirname "$0")"
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.peldador.webphone.Launcher "$@"
