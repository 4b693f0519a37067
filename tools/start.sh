#!/usr/bin/env bash
# The start: builds what is needed, then runs the real app under Robolectric against the stand-ins
# (app.qtwo.start.StartApp) and prints where the screenshot of its window is.
# Optional argument: an address to sign in first (the stub server makes its account), so Home shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dqtwo.account="${1:-}"
grep -h '^Screenshot' target/surefire-reports/app.qtwo.start.StartApp-output.txt
