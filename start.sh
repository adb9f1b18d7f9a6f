#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here) against the stand-ins of stubs/:
# stations on port 8765, statistics on 8766. Arguments go to Maven, e.g. -Dtap=平静,NEXT -Dseconds=60.
cd "$(dirname "$0")"
java stubs/StationServer.java 8765 & stations=$!
java stubs/EventServer.java 8766 & events=$!
trap 'kill $stations $events' EXIT
mvn -q test -Dtest=Start -Dmoodon.stations=stubs/stations.json \
  -Dmoodon.endpoint=http://127.0.0.1:8766/api/event "$@"
