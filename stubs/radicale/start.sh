#!/usr/bin/env bash
# Starts the CalDAV stand-in (radicale) over TLS on caldav.icloud.com's address in the hosts
# file that tls.sh made, keeping its calendars in <folder>/collections. Prints its pid.
# Usage: start.sh <folder made by tls.sh>
set -euo pipefail
dir=$1
here=$(cd "$(dirname "$0")" && pwd)
address=$(awk '/caldav.icloud.com/ {print $1}' "$dir/hosts")
radicale --config "$here/config" --server-hosts "$address:443" \
  --server-certificate "$dir/cert.pem" --server-key "$dir/key.pem" \
  --storage-filesystem-folder "$dir/collections" >"$dir/radicale.log" 2>&1 &
echo $!
