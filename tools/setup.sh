#!/usr/bin/env bash
# Installs what the build needs beside the JDK and Maven: Debian's aapt and Android framework resources (Android's
# resources are linked with them), unzip (AARs), and Capacitor's Android library from npm, as package-lock.json pins it.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt > /dev/null || ! command -v unzip > /dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res unzip
fi
npm ci --no-audit --no-fund
