#!/usr/bin/env bash
# Start command: runs the app in its host (Robolectric). It launches MainActivityEcgStick from a
# clean app state, performs the given steps in order and, after the launch and after each step,
# prints the screen as text and saves a PNG of it into target/run/ (or $RUN_OUT).
#
#   bash run.sh [step ...]
#     click:ID|TEXT   click a shown view by its id name, else by its text
#     type:ID=TEXT    type text into a text field (or a TextInputLayout's field) by id name
#     back            press Back
#     wait:MS         let background work and the main looper run MS milliseconds
#     menu:ID|TITLE   choose a visible item of the toolbar's options menu
#     allow, deny     answer the shown permission request
#     notification:ID tap a posted notification (its content intent; the activity it opens is shown)
#
# The app's cloud server and IP-geolocation lookup are the stand-in stubs/server/StubServer.java,
# started here on a free local port with its data in $SERVER_DATA (default target/server-data:
# put a messages.json, geoip.json or tariff.json of your own there).
#
# Example: bash run.sh menu:menu_instructions click:next back menu:menu_no_dongle_help back menu:menu_info back
#          bash run.sh click:write_eprom allow wait:8000
#
# The host part is src/test/java/ru/ixrevia/ecgdongle/AppRun.java (not part of `mvn test`).
set -uo pipefail
cd "$(dirname "$0")"
out=${RUN_OUT:-target/run}
rm -rf "$out"
mkdir -p "$out"
out=$(cd "$out" && pwd)
: > "$out/steps.txt"
for step in "$@"; do printf '%s\n' "$step" >> "$out/steps.txt"; done
# Robolectric's native graphics (what the PNGs are drawn with) exist for x86_64 Linux only
graphics=LEGACY; [ "$(uname -m)" = x86_64 ] && graphics=NATIVE
data=${SERVER_DATA:-target/server-data}
mkdir -p "$data"
java stubs/server/StubServer.java 0 "$data" > "$out/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q '^StubServer listening' "$out/server.log" && break; sleep 0.2; done
url=$(sed -n 's/^StubServer listening on \([^ ]*\).*/\1/p' "$out/server.log")
mvn -q -Decgdongle.server.url="$url" -Decgdongle.geo.url="${url}geoip/" ${MVN_ARGS:-} test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$graphics \
    -Drun.steps="$out/steps.txt" -Drun.out="$out" > "$out/mvn.log" 2>&1
rc=$?
[ -f "$out/screens.txt" ] && cat "$out/screens.txt"
if [ $rc -ne 0 ]; then
  grep -E '^(java|org|android)[.a-zA-Z]*(Error|Exception)|^Caused by' "$out/mvn.log" | head -10
  echo "run failed (log: $out/mvn.log)" >&2
  exit $rc
fi
echo "screens: $out/screens.txt, pictures: $out/*.png"
