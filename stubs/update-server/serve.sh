#!/usr/bin/env bash
# Stand-in for the app's update server, which also serves the APK that the provisioning QR names:
# a plain static file server on 127.0.0.1:8765 over this folder (version.json, app-update.apk).
# app-update.apk is built here by aapt from AndroidManifest.xml: this package, versionCode 2, no code.
set -euo pipefail
cd "$(dirname "$0")"
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F app-update.apk
exec python3 -m http.server "${PORT:-8765}" --bind 127.0.0.1
