#!/bin/sh
# Stand-in for the update server: serves version.json from this folder on 127.0.0.1:8000
# with a plain local HTTP server (point the app's "Адреса файлу версії" at /version.json).
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1
